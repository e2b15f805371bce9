/*
 * Reads one frame of a course file and answers branch questions about it. setFrameData checks the
 * 4-byte SCAI signature, skips 24 bytes and reads the screen mode byte. When the next heading is
 * FRME, it reads a 4-byte length and hands the rest to readFrHd. readFrHd walks two-letter tags
 * until that length is used up, filling header fields, one QuestionControl per question and the
 * DivergenceControl branches, then builds the same-order group tables. frameJudgment and
 * frameReJudgment choose a divergence branch from an answer category through
 * flowControl.sst.categoryMatch.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;

/*******************************************************************************
 *  概     要 : フレームデータ情報（フレームヘッダ＋設問データ）の設定
 *******************************************************************************/
    public class FrameData {
	int				hd;
	int				no;
	byte			screenMode;
	char			attribute;					//背景色
	boolean 		backProhibition;
	short			questionNo;					// 設問数
	short			trialNo;					// 解答許容試行回数
	int				answerProhibitionTime;		// 解答禁止時間（ｍｓｅｃ）
	int				answerWaitingTime;			// 解答待ち時間
	int				presentationTime;			// 最小提示時間
	String			freeFormat;
	byte			authorLevel;
	byte			evalLevel;
	String			etc;
	QuestionControl[]	ctrl;					// 各設問の制御情報
	int				questionCtrlNo;
	int				numberOfDivergence;		// 発散条件枝の数
	DivergenceControl[]	divc;				// 発散制御情報

	/**
	 * After containSameOdrIni, holds each distinct same-order group string once. sameOrderGflg
	 * holds one flag per number listed in the matching group, all starting false.
	 */
	String[]		sameOrderGtable;	// テーブル
	boolean[][]		sameOrderGflg;

	int				sameMx			 	= 0;

	int				judgedQuestionCtrlNo; 		// 判定された制御枝NO


	/**********************************************************************
	/***********************************************************************
	 * コンストラクタ
	/***********************************************************************
	 * クラス名   FrameData
	 * 機能概要   初期化
	 * 特記       なし
	/***********************************************************************/
	public FrameData() {
		hd					= 0;
		no					= 0;
		attribute			= 0;
		backProhibition		= false;
		questionNo			= 0;
		trialNo				= 0;
		answerProhibitionTime	= 0;
		answerWaitingTime	= 0;
		presentationTime	= 0;
		authorLevel			= 0;
		evalLevel			= 0;
		freeFormat	= new String();
		etc			= new String();
		questionCtrlNo			= 0;
		numberOfDivergence		= 0;
		judgedQuestionCtrlNo	= -1;
	}


    /***********************************************************************
	/***********************************************************************
	 * メソッド名 setFrameData
	 * 引数       BufferedInputStream frameData
	 * 機能概要   オブジェクト内の変数へフレームデータを読み込む
	 * 特記       無し
	/***********************************************************************/
	public void setFrameData(BufferedInputStream frameInput, int frameNo) {
		byte[] b4 = new byte[4];
		try {
			frameInput.read(b4);
			String	 tag = new String(b4, "SJIS");     // フレームデータの判定SCAI
			// Input without the SCAI signature leaves every field at its default.
			if( !(tag.equals("SCAI")) )   return;     // フレームデータでないためリターン
			frameInput.skip(24);
			//Read the screen mode information.
			byte[] b8=new byte[1];
			frameInput.read(b8);
			this.screenMode=b8[0];
			byte[] b10 = new byte[4];
			byte[] b11 = new byte[4];
			long     frameSize = 0;
			//カレントな制御地点はフレ−ムデータとする
			frameInput.read(b10);
			tag = new String(b10, "SHIFT_JIS");
			if( tag.equals("FRME") ) {               // 見出し部がフレームデータ部の場合
				frameInput.read(b11);
				frameSize =Tool.size(b11);
				this.no		= frameNo;
				// Only the FRME heading is parsed, and the remaining length that readFrHd returns
				// is not used.
				frameSize	= readFrHd(frameInput, frameSize);
			}
		} catch( Exception e ) {
			// Any IOException from readFrHd ends parsing here, including a CI block with no
			// branches, and the fields read so far are kept.
			System.out.println("Exception setFrameData: " +e);
	    }
	}
//------------------------------------------------------------------------

	/***********************************************************************
	  メソッド名 readFrHd
	  機能概要   フレームヘッダの設定
	  入力変数  : フレームデータ
	 */
	/***********************************************************************
	 * 機能概要  Frame Headerだけを読み込む
     *******************************************************************************/
	public long readFrHd(BufferedInputStream frameInput, long size) throws IOException {
		int   i;
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[2];
		byte[] b4 = new byte[4];
		byte[] btag = new byte[2];

		//Initialize the sameness.
		sameMx=0;

		// Two bytes before the first tag are read and discarded but still counted against size.
		frameInput.read(b2);			size -= b2.length;
		// size is the unread frame length. Every tag branch subtracts what it consumes, and the
		// loop stops once size reaches zero or below.
		while(size > 0) {
			frameInput.read(btag);		size -= btag.length;
			String tag = new String(btag, "SHIFT_JIS");
			if(tag.equals("CT")) { 										// コントロール部
				frameInput.read(btag);	size -= btag.length;
				tag = new String(btag, "SHIFT_JIS");
				if(tag.equals("RL")) {      							// 設問制御情報
					// Until a QN tag with a positive count has been read, ctrl is unallocated, so
					// RL blocks are skipped by their 4-byte length.
					if(questionNo <= 0) {
						frameInput.read(b4);
						size -= b4.length;
						long	ll	= Tool.size(b4);
						frameInput.skip(ll);
						size -= ll;
					} else {
						frameInput.read(b4);
						size -= b4.length;
						long	csize	= Tool.size(b4);
						size	-=	csize;
						frameInput.read(b1);
						csize -= b1.length;
						i=b1[0];
						// The block's question number is 1-based: a byte of 3 fills ctrl[2].
						i--;
						ctrl[i] = new QuestionControl(csize, i);
						ctrl[i].setQuestionControl(frameInput);
						// sameMx counts questions whose group string is longer than one character.
						// containSameOdrIni uses it as the table size and then replaces it with
						// the number of distinct groups.
						if(ctrl[i].sameOrderG.length() > 1) sameMx++;
					}
				} else {                                            	// その他の制御部（未定義）
					frameInput.read(b4);	size -= b4.length;		// 4バイトのブロック長
					long	ll	= Tool.size(b4);
					frameInput.skip(ll);
					size	-= ll;
				}
			} else if(tag.equals("DE")) {                           // 端末実行のコントロール部(発散条件枝)
				frameInput.read(btag);	size -= btag.length;						// 制御情報部の情報を連結した文字列
				tag = new String(btag, "SHIFT_JIS");  // すなわち”DECI”か”DESE”
				if(tag.equals("CI")) {                                  // キー入力
					// 制御情報部の情報を取得
					frameInput.read(b4);	size -= b4.length;
					long	esize	= Tool.size(b4);
					// The whole CI block length is subtracted here, because each DivergenceControl
					// reads its own record, sized by its 2-byte prefix.
					size -= esize;
					frameInput.read(b1);
					numberOfDivergence	= b1[0] & 0xff; //発散条件枝の数
					if(numberOfDivergence > 0) {
						divc	= new DivergenceControl[numberOfDivergence];
						for(i=0; i<numberOfDivergence; i++) {	//発散情報数ループ
							frameInput.read(b2);
							long	exn	= Tool.size(b2);
							divc[i]	= new DivergenceControl(exn, i);
							divc[i].setDivergenceControl(frameInput);
						}
					} else	{
						throw new IOException("not TheNumberOfDivergence!!");
					}
				} else { 												// 端末実行の制御部(発散条件枝）
					frameInput.read(b4);	size -= b4.length;		// 4バイトのブロック長
					long	ll	= Tool.size(b4);
					frameInput.skip(ll);
					size	-= ll;
				}
			} else if(tag.equals("BL")) {        // 背 景 色
				frameInput.read(b1);
				size -= b1.length;
				attribute = (char)b1[0];
			} else if(tag.equals("BX")) {        // 戻り禁止情報部
				backProhibition = true;
			} else if(tag.equals("QN")) {        // 設問数
				frameInput.read(b1);
				size -= b1.length;
				questionNo = (short)(b1[0]&0xff);
				if(questionNo > 0)  ctrl		= new QuestionControl[questionNo];
			} else if(tag.equals("CN")) {        // 解答許容試行回数
				frameInput.read(b1);
				size -= b1.length;
				trialNo =(short)(b1[0]&0xff);
			} else if(tag.equals("PO")) {        // 解答禁止時間（ｍｓｅｃ）
				frameInput.read(b2);
				size -= b2.length;
				answerProhibitionTime=(int)Tool.size(b2);
			} else if(tag.equals("WT")) {        // 解答待ち時間(ｍｓｅｃ)
				frameInput.read(b2);
				size -= b2.length;
				answerWaitingTime = (int)Tool.size(b2);
			} else if(tag.equals("TM")) {        // 最小提示時間
				frameInput.read(b1);
				size -= b1.length;
				presentationTime = b1[0] & 0xff;
			} else if(tag.equals("LV")) {        // 教材レベル
				frameInput.read(b2);
				size -= b2.length;
				authorLevel = b2[0];
				evalLevel	= b2[1];										// 教材評価レベル
			} else if(tag.equals("PR")) {       //  フリ−フォ−マット情報
				frameInput.read(b2);			size -= b2.length;
				long ls	= Tool.size(b2);
				byte b[] = new byte[(int)ls];
				frameInput.read(b);			size -= b.length;
				// Unlike the other text fields, PR text is decoded with the platform default
				// charset.
				freeFormat = new String(b);
			} else if(tag.equals("PD")) {       //  フレーム発行日付
			} else {												// その他の情報は未定義
				// 上記に該当しないものは読み飛ばす				
				frameInput.read(b2);		size -= b2.length;
					// Unknown tags are taken to carry a 2-byte length and are skipped by it; PD is
					// matched above and consumes nothing after its tag.
					long	ll	= Tool.size(b2);
				frameInput.skip(ll);
				size	-= ll;
			}
		}
		// A frame with no questions allows no answer trials.
		if(questionNo == 0 ) trialNo = 0;
		containSameOdrIni();
		return(size);
	}


////////////CAI機能開始
	public void containSameOdrIni() {
		int i;

		// FrameDataでのイニシャライズ
		if(sameMx > 0) {
			boolean	f;
			int	j	= 0;

			sameOrderGtable	= new String[sameMx];
			sameOrderGflg	= new boolean[sameMx][];
			// Collects each distinct group string in order of first appearance. A group of '1,3,4'
			// gets three flags because it contains two commas.
			for(i=0; i<questionNo; i++) {
				if(ctrl[i].sameOrderG.length() >= 1) {
					f	= false;
					for(int k=0; k<j; k++) {
						f	= sameOrderGtable[k].equals(ctrl[i].sameOrderG);
						if(f) break;
					}
					if(!f) {
						sameOrderGtable[j]	= ctrl[i].sameOrderG;
						int	m		= Tool.strcnt(ctrl[i].sameOrderG, ',') + 1;
						sameOrderGflg[j]	= new boolean[m];
						for( ; m > 0  ; m--) {
							sameOrderGflg[j][m-1]	= false;
						}
						j++;
					}
				}
			}
			sameMx	= j;
		}
	}


	public boolean containSameOdr(int no, int m) {
		boolean f = false;

		// Tells whether question number no is listed in group m. The list is taken as ascending,
		// so the scan stops at the first larger number: in group '2,5,7', no 5 gives true, and no
		// 3 stops at 5 and gives false.
		String[] k=Tool.divideToken(sameOrderGtable[m], ",");
		for(int j=0; j<k.length; j++) {
			if(Integer.valueOf(k[j]).intValue() > no) return(f);
			if(Integer.valueOf(k[j]).intValue() == no) {
				f = true;
				break;
			}
		}
		return(f);
	}


	/***********************************************************************
	  メソッド名: frameReJudgment
	  機能概要  : 再トライ分岐
	  入力変数  :
	  戻り値    : 分岐先の発散条件枝の番号
	 /***********************************************************************/
	public int frameReJudgment(FlowControl flowControl, String answerCategory, int executionCount) {
		int	b=-1;
		// Considers only branches whose condition is R followed by a category. Each match
		// decrements executionCount, so the executionCount-th match is returned. With fewer
		// matches the last match is returned, and with none, -1. If R branches 1 and 4 both match,
		// a count of 1 returns 1 and a count of 2 or 3 returns 4.
		for(int i=0; i< numberOfDivergence; i++) {
			if(divc[i].divergenceCondition.startsWith("R") && divc[i].divergenceCondition.length() >= 2) {
				if(flowControl.sst.categoryMatch(divc[i].divergenceCondition.substring(1), answerCategory)) {
					--executionCount;
					if(executionCount == 0) {
						return( i );
					} else {
						b = i;
					}
				}
			}
		}
		return(b);		// 似ているもの
	}


	/***********************************************************************
	  メソッド名: frameJudgment
	  機能概要  : 発散条件によるフレームの条件判断
	  入力変数  :
	  戻り値    : 分岐先の発散条件枝の番号
	 /***********************************************************************/
	public int frameJudgment(FlowControl flowControl, String answerCategory) {
		// Rを除くカテゴリ判定
		int	b	= -1;
		int i;
		boolean f=false;
		// R branches are ignored here, and the first Z is kept as the fallback; the scan stops at
		// the first other condition that matches the category.
		for( i=0 ;i< numberOfDivergence; i++) {
			if(!divc[i].divergenceCondition.startsWith("R")) {
				if(divc[i].divergenceCondition.equals("Z")) {
					if(b < 0)  b=i;
				} else {
					if(flowControl.sst.categoryMatch(divc[i].divergenceCondition, answerCategory) ) {
						f = true;
						break;
					}
				}
			}
		}
		// A match found after a Z is reported as -1000-i, so the caller can tell it from a plain
		// match: Z at 0 and a match at 2 give -1002. With no match, the first Z index is returned,
		// or -1 if there is no Z.
		if(f) {
        	// Z以外の条件にマッチした(先にZがあれば-1000-iを返す)
			if(b >= 0)	return(-1000-i);
			else     return(i);
		} else  {
      		// Zマッチか、Zが無い
			return(b);       // Z
		}
	}
//---------------------------------------------------------------------------
}
