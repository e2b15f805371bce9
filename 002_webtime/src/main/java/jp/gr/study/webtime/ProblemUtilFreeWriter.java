/*
 * Static helpers that tidy free-written answer text. They strip one leading comma, remove
 * whitespace (optionally keeping double-quoted runs), take the text inside braces, and drop square
 * brackets.
 */
package jp.gr.study.webtime;

import java.util.StringTokenizer;

/**
簡単な文字列操作を行うクラスです。
**/
public class ProblemUtilFreeWriter {

	/*
	 先頭のカンマをとる
	*/
	public static String removeComma(String change){
		String result = new String();
		// Only a comma at index 0 is removed, and only one: ',,a' gives ',a'.
		int index = change.indexOf(",");
		if(index == 0){
			result = change.substring(index+1);
		}else{
			result = change;
		}
		return result;
	}
	
	
	/*
	 空白をとる
	*/
	public static String removeSpace(String change){
		// StringTokenizer splits on space, tab, newline, carriage return and form feed by default,
		// so joining the tokens drops them all.
		StringTokenizer st = new StringTokenizer(change);
		StringBuffer tmp = new StringBuffer();

		while(st.hasMoreTokens()){
			tmp.append(st.nextToken());
		}
		return tmp.toString();
	}
	
	
	/*
	 空白をとる（"で囲まれた部分はそのまま残す）
	*/
	public static String csvRemoveSpace(String change){
		int i = 0;
		int j = 0;

		StringBuffer tmp = new StringBuffer();


		// Alternates between unquoted runs, whose whitespace is removed, and quoted runs, which
		// are copied with their quotes. For example, a b "c d" e gives ab"c d"e, and an unclosed
		// quote copies the rest as is.
		do{
			j=i;
			i=change.indexOf("\"",i);
			
			if (i>=0){
				if (i>0){ //前半の取り出し＆空白のトリム
					StringTokenizer st = new StringTokenizer(change.substring(j,i));	
					while(st.hasMoreTokens()){
						tmp.append(st.nextToken());
					}
				}
					
				//後半の取り出し
				int k=change.indexOf("\"",i+1); 
				if (k>=0){//次の文字列の終了点を探す
					tmp.append(change.substring(i,k+1));
					i=k+1;
				}else{//次がなければ、そのまま出力して終了
					tmp.append(change.substring(i));
					i=-1;
				}
			}else{
				tmp.append(removeSpace(change.substring(j)));
			}
		}while(i>0);
				
		return tmp.toString();
	}		

	
		
	/*
	 括弧をとる（１行ずつしか対応していない）
	*/
	public static String removeParenthesis(String change){
		String result = new String();
		int index3 = change.indexOf("{");
		int index4 = change.indexOf("}", index3+1);
		
		// Returns the text between the first { and the first } after it, or the end of the line
		// when no } follows. With no brace at all, the input is returned unchanged.
		if(index3 == -1 && index4 == -1){
			result = change;
		}else{
			// With only a } present, index3 is -1, so the text before the first } is returned.
			result = change.substring(index3+1,index4 < 0 ? change.length() : index4);
		}
		
		return result;
	}
	/*
	 [ ]をとる
	*/
	public static String removeKeyParenthesis(String change){
		String result = new String();
		
		// The two tokenizer passes drop every [ and then every ], wherever they sit: 'a[b]c' gives
		// 'abc'.
		StringTokenizer st = new StringTokenizer(change,"[",false);
		while(st.hasMoreTokens()){
			result = result + st.nextToken();
		}

		String result2 = new String();

		st = new StringTokenizer(result,"]",false);
		while(st.hasMoreTokens()){
			result2 = result2 + st.nextToken();
		}
		
		return result2;
	}
	
}
