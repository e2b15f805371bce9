package jp.gr.study.webtime;

import java.awt.Component;
import java.util.Random;

public class RandomVariable extends Component{
	int MAXNUM = 100;			//最大変数個数
	int unIndicationNum;	//未指定の変数の個数
	int[] numNo;					//乱数を格納するための配列

	/**
	 * RandomVariableクラスのコンストラクタ
	 * @param max 乱数変数の最大個数
	 */
	public RandomVariable(int max){
		// A max outside 1 to 100 becomes 100.
		if((MAXNUM < max) || (max < 1)) max = MAXNUM;
		numNo = new int[max];	//変数0からmax-1に対応する乱数を配列に格納する

		unIndicationNum = max;	// 初期有効値の個数
		//変数に0からmax-1をセット
		for(int i = 0;i < max;i++) numNo[i] = i;
	}
	/**
	 *	未指定の変数名に対して一様乱数を発生させる
	 * 	前に使用した変数が再び発生することはない
	 *	@return ランダムに発生された整数値
	 */
	public int getNextNum(){
		int iRandom = 0;	//結果格納用変数
		int no;						//配列指標格納用変数

		// 全ての乱数を使い切った場合
		if(unIndicationNum == 0){
			unIndicationNum = numNo.length;	// 初期値をセット
			// 変数を初期化
			for(int i = 0 ;i < unIndicationNum ;i++) numNo[i] = i;
		}

		Random random = new Random();
		// The remainder lies in -(n-1)..n-1, and its absolute value is a valid index: -7 % 5 = -2
		// gives 2.
		int i = random.nextInt() % unIndicationNum;
		if(i < 0) no = -i;
		else no = i;

		iRandom = numNo[no];				//numNo[no]に確保されている乱数値の格納
		unIndicationNum--;					//numNoの内容の数をデクリメント

		// 使用済みの値を詰めて取り除く
		for(;no < unIndicationNum ;no++) numNo[no] = numNo[no + 1];
		numNo[no] = -1;

		return iRandom;//ランダムに求められた整数値を返す
	}
}
