/*
 * Reads the data attached to one expected answer from a frame stream. Four single bytes come
 * first: category, transfer type, status and score. The remaining size bytes hold a
 * zero-terminated Shift_JIS answer, converted to half-width by Tool.zenTohan, and an optional CM
 * free-format block. size is decremented as bytes are consumed, so it tracks how much of the
 * record is still unread.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;

/*******************************************************************************
 *  概     要 : 想定解答に付加する情報(フレームヘッダ)の設定
 *******************************************************************************/
    public class ExpectationAnswerControl {

	long	size;
	int		no;

	char	category;						// カテゴリー (未指定の場合は空白)
	char	type;							// 転送形態
	char	status;							// スコアに付属する付加情報
	short	score;							// ０〜１００を想定
	String	expectation;					// 想定解答

	String	freeFormat;


	/**********************************************************************
	/***********************************************************************
	 * コンストラクタ
	/***********************************************************************
	 * クラス名   ExpectationAnswerControl
	 * 引数       想定解答制御情報のサイズ、想定解答の番号
	 * 機能概要   初期化
	 * 特記       なし
	/***********************************************************************/
    public ExpectationAnswerControl(long esize, int n) {

		size		= esize;
		no		= n;
		category	= 0;
		type		= 0;
		status		= 0;
		score		= 0;								// 0〜100
		expectation	= null;

		freeFormat	= null;
    }


	/***********************************************************************
	/***********************************************************************
	 * メソッド名 setExpectationAnswer
	 * 引数       なし
	 * 機能概要   リソースに定義された想定解答に付加する情報を入力する
	 * 特記       なし
	/***********************************************************************/
    public void	setExpectationAnswer(BufferedInputStream frameInput) throws IOException {
		int		i;
		byte[]	b1	= new byte[1];
		byte[]	b2	= new byte[2];
		byte[]	b4	= new byte[4];
		byte[]	btag = new byte[2];

		frameInput.read(b1);
		size	-= b1.length;
		// category
		i	= b1[0];
		// b1[0] is signed, so bytes 0x80 and above also fall below 0x20 here; they become a space,
		// as does 0 for an unset category.
		if(i < 0x20)	category	= ' ';
		else			category	= (char)b1[0];


		frameInput.read(b1);
		size	-= b1.length;
		type	= (char)b1[0];

		frameInput.read(b1);
		size	-= b1.length;
		status	= (char)b1[0];

		frameInput.read(b1);
		size	-= b1.length;
		// score is taken from a signed byte, so a byte above 127 gives a negative value.
		score	= b1[0];										// 0〜100%

		byte[] data	=new byte[(int) size];
		frameInput.read(data);
		i	= Tool.codeSearch(data, (byte)0, 0);
		if(i > 0) {
			String	 str	= new String(data, 0, i, "SHIFT_JIS");
			// 全角の英数字を半角に変換する
			expectation	= Tool.zenTohan(str);
			str=null;
			size	-= i +1;
		} else {
			// 想定解答がない場合はNULLのまま
			size	-= 1;
		}

		if( size > 0 ) {
			// フリ−フォーマットの判定
			i	+= 1;
			String	tag	= new String(data, i, 2,"SHIFT_JIS");
			size -= tag.length();
			i	+= tag.length();
			if(tag.startsWith("CM", 0)) {
				size 	-= b2.length;
				b2[0]	= data[i++];
				b2[1]	= data[i++];
				// The two bytes after CM give the free-format length, converted by Tool.size.
				long	ll	= Tool.size(b2);
				if(ll > 0)	{
					freeFormat	= new String(data, i, (int)ll, "SHIFT_JIS");
					size	-= ll;
				}
			}			
		}
	}
}
