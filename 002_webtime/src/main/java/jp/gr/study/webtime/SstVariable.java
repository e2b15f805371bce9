/*
 * Keeps one learner's state and converts it to and from a fixed 512-byte big-endian record, which
 * is the default byte order of ByteBuffer. getV and setV resolve the named integer variables
 * through slot and index: CLS, NO., F01-F16, the seven NAMES, and the four GROUPS of 16. D and L
 * slots stay in memory and are found through memory. freeFormatAandR parses the free-writing items
 * M(condition), A(assignments) and R(resets), passing each to setFreeWriteMatching, setFreeWriteA
 * or setFreeWriteR, which all end in getV and setV. getBytes takes the resume position and
 * password from static fields of LearningControl, so those must be set before encoding.
 */
package jp.gr.study.webtime;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

/**
  *
  * 学習者の状態（SST）を保持する。
  * getBytes()の512バイトは記録サーバへの送信とスタンドアローンの符号化に使う。
  *
  *   0       終了マーク（1=終了、読み込んだ再開位置を無効にする）
  *   1       teacherCallF
  *   2       mainMenuDataF
  *   3       出題順序の保存マーク
  *   4-7     classNum（CLS）
  *   8-15    studentNum（NO.）
  *   16-19   出題数（getRandomInt）
  *   20-50   出題済みビット列（31バイト）
  *   56-57   作者フラグ F01-F16（F01=56のbit0 … F16=57のbit7）
  *   58-341  整数 4バイト×71: SPD TRY SEC FRM ANS HAI SCR INT01-16 Q01-16 S01-16 K01-16
  *   342-469 再開位置（LearningControl.reopeningInfo、Shift_JIS、0詰め）
  *   470-485 パスワード（LearningControl.passWord）
  *   486-511 学習者名（NAM）
  *
  * 実数 D00-D09 と入力記憶 L00-L09 はメモリ上だけに持つ。
  * CLS、NO. は classNum、studentNum を読み書きする。
  * YER MON DAY WEK APM NAM VER RDY CSN は getEtcSST で参照する。
  *
  */
public class SstVariable {
	static final Charset SJIS = Charset.forName("Shift_JIS");
	static final String[] NAMES = {"SPD", "TRY", "SEC", "FRM", "ANS", "HAI", "SCR"};
	static final String[] GROUPS = {"INT", "Q", "S", "K"};		// 01-16 の添字付き
	/**
	 * Two-character operators come first because setFreeWriteMatching takes the first entry it
	 * finds: "INT01<=2" matches "<=" before "=" or "<" is tried, which would otherwise split it at
	 * a single character.
	 */
	static final String[] OPS = {"<>", ">=", "<=", "=", ">", "<"};

	public int teacherCallF = 0;
	public boolean mainMenuDataF = false;
	public int classNum = 0;
	public long studentNum = 0;
	String name = "";
	String restart = "";
	String password = "";
	boolean finished = false;
	boolean randomSaved = false;
	int randomInt = 0;
	byte[] random = new byte[31];
	/**
	 * Bit n-1 holds author flag Fnn, so F01 is 0x0001 and F16 is 0x8000; bytes 56 and 57 hold its
	 * low and high halves.
	 */
	int flags = 0;
	/**
	 * Holds 7 named counters followed by INT, Q, S and K with 16 slots each, 71 ints in all. INT01
	 * is at 7, Q01 at 23, S01 at 39 and K01 at 55, and slot i is stored at byte 58 + 4i, ending at
	 * byte 341.
	 */
	int[] value = new int[NAMES.length + GROUPS.length * 16];
	double[] real = new double[10];
	String[] input = new String[10];

	public SstVariable() {
		// Input slots start as empty strings so that getL and the L comparisons never meet null.
		Arrays.fill(input, "");
	}

