/*
 * Reads one divergence branch record of a frame and picks the message to show when that branch is
 * taken. setDivergenceControl consumes size bytes: a zero-terminated Shift_JIS condition, then
 * two-letter tags. setMatchingSelectMsg uses the parsed message numbers to index a message array,
 * and records in retry which of the two messages it chose.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;

/*******************************************************************************
 *  概     要 : ＬＡＮＧＵＡＧＥ制御情報（フレームヘッダ）の設定
 *******************************************************************************/
    public class DivergenceControl {
	long			size;
	int				no;
	String			divergenceCondition;
	int				reTrialMessageNo;
	int				finalMessageNo;			// 最終メッセージNO
	boolean			reTrialExcuseFlg;
	int				placeOfTheDivergence;		// 発散先　（入力された解答カテゴリーに応じた転送先）
	String			freeFormat;

	boolean			retry = false;

	/***********************************************************************
	 * コンストラクタ
	/***********************************************************************
	 * クラス名   DivergenceControl
	 * 引数       発散制御情報のサイズ、発散条件枝の番号
	 * 機能概要   初期化
	 * 特記       なし
	/***********************************************************************/
	public DivergenceControl(long dsize, int n) {
		size				= dsize;
		no				= n;
		reTrialMessageNo	= 0;
		finalMessageNo		= 0;
		reTrialExcuseFlg	= false;
		placeOfTheDivergence	= 0;
		freeFormat		= null;
	}


	/***********************************************************************
	  メソッド名: setDivergenceControl
	  機能概要  : 発散制御情報の読み込み
	  入力変数  : フレームデータ
	  戻り値    : なし
	 /***********************************************************************/
	public void	setDivergenceControl(BufferedInputStream frameInput) throws IOException {

		int			size2;

		byte[]	buf	= new byte[(int)size];

		int		n	= frameInput.read(buf);
		// A short read leaves every field at its constructor default and divergenceCondition null.
		if(n < size)	return;

		// ラベル無し
		int i	= Tool.codeSearch(buf, (byte)0, 0);
		if(i < 0)	return;
		divergenceCondition	= new String(buf, 0, i, "SHIFT_JIS");
		i++;
		// MS and ME each carry one unsigned byte, SY carries nothing, and CM carries a two-byte
		// length followed by text. Any other tag consumes only its two letters.
		for( ; i<buf.length; ) {
			String	tag	= new String(buf, i, 2, "SHIFT_JIS");
			i	+= 2;
			if(tag.equals("MS")) {
				reTrialMessageNo	= buf[i] & 0xff;
				// 再試行メッセージNO
				if(reTrialMessageNo > 0)	reTrialExcuseFlg	= true;
				i++;
			} else if(tag.equals("ME")) {
				finalMessageNo=buf[i]&0xff;
				i++;
			} else if(tag.equals("SY")) {
				reTrialExcuseFlg	= true;
			} else if(tag.equals("CM")) {
				// CMのデータ長は2バイト
				size2 = (buf[i]&0xff)*256 + (buf[i+1]&0xff);
				// The length is big-endian: bytes 0x01 0x02 give 1*256+2 = 258 bytes of text.
				i+=2;
				if(size2 != 0) {
					freeFormat	= new String(buf, i, size2, "SHIFT_JIS");
					i	+= size2;
				}
			}
		}
	}


	public String setMatchingSelectMsg(int reexecutionCount, String[] msg) {

		String	str	= null;

		// The retry message is used only when retry is allowed and reexecutionCount is above zero.
		if(reTrialExcuseFlg && reexecutionCount > 0) {
			// 再試行メッセージ
			if(reTrialMessageNo > 0)	str	= msg[reTrialMessageNo -1];
			retry	= true;
		} else {
			// 最終メッセージ
			if(finalMessageNo > 0)	str	= msg[finalMessageNo -1];
			retry	= false;
		}

		return(str);
	}
    }
