/*
 * Static string and byte helpers: a big-endian byte-array value, a byte search, two tokenizers,
 * full-width to half-width conversion for Japanese text and back, and a character counter.
 * zenTohan relies on strcspn to find both the next convertible character and its position in the
 * text.
 */
package jp.gr.study.webtime;

import java.util.StringTokenizer;

public class Tool {

	/**
	 * Reads the array as an unsigned big-endian number, so {0x01, 0x02} gives 0x0102 = 258 and an
	 * empty array gives 0; past eight bytes Java takes the shift modulo 64, so earlier bytes lose
	 * their place value.
	 */
	public static long size(byte[] arg) {
		long size = 0;
		for (int i = arg.length - 1; i >= 0; i--) {
			int j = arg.length - i - 1;
			size += (long) (arg[i] & 0xff) << (j * 8);
		}
		return size;
	}

	/**
	 * Returns the index of the first byte equal to c at or after s, or -1; an s at or past the end
	 * also gives -1, while a negative s throws.
	 */
	public static int codeSearch(byte[] buf, byte c, int s) {
		for (int i = s; buf.length > i; i++) {
			if (buf[i] == c)
				return i;
		}
		return -1;
	}
	/***************************************************************
	 * 文字列を指定された文字で分割する。
	 **************************************************************/
	public static String[] divideToken(String src, String token) {
		StringTokenizer st = new StringTokenizer(src, token);
		int size = st.countTokens();
		if (size == 0)
			return null;
		String ret[] = new String[size];
		for (int i = 0; i < size; i++) {
			ret[i] = st.nextToken();
		}
		return ret;
	}
	/***************************************************************
	 * 文字列をCSVの仕様に基づいて分割する。
	 **************************************************************/
	public static String[] divideCsvToken(String src, String token) {
		String st1, st2;
		StringTokenizer st;
		int c = 0, k = 0, i, t = 0, size = 0, f = 0, b;
		String[] r = new String[256];
		st1 = src;
		do {
			b = k;
			if (b < st1.length() && token.indexOf(st1.charAt(b)) >= 0) f = 0;	// 区切り文字の後は新しい項目
			k = st1.indexOf("\"", k);
			if (k < 0) {
				st2 = st1.substring(b);
				st = new StringTokenizer(st2, token);
				size = st.countTokens();
				for (i = 0; i < size; i++) {
					// f == 1 means the last field ended with a quoted section, so the next token
					// is appended to it instead of starting a new field, unless a delimiter comes first.
					if (f == 1) {
						r[t - 1] += st.nextToken();
						f = 0;
					} else {
						r[t++] = st.nextToken();
					}
				}
				break;
			}
			// c is the closing quote, or the last character when the quote is never closed.
			c = st1.indexOf("\"", k + 1);
			if (c < 0) {
				c = st1.length() - 1;
			}
			// 引用の直前が行頭か区切り文字なら、引用は前の字句に付けない
			boolean sep = k == 0 || token.indexOf(st1.charAt(k - 1)) >= 0;
			if (k != 0) {
				st = new StringTokenizer(st1.substring(b, k), token);
				size = st.countTokens();
				for (i = 0; i < size; i++) {
					if (f == 1) {
						if (i == size - 1 && !sep) {
							r[t - 1] +=
								st.nextToken() + st1.substring(k, c + 1);
							f = 1;
						} else {
							r[t - 1] += st.nextToken();
							f = 0;
						}
					} else {
						if (i == size - 1 && !sep) {
							r[t++] = st.nextToken() + st1.substring(k, c + 1);
							f = 1;
						} else {
							r[t++] = st.nextToken();
						}
					}
				}
			}
			// A quote that starts a field, or one with no plain tokens before it, becomes a field
			// of its own unless f says to join it to the previous field.
			if (sep || size == 0) {
				if (f == 1) {
					r[t - 1] += st1.substring(k, c + 1);
					f = 0;
				} else {
					r[t++] = st1.substring(k, c + 1);
				}
			}
			k = c;
			k++;
		} while (k <= st1.length());
		String ret[] = new String[t];
		for (i = 0; i < t; i++)
			ret[i] = r[i];
		return ret;
	}

