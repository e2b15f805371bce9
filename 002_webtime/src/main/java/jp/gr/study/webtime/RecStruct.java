/*
 * Holds one history record: the flow definition's name and comment, the line being processed, and
 * the dsp name with its comment, all filled in by the constructor.
 */
package jp.gr.study.webtime;

/** 履歴のレコード */
public class RecStruct {
	String flwname;		// ﾌﾛｰ定義名
	String flwcomment;	// ﾌﾛｰ定義ｺﾒﾝﾄ
	int lineNo;			// 処理中の行数
	String dspname;		// dsp名
	/** 処理中のdspコマンドの意味 */
	String dspcomment;

	public RecStruct(String flwname,String flwcomment,int lineNo,
			String dspname,String dspcomment){
		this.flwname = flwname;
		this.flwcomment = flwcomment;
		this.lineNo = lineNo;
		this.dspname = dspname;
		this.dspcomment = dspcomment;
	}
}
