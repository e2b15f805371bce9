/*
 * Reads one question's control record from a question file as a series of two-character subcommand
 * tags, each followed by its payload. Points and learning goals are reported to the session object
 * reached through LearningControl.mainFlw. judgment then checks the learner's input against the
 * parsed expected answers in order, after normalising it with spaceAssemble according to the PS
 * setting. It returns the 1-based number of the accepting expectation, or 0 if none accepts.
 * setQuestionControl must run first, because judgment reads exp, expectationNo, answerMode,
 * answerProcessing and the goals.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class QuestionControl{
	/**
	 * Bytes still unread in this control record; setQuestionControl keeps parsing while it is
	 * above zero.
	 */
	long size;			// sz
	int no;				// 問題NO
	int allocatingPoints;	// sp
	short goalA;			// gl(A)
	short goalB;			// gl(B)
	byte answerMode;		// md
	byte answerProcessing;	// ps
	int expectationNo;
	ExpectationAnswerControl[] exp;	// 期待回答コントロールの配列
	char category;
	String sameOrderG;
	int answerChoicesNum;	// 回答選択肢数
	boolean first;		// 初回解答フラグ

	/**
	 * コンストラクタ
	 * @param csize サイズ
	 * @param n 問題NO
	 */
	public QuestionControl(long csize,int n){
		size = csize;
		no = n;
		allocatingPoints = 0;
		goalA = 0;
		goalB = 0;
		answerMode = 0;
		answerProcessing = 0;
		sameOrderG = new String();
		answerChoicesNum = 0;
		first = true;
	}

	/**
	 * 問題ｺﾝﾄﾛｰﾙSTをﾌｧｲﾙからｽﾄﾘｸﾞ
	 * @param frFh 問題ﾌｧｲﾙのｽﾄﾘｰﾑ
	 * @throws java.io.IOException
	 */

	public void setQuestionControl(BufferedInputStream frFh)
													throws java.io.IOException{
		byte[] buf1 = new byte[1];
		byte[] buf2 = new byte[2];
		byte[] buf4 = new byte[4];
		int i;
		long s;
		long exn;	// exn 1
		long esize;	// size 4
		byte[] sbCommand = new byte[2];
		String tag;
		byte[] so = new byte[0];

		// Each branch subtracts what it accounts for from size, and the loop stops once size
		// reaches zero or goes negative. In the EX branch size drops by the declared length esize,
		// not by the bytes read after it.
		while(size > 0){
			// サブコマンドを分解(2byte)
			frFh.read(sbCommand);
			size -= sbCommand.length;
			// Decoding as Shift_JIS lets two ASCII bytes compare equal to literals such as "EX".
			tag = new String(sbCommand,"SHIFT_JIS");

			if(tag.equals("EX")){	// 正解判定コマンド
				frFh.read(sbCommand);
				size -= sbCommand.length;
				tag = new String(sbCommand,"SHIFT_JIS");

				if(tag.equals("PA")){
					frFh.read(buf4);
					size -= buf4.length;
					esize = Tool.size(buf4);	// EX(ｻﾌﾞｺﾏﾝﾄﾞｻｲｽﾞ)
					size -= esize;
					frFh.read(buf1);
					// Masking reads the count as unsigned, 0 to 255; with 0 no array is built.
					expectationNo = buf1[0] & 0xff;	// 期待回答数
					if(expectationNo > 0){
						exp = new ExpectationAnswerControl[expectationNo];
						for(i = 0 ;i < expectationNo ;i++){
							frFh.read(buf2);
							exn = Tool.size(buf2);	// ｻﾌﾞｺﾏﾝﾄﾞｻｲｽﾞ
							// Each expectation has its own two-byte length, which is passed with
							// its index, and ExpectationAnswerControl reads its body from the same
							// stream.
							exp[i] = new ExpectationAnswerControl(exn,i);
							exp[i].setExpectationAnswer(frFh);
						}
					}
				}else{
					throw new IOException("not EX CTRL subtag!!");
				}

			}else if(tag.equals("SP")){	// 配点
				frFh.read(buf1);
				size -= buf1.length;
				allocatingPoints = buf1[0] & 0xff;
				LearningControl.mainFlw.getLocalSST().setTotalHaiten(allocatingPoints);
			}else if(tag.equals("GL")){	// 学習目標番号*2byte
				frFh.read(buf2);
				size -= buf2.length;
				// A goal byte in '0'..'9' becomes 0 to 9; any other byte keeps its raw value, so
				// byte 0x0C stays 12.
				goalA = buf2[0];
				if(goalA >= '0' && goalA <= '9') goalA = (short)(goalA - 0x30);
				goalB = buf2[1];
				if(goalB >= '0' && goalB <= '9') goalB = (short)(goalB - 0x30);
				String aim = null;
				// Goals 1 to 16 become two-digit keys, so 5 gives "Q05" and 12 gives "Q12"; 0 and
				// values above 16 are not counted.
				if(goalA > 0 && goalA < 17){
					if(goalA < 10) aim = "Q0" + goalA;
					else aim = "Q" + goalA;
					LearningControl.mainFlw.getLocalSST().setQuestionCountUp(aim);
				}
				if(goalB > 0 && goalB < 17){
					if(goalB < 10) aim = "Q0" + goalB;
					else aim = "Q" + goalB;

					LearningControl.mainFlw.getLocalSST().setQuestionCountUp(aim);
				}
			}else if(tag.equals("MD")){	// 回答ﾓｰﾄﾞ
				frFh.read(buf1);
				size -= buf1.length;
				answerMode = buf1[0];
			}else if(tag.equals("PS")){	// 回答処理
				frFh.read(buf1);
				size -= buf1.length;
				answerProcessing = buf1[0];
			}else if(tag.equals("GP")){	// ｸﾞﾙｰﾌﾟCortrol
				frFh.read(buf2);
				size -= buf2.length;
				s = Tool.size(buf2);
				if(s > 0){
					// The GP payload is kept in so and turned into sameOrderG after the loop; a
					// later GP replaces an earlier one.
					so = new byte[(int)s];
					frFh.read(so);
					size -= so.length;
				}
			}else if(tag.equals("NM")){	// 見出し
				frFh.read(buf1);
				size -= buf1.length;
			}else{
				// Unknown tags are read as a two-byte length plus payload, and the payload is
				// discarded. NM, by contrast, consumes one byte.
				frFh.read(buf2);
				size -= buf2.length;
				s = Tool.size(buf2);
				if(s > 0){	// 上記に当てはまらない場合無視する
					byte[] b = new byte[(int)s];
					frFh.read(b);
					size -= b.length;
					b = null;
				}
			}
		}

		// グループコントロールの設定
		// 出題順序制御数は設定されているけど本問題以降の番号が存在しない場合
		// ｸﾞﾙｰﾌﾟｺﾝﾄﾛｰﾙは解除される
		if(so.length > 0){
			// j equals i until no+1 has been written, then runs one ahead, so no+1 is inserted
			// once before the first larger entry. For example, no=3 with so={2,6} gives "2,4,6".
			int j = 0;
			i = 0;
			while(so.length > i){
				if(no + 1 < so[i]){
					if(j == i) sameOrderG += new StringBuffer(String.valueOf(no + 1)).append(",");
					j = i+1;
				}else j = i;

				sameOrderG += (int)so[i];
				if(so.length > i+1) sameOrderG += ",";
				i++;
				j++;
			}
			// If no entry exceeded no+1, it goes at the end: no=5 with so={2,3} gives "2,3,6".
			if(i == j) sameOrderG += new StringBuffer(",").append(no + 1);

			so = null;
		}
	}

	/**
	 * 入力情報が適合するか判定
	 * @param answer
	 * @param sikouSa
	 * @return　適合した期待回答の番号(1〜)／不適合(0)
	 */
	public int judgment(String answer, int sikouSa){

		// When the scan stops, i is left on the expectation it stopped at, and the code after the
		// loop uses it.
		boolean f = false;	// 期待値不適合(NG)
		int c = (-1);// 区分
		int i;
		boolean mch = false;	// 論理編集にてﾏｯﾁしたか否かのﾌﾗｸﾞ

		int fs;			// 自由記述(J,P処理)
		String s;		// 自由記述(J,P処理)

		// answerを全角の数字と”．”を半角に変換
		String ans = Tool.zenTohan(answer);
		if(ans == null) ans = new String();
		// 回答選択肢数を求める
		if(ans.length() > 0){
			// In modes 2 and 8 the choice count is the number of "," separators plus one, so
			// "a","b","c" gives 3. An empty answer leaves the previous count.
			if((answerMode == 2) || (answerMode == 8)){
				int p = 0;
				i = 1;
				while((p = ans.indexOf("\",\"",p)) >= 0){
					p += 3;
					i++;
				}
				answerChoicesNum = i;
			}else{
				answerChoicesNum = 1;
			}
		}

		// LearningControl.mainFlw.getLocalSST().setAnswer()にｾｯﾄしてもﾛｸﾞ履歴では編集しないので
		// LearningControl.mainFlw.getLocalSST().setL()にも回答をｾｯﾄしておく
		LearningControl.mainFlw.getLocalSST().setL(answer, 0);
		// ｼｽﾃﾑ変数にｾｯﾄ
		try{
			// 回答を実数値に変換する（数値以外は0が返る）
			double d = Double.valueOf(ans).doubleValue();
			LearningControl.mainFlw.getLocalSST().setAnswer(d);
		}catch(NumberFormatException e){
			LearningControl.mainFlw.getLocalSST().setAnswer(0.0);
		}

		// 問題ｺﾝﾄﾛｰﾙの回答判定循環
		for(i = 0;i < expectationNo;i++){
			// An expectation with neither expectation text nor free format ends the scan.
			if((exp[i].expectation == null) && (exp[i].freeFormat == null)){
				break;
			}
			// タイムオーバーがfalseで期待値が'T'の時は判定しない
			if(LearningControl.timeOverf == false && exp[i].category == 'T') continue;

			// An 'R' entry takes over the previous entry's expectation and replaces its own first
			// M(...) condition with the previous one's. This writes into exp[i], so the change
			// persists across later calls.
			if(exp[i].category == 'R' && i > 0){	// 制御の為、前の問題の記述区分が反復?
				// 尚、２回以上の反復は許されない．
				if(exp[i - 1].expectation != null){
					// 期待値に前期待値のｺﾋﾟｰをｱｻｲﾝ
					exp[i].expectation = exp[i - 1].expectation;
				}else exp[i].expectation = null;

				// 一旦前問のM条件を退避
				String m_jouken = new String();
				int fe;
				// 最初の条件のみ対応できる
				if((exp[i - 1].freeFormat != null) && ((fs = exp[i - 1].freeFormat.indexOf("M(")) >= 0)){
					// fe points one past the first ')' after "M(", so the extracted condition
					// keeps its parentheses, for example "M(x)".
					fe = exp[i - 1].freeFormat.indexOf(")",fs) + 1;
					m_jouken = exp[i - 1].freeFormat.substring(fs,fe);
				}
				// 前問の自由記述をｺﾋﾟｰｱｻｲﾝ
				if(exp[i].freeFormat != null){
					s = exp[i].freeFormat;
					if((fs = s.indexOf("M(")) >= 0){
						// 本問のM条件だけ削除
						fe = s.indexOf(")",fs) + 1;
						// ","が続くときの対応
						if(fe < s.length() && s.charAt(fe) == ',') fe++;

						exp[i].freeFormat = s.substring(0,fs) + s.substring(fe);
					}
				}
				// M条件を本問の自由記述に追記
				if(m_jouken.length() > 0) exp[i].freeFormat = new StringBuffer(m_jouken).append(",").append(exp[i].freeFormat).toString();
			}

			// 自由記述がnullの場合はM条件を処理しない
			if(exp[i].freeFormat != null && (fs = exp[i].freeFormat.indexOf("M(")) >= 0){
				int fe = exp[i].freeFormat.indexOf(")",fs) + 1;
				s = exp[i].freeFormat.substring(fs,fe);
				// If the M condition fails, this expectation is skipped. If it holds and there is
				// no expectation text, the condition alone makes the answer correct.
				mch = LearningControl.mainFlw.getLocalSST().setFreeWriteBMQ(s);

				if(mch == false) continue;

				// M記述のみの問題の場合はここで正解とする
				if(exp[i].expectation == null){
					if( (sikouSa == 0)&&(exp[i].category == 'C') ){
						LearningControl.mainFlw.getLocalSST().firstCorrectAnswer(goalA, goalB);
					}
					f = true;	// 学習正解
					break;
				}
			}

			if(exp[i].expectation != null){
				// ansの文字空間を補正
				String kans = spaceAssemble(ans,answerProcessing - 0x30);

				String expect;
				String wans;
				// 正解ミス両用を考慮
				if(exp[i].status != '1'){
					expect = exp[i].expectation;
					wans = kans;
				}else{
					wans = exp[i].expectation; 
					expect = kans;
				}

				// 一致種
				switch(exp[i].type){
				case '1': // 部分一致
					// (-1)==条件不一致
					if(wans.indexOf(expect)	> -1) f = true;
					break;
				case '2': // 先(前)方一致
					f = (wans.startsWith(expect) != false);
					break;
				case '3': // 後(最)方一致
					f = (wans.endsWith(expect) != false);
					break;
				default:	// 完全一致
					f = wans.equals(expect);
					break;
				}

				// 不正解
				if(exp[i].status == '0'){
					if(f)
						f = false;
					else
						f = true;
				}

				if(f){
					// 初回解答時の正答時のみ正答率を記録する。
					if( (exp[i].category == 'C') && (sikouSa == 0) ){
						LearningControl.mainFlw.getLocalSST().firstCorrectAnswer(goalA, goalB);
					}
					break;// 条件一致ならばﾙｰﾌﾟ脱出
				}
			}else if(exp[i].category == 'Z'){ // その他誤答
				break;
			}else if((LearningControl.timeOverf == true) && (exp[i].category == 'T')){
				// タイムオーバー時の'T'区分
				break;
			}

			// An 'N' entry ends the scan when the answer is empty, so 0 is returned.
			if((exp[i].category == 'N') && (ans.length() < 1)){	// 無回答 (with記述無)
				break;
			}
		}

		if(f){// 正解判定される
			// 不正解＆無効以外の場合
			if(exp[i].category != 'T') category = exp[i].category;

			// After a match, i moves forward by one for each 'R' among the next sikouSa entries.
			// For example, a match at 0 with sikouSa 2 and exp[1] and exp[2] both 'R' gives i=2.
			if(1 + i < expectationNo){
				int m = i;
				int j = 1;
				while((sikouSa >= j) && ((m + j) < expectationNo)){
					if(exp[m + j].category == 'R'){
						i++;
					}
					j++;
				}
			}

			// Digits '1' to '9' map to 1 to 9, '0' maps to 10, and 'a' to 'f' map to 11 to 16.
			if((category >= '0' && category <= '9') || (category >= 'a' && category <= 'f')){
				if(category >= '0' && category <= '9'){
					c = Integer.parseInt(String.valueOf(category));
					if(c == 0) c = 10;
				}else c = category - 'a' + 11;

				LearningControl.mainFlw.getLocalSST().countUpCategory(c);
			}else if(category == 'C'){
				// 正答区分のﾃﾞｰﾀﾘｽﾄ記録(未)
			}else if(category == 'T'){
				// 無効区分データリスト記録(未)
			}
		}

		// This also runs when nothing matched, using the entry the scan stopped at. If the loop
		// ran to the end, i equals the array length and the block is skipped.
		if(expectationNo > 0 && i < exp.length){
			if(exp[i].freeFormat != null && (fs = exp[i].freeFormat.indexOf("A(")) >= 0){	// A条件が記述されているなら

				LearningControl.mainFlw.getLocalSST().freeFormatAandR(exp[i].freeFormat,true);
			}
			// The score byte is masked to 0 to 255.
			LearningControl.mainFlw.getLocalSST().setTotalScore(exp[i].score & 0xff);
		}

		// A non-empty unmatched answer becomes 'Z' and clears first, while an empty one becomes
		// 'N' and leaves first unchanged.
		if(f == false){
			if(ans.length() > 0){
				category = 'Z';// その他誤答区分
				first = false;
			}
			else category = 'N';// 無回答区分

			return 0;
		}

		first = false;

		return i + 1;
	}

	/**
	 * 回答処理にしたがって、answerの空白を削除もしくは補正する
	 * @param answer answer
	 * @param type answerProcessing加工条件
	 * @return 文字列の補正を行った結果を返す
	 */
	public static String spaceAssemble(String answer,int type){
		StringTokenizer st = null;
		String text = "";
		String yobi = "";
		// Type 0 returns the input unchanged, 1 removes every half-width and full-width space, 2
		// collapses runs of each kind to one, 3 trims and then collapses, and any other value only
		// trims.
		switch(type){

		case 0:	// 補正しない
			return answer;
		case 1:
			// 全て詰め
			st = new StringTokenizer(answer," ",false);
			while(st.hasMoreTokens()) text += st.nextToken();

			answer = text;
			text = "";
			st = new StringTokenizer(answer,"　",false);
			while(st.hasMoreTokens()) text += st.nextToken();
			return text;
		case 2:
			// 連続する空白を各１つに
			st = new StringTokenizer(answer," ",true);
			boolean isSpace = false;
			while(st.hasMoreTokens()){
				yobi = st.nextToken();
				if(yobi.equals(" ")){
					if(isSpace == false){
						text += yobi;
						isSpace = true;
					}
				}else{
					text += yobi;
					isSpace = false;
				}
			}

			answer = text;
			text = "";
			isSpace = false;
			st = new StringTokenizer(answer,"　",true);
			while(st.hasMoreTokens()){
				yobi = st.nextToken();
				if(yobi.equals("　")){
					if(isSpace == false){
						text += yobi;
						isSpace = true;
					}
				}else{
					text += yobi;
					isSpace = false;
				}
			}

			return text;
		case 3:
			// Type 10 falls through to the trim, so "  a   b " becomes "a b".
			answer = spaceAssemble(answer,10);
			return spaceAssemble(answer,2);
		default:
		}

		// 前後空白削除
		int count = answer.length();
		int len = count;
		int init = 0;
		char val[] = answer.toCharArray();

		// Both ASCII and full-width spaces are trimmed; an all-space input yields "" because init
		// reaches len.
		while((init < len) && ((val[init] == ' ') || (val[init] == '　'))){
			init++;
		}
		while((init < len) && ((val[(len - 1)] == ' ') || (val[(len - 1)] == '　'))){
			len--;
		}

		// The original string is returned when nothing was trimmed.
		return((init > 0) || (len < count)) ? answer.substring(init,len) : answer;
	}
}