	/**
	 * Scans tb in order and returns the index in str of the first tb character that str contains,
	 * storing that character's index in tb into r[0], or returns -1 if there is none. zenTohan
	 * passes its table as str and the text as tb, so it gets back the table index, and r[0] holds
	 * the position in the text.
	 */
	public static int strcspn(String str, String tb, int[] r) {

		char[] s = new char[1];
		int l = tb.length();
		for (int i = 0; i < l; i++) {
			tb.getChars(i, i + 1, s, 0);
			int j = str.indexOf(s[0]);
			if (j >= 0) {
				r[0] = i;
				return j;
			}
		}
		return -1;
	}

	/***************************************************************
	 * 文字列の全角文字/カナを半角文字/カナへ変換する。
	 **************************************************************/
	public static String zenTohan(String src) {
		String r;
		String tb, hk;
		char i, j;
		int l;
		char[] s = new char[1];
		char[] d = new char[1];
		if (src == null)
			return null;
		int[] sl = new int[1];
		r = src;
		j = 0xff01;
		// Maps U+FF01 to U+FF5D onto ASCII 0x21 to 0x7D, one code point per step; the full-width
		// tilde U+FF5E lies outside the loop.
		for (i = 0x21; i < 0x7e; i++, j++) {
			r = r.replace(j, i);
		}
		tb =
			"ー。「」、・ァアィイゥウェエォオカキクケコサシスセソタチッツテトナニヌネノハヒフヘホマミムメモャヤュユョヨラリルレロヮワヰヱヲンヵヶ゛゜";
		hk =
			"ｰ｡｢｣､･ｧｱｨｲｩｳｪｴｫｵｶｷｸｹｺｻｼｽｾｿﾀﾁｯﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓｬﾔｭﾕｮﾖﾗﾘﾙﾚﾛﾜﾜｲｴｦﾝｶｹﾞﾟ";
		// Each pass replaces every occurrence of the first convertible character, and the
		// half-width results are not in tb, so the loop ends once no table character remains.
		while (true) {
			l = strcspn(tb, r, sl);
			if (l >= 0) {
				tb.getChars(l, l + 1, s, 0);
				hk.getChars(l, l + 1, d, 0);
				r = r.replace(s[0], d[0]);
			} else
				break;
		}
		tb =
			"ガギグゲゴザジズゼゾダヂヅデドバビブベボヴ";
		hk =
			"ｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾊﾋﾌﾍﾎｳ";
		// A voiced kana becomes a base kana plus ﾞ, which makes the text one character longer;
		// only the occurrence at sl[0] is rewritten per pass, so ガ becomes ｶﾞ and ヴ becomes ｳﾞ.
		while (true) {
			l = strcspn(tb, r, sl);
			if (l < 0)
				break;
			String a = r.substring(0, sl[0]);
			String b = r.substring(sl[0] + 1);
			hk.getChars(l, l + 1, d, 0);
			r = a + d[0] + "ﾞ" + b;
		}
		tb = "パピプペポ";
		hk = "ﾊﾋﾌﾍﾎ";
		while (true) {
			l = strcspn(tb, r, sl);
			if (l < 0)
				break;
			String a = r.substring(0, sl[0]);
			String b = r.substring(sl[0] + 1);
			hk.getChars(l, l + 1, d, 0);
			r = a + d[0] + "ﾟ" + b;
		}
		return r;
	}

	/***************************************************************
	 * 文字列の半角英数字を全角英数字へ変換する。
	 **************************************************************/
	public static String hanTozen(String src) {
		String r;
		char i;
		if (src == null)
			return null;
		// Digits, then lower-case and upper-case letters, shift by a fixed offset into the
		// full-width block: U+0061 'a' becomes U+FF41 and U+0041 'A' becomes U+FF21.
		r = src.replace((char) 0x30, (char) 0xff10);
		for (i = 1; i < 10; i++) {
			r = r.replace((char) (0x30 + i), (char) (0xff10 + i));
		}
		for (i = 0; (char) (0x61 + i) <= 'z'; i++) {
			r = r.replace((char) (0x61 + i), (char) (0xff41 + i));
		}
		for (i = 0; (char) (0x41 + i) <= 'Z'; i++) {
			r = r.replace((char) (0x41 + i), (char) (0xff21 + i));
		}
		return r;
	}

	/**
	 * 文字列中に指定された文字が現れる回数を数える。
	 */
	public static int strcnt(String str, char tb) {

		char s;
		int l = str.length();
		int r = 0;
		for (int i = 0; i < l; i++) {
			s = str.charAt(i);
			if (tb == s)
				r++;
		}
		return r;
	}
}