	/**
	  * getBytes()の512バイトから読み込む。足りない部分は初期値のまま。
	  */
	public SstVariable(byte[] data) {
		this();
		if(data == null) return;
		// The copy pads a short array with zeros and cuts a long one to 512 bytes, so a 10-byte
		// array reads zeros past its end and gives empty strings and cleared counters.
		ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(data, 512));
		teacherCallF = b.get(1);
		mainMenuDataF = b.get(2) != 0;
		randomSaved = b.get(3) != 0;
		classNum = b.getInt(4);
		studentNum = b.getLong(8);
		randomInt = b.getInt(16);
		System.arraycopy(b.array(), 20, random, 0, random.length);
		// Byte 56 gives F01-F08 and byte 57 gives F09-F16; masking with 0xff stops a byte's sign
		// from spreading into the upper bits.
		flags = (b.get(56) & 0xff) | (b.get(57) & 0xff) << 8;
		for(int i = 0; i < value.length; i++) value[i] = b.getInt(58 + i * 4);
		// Only the resume text depends on byte 0; the finished field itself stays false after
		// decoding.
		if(b.get(0) == 0) restart = text(b.array(), 342, 128);	// 終了済みなら再開位置なし
		password = text(b.array(), 470, 16);
		name = text(b.array(), 486, 26);
	}

	/**
	 * Writes each field at its fixed offset. Bytes with no field, such as 51-55, stay zero, and
	 * text shorter than its space keeps trailing zeros, which text() later reads as the end.
	 */
	public byte[] getBytes() {
		ByteBuffer b = ByteBuffer.allocate(512);
		b.put(0, (byte)(finished ? 1 : 0));
		b.put(1, (byte)teacherCallF);
		b.put(2, (byte)(mainMenuDataF ? 1 : 0));
		b.put(3, (byte)(randomSaved ? 1 : 0));
		b.putInt(4, classNum);
		b.putLong(8, studentNum);
		b.putInt(16, randomInt);
		System.arraycopy(random, 0, b.array(), 20, random.length);
		b.put(56, (byte)flags);
		b.put(57, (byte)(flags >> 8));
		for(int i = 0; i < value.length; i++) b.putInt(58 + i * 4, value[i]);
		// The resume position and password come from LearningControl, not from this object's
		// restart and password fields.
		put(b.array(), LearningControl.reopeningInfo, 342, 128);
		put(b.array(), LearningControl.passWord, 470, 16);
		put(b.array(), name, 486, 26);
		return b.array();
	}

	/**
	 * Decodes up to len Shift_JIS bytes but stops at the first zero byte, so an unused all-zero
	 * field reads as an empty string.
	 */
	static String text(byte[] b, int off, int len) {
		int end = off;
		while(end < off + len && b[end] != 0) end++;
		return new String(b, off, end - off, SJIS);
	}

	/**
	 * A null string leaves the field as it is; longer text is cut to len bytes.
	 */
	static void put(byte[] b, String s, int off, int len) {
		if(s == null) return;
		byte[] t = s.getBytes(SJIS);
		System.arraycopy(t, 0, b, off, Math.min(t.length, len));
	}

	/**
	 * Arrays are cloned so that later changes to counters or slots in either object do not show in
	 * the other.
	 */
	public void allCopy(SstVariable o) {
		teacherCallF = o.teacherCallF;
		mainMenuDataF = o.mainMenuDataF;
		classNum = o.classNum;
		studentNum = o.studentNum;
		name = o.name;
		restart = o.restart;
		password = o.password;
		finished = o.finished;
		randomSaved = o.randomSaved;
		randomInt = o.randomInt;
		random = o.random.clone();
		flags = o.flags;
		value = o.value.clone();
		real = o.real.clone();
		input = o.input.clone();
	}

	/** 再開位置、なければ（終了済みも）null */
	public String getRestartString() {
		return finished || restart.length() == 0 ? null : restart;
	}

	public void setFinishedFlg() {
		finished = true;
	}

	public String getPasswordString() {
		return password;
	}

	public void setRandomByte(int count, byte[] done) {
		randomSaved = true;
		randomInt = count;
		// The done-bits are copied to exactly 31 bytes, padding a shorter array with zeros and
		// cutting a longer one.
		random = Arrays.copyOf(done, 31);
	}

	public byte[] getRandomByte() {
		// Null means no question order is saved; the clone keeps callers from changing the stored
		// bits.
		return randomSaved ? random.clone() : null;
	}

	public int getRandomInt() {
		return randomInt;
	}

	public void reSetRandomByte() {
		randomSaved = false;
		randomInt = 0;
		random = new byte[31];
	}

	/**
	 * Keys are matched by prefix, and an unknown key gives an empty string. Calendar months start
	 * at 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7, so Monday, which is 2, picks the
	 * second character.
	 */
	public String getEtcSST(String key) {
		Calendar c = Calendar.getInstance();
		if(key.startsWith("YER")) return Integer.toString(c.get(Calendar.YEAR));
		if(key.startsWith("MON")) return Integer.toString(c.get(Calendar.MONTH) + 1);
		if(key.startsWith("DAY")) return Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		if(key.startsWith("WEK")) return "日月火水木金土".substring(c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.DAY_OF_WEEK));
		if(key.startsWith("APM")) return c.get(Calendar.AM_PM) == Calendar.AM ? "午前" : "午後";
		if(key.startsWith("NAM")) return name;
		if(key.startsWith("VER")) return LearningControl.CourseVer;
		if(key.startsWith("RDY")) return LearningControl.CourseRenewDay;
		if(key.startsWith("CSN")) return LearningControl.CourseName;
		return "";
	}

	public void setL(String text, int n) {
		input[n] = text;
	}

	public String getL(int n) {
		return input[n];
	}

	public double getD(int n) {
		return real[n];
	}

	/** 名前の2桁の添字（D00、L09、F16 など）、なければ-1 */
	static int slot(String name, int from) {
		try {
			// Needs exactly two characters after from: "D00" with from 1 gives 0, while "D1",
			// "D123" and "Dxy" give -1.
			return name.length() == from + 2 ? Integer.parseInt(name.substring(from)) : -1;
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	/** D00-D09、L00-L09 の添字、letter の変数でなければ-1 */
	static int memory(String name, String letter) {
		// Two digits allow values up to 99, so anything above 9 is rejected; for example, "D12"
		// gives -1.
		int n = name.startsWith(letter) ? slot(name, 1) : -1;
		return n <= 9 ? n : -1;
	}

	/** 整数変数の位置、該当しないときは-1 */
	static int index(String name) {
		for(int i = 0; i < NAMES.length; i++) if(NAMES[i].equals(name)) return i;
		// Example: "Q03" misses NAMES, matches group 1 with n 3, and gives 7 + 16 + 2 = 25. A slot
		// outside 01-16, such as "INT00", falls through to -1.
		for(int g = 0; g < GROUPS.length; g++) {
			int n = name.startsWith(GROUPS[g]) ? slot(name, GROUPS[g].length()) : -1;
			if(n >= 1 && n <= 16) return NAMES.length + g * 16 + n - 1;
		}
		return -1;
	}

	public int getV(String name, int def) {
		// CLS and NO. are checked first because they live in their own fields; NO. is narrowed
		// from long to int.
		if(name.equals("CLS")) return classNum;
		if(name.equals("NO.")) return (int)studentNum;
		int n = slot(name, 1);
		// Author flags are tested before index so F01-F16 return a single bit. "FRM" also starts
		// with F, but "RM" fails to parse, so it reaches the named counters.
		if(name.startsWith("F") && n >= 1 && n <= 16) return flags >> (n - 1) & 1;
		int i = index(name);
		return i < 0 ? def : value[i];
	}

	public int setV(String name, int v) {
		int n = slot(name, 1);
		// Uses the same order of checks as getV; an unknown name is ignored and v is still
		// returned.
		if(name.equals("CLS")) classNum = v;
		else if(name.equals("NO.")) studentNum = v;
		else if(name.startsWith("F") && n >= 1 && n <= 16) setAuthorFlag(name, v != 0);
		else if(index(name) >= 0) value[index(name)] = v;
		return v;
	}

	public double setV(String name, double v) {
		// D00-D09 keep the fraction; any other name gets v truncated toward zero, so 2.9 is stored
		// as 2.
		if(memory(name, "D") >= 0) real[memory(name, "D")] = v;
		else setV(name, (int)v);
		return v;
	}

	/** 自由記述の値: D、L（数値として）、それ以外は整数変数 */
	double get(String name) {
		if(memory(name, "D") >= 0) return real[memory(name, "D")];
		if(memory(name, "L") >= 0) {
			try {
				return Double.parseDouble(input[memory(name, "L")]);	// 数値でない入力は0
			} catch(NumberFormatException e) {
				return 0;
			}
		}
		return getV(name, 0);
	}

	/**
	 * A numeric literal is used as it is; anything else is read as a variable, and an unknown name
	 * gives 0.
	 */
	double number(String t) {
		try {
			return Double.parseDouble(t);
		} catch(NumberFormatException e) {
			return get(t);
		}
	}

	public void setRetryCount(int n) { setV("TRY", n); }
	public void setSeconds(int n) { setV("SEC", n); }
	public void setFrameCount(int n) { setV("FRM", n); }
	public void setAnswer(double d) { setV("ANS", (int)d); }
	public void setAuthorInt(String name, int v) { setV(name, v); }
	/**
	 * HAI and SCR add the points to the running total instead of replacing it.
	 */
	public void setTotalHaiten(int points) { value[index("HAI")] += points; }
	public void setTotalScore(int score) { value[index("SCR")] += score; }

	public void setAuthorFlag(String name, boolean f) {
		int n = slot(name, 1);
		if(n < 1 || n > 16) return;
		if(f) flags |= 1 << (n - 1);
		else flags &= ~(1 << (n - 1));
	}

	public void setQuestionCountUp(String aim) {
		// Accepts any integer variable name; a name that index does not know is ignored.
		if(index(aim) >= 0) value[index(aim)]++;
	}

	/** 初回正答を学習目標ごとに数える */
	public void firstCorrectAnswer(short goalA, short goalB) {
		// Each goal in 1-16 adds one to its S counter, so the same goal given twice adds two;
		// other values are skipped.
		if(goalA >= 1 && goalA <= 16) value[index("S01") + goalA - 1]++;
		if(goalB >= 1 && goalB <= 16) value[index("S01") + goalB - 1]++;
	}

	public void countUpCategory(int c) {
		if(c >= 1 && c <= 16) value[index("K01") + c - 1]++;
	}

	/**
	  * 分岐条件と解答カテゴリ（1問1文字）を照合する。
	  * '*'はどのカテゴリにも合い、条件が短いときは最後の文字を繰り返す。
	  */
	public boolean categoryMatch(String condition, String categories) {
		// An empty condition, or one longer than the categories, never matches. Example: "1*"
		// against "1NT" checks '1' against '1', then reuses '*' for both 'N' and 'T', so it
		// matches.
		if(condition.length() == 0 || condition.length() > categories.length()) return false;
		for(int i = 0; i < categories.length(); i++) {
			char c = condition.charAt(Math.min(i, condition.length() - 1));
			if(c != '*' && c != categories.charAt(i)) return false;
		}
		return true;
	}

	/** 条件 NAME op VALUE、NAMEだけのときは0以外で成立 */
	public boolean setFreeWriteMatching(String condition) {
		String c = ProblemUtilFreeWriter.removeSpace(condition);
		for(int k = 0; k < OPS.length; k++) {
			int i = c.indexOf(OPS[k]);
			// An operator at index 0 leaves no name on its left, so the next operator is tried.
			if(i <= 0) continue;
			String l = c.substring(0, i), r = c.substring(i + OPS[k].length());
			// For L slots, = and <> compare the stored text with the right side as strings; the
			// other operators read the input as a number.
			if(memory(l, "L") >= 0 && (k == 0 || k == 3)) return input[memory(l, "L")].equals(text(r)) == (k == 3);
			// Example: with INT01 at 3, "INT01>=3" splits at ">=" into 3 and 3 and returns true.
			double a = get(l), b = number(r);
			switch(k) {
			case 0: return a != b;
			case 1: return a >= b;
			case 2: return a <= b;
			case 3: return a == b;
			case 4: return a > b;
			default: return a < b;
			}
		}
		// With no operator, the whole condition is a variable that holds when it is nonzero.
		return get(c) != 0;
	}

	String text(String t) {
		// An L name on the right side is replaced by that slot's text; any other token is compared
		// as literal text.
		return memory(t, "L") >= 0 ? input[memory(t, "L")] : t;
	}

	static String inside(String s) {
		// Takes the text from the first '(' to the last ')'; a missing '(' starts at 0 and a
		// missing ')' runs to the end.
		int e = s.lastIndexOf(")");
		return s.substring(s.indexOf("(") + 1, e < 0 ? s.length() : e);
	}

	public boolean setFreeWriteBMQ(String m) {
		return setFreeWriteMatching(inside(m));
	}

	/** A(NAME=式,…) 式は値、または値 op 値（op: + - * /） */
	public void setFreeWriteA(String a) {
		String[] items = Tool.divideToken(ProblemUtilFreeWriter.removeSpace(inside(a)), ",");
		for(int j = 0; items != null && j < items.length; j++) {
			int i = items[j].indexOf("=");
			// An item with no '=', or with nothing before it, is skipped.
			if(i <= 0) continue;
			String e = items[j].substring(i + 1);
			double v = number(e);
			// The search starts at 1 so a leading minus sign stays part of the first operand, and
			// only the first operator splits the expression. Example: "INT01*2" with INT01 at 3
			// gives x 3 and y 2, and stores 6.
			for(int p = 1; p < e.length(); p++) {
				int op = "+-*/".indexOf(e.charAt(p));
				if(op < 0) continue;
				double x = number(e.substring(0, p)), y = number(e.substring(p + 1));
				v = op == 0 ? x + y : op == 1 ? x - y : op == 2 ? x * y : x / y;
				break;
			}
			// The double overload keeps fractions for D slots and truncates for every other
			// variable.
			setV(items[j].substring(0, i), v);
		}
	}

	/** R(NAME,…) 指定の値を0に戻す */
	public void setFreeWriteR(String r) {
		String[] items = Tool.divideToken(ProblemUtilFreeWriter.removeSpace(inside(r)), ",");
		// Resetting through the double overload also clears D slots to 0.0.
		for(int j = 0; items != null && j < items.length; j++) setV(items[j], 0.0);
	}

	/**
	  * 自由記述の項目を順に処理する。M(…)はすぐ後の項目だけを条件付ける。
	  * trueのときはA(…)を、falseのときはR(…)を実行する。
	  */
	public void freeFormatAandR(String freeFormat, boolean flag) {
		String snt = ProblemUtilFreeWriter.csvRemoveSpace(freeFormat);
		// gate holds what the last M item decided; every non-M item sets it back to true, so a
		// condition guards only the item right after it.
		boolean gate = true;
		for(int i = 0; i < snt.length(); ) {
			// Each item ends at its ')', so commas inside parentheses do not split it. Example:
			// "M(INT01=9),A(INT05=1),A(INT06=1)" with INT01 at 3 sets gate false, skips INT05,
			// then runs INT06.
			int e = snt.indexOf(")", i);
			if(e < 0) break;
			String item = snt.substring(i, e + 1);
			if(item.startsWith("M(")) {
				gate = setFreeWriteBMQ(item);
			} else {
				if(gate && flag && item.startsWith("A(")) setFreeWriteA(item);
				if(gate && !flag && item.startsWith("R(")) setFreeWriteR(item);
				gate = true;
			}
			i = e + 1;
			if(i < snt.length() && snt.charAt(i) == ',') i++;
		}
	}
}
