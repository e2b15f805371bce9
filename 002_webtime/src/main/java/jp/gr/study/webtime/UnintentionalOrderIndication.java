/*
 * Tracks which numbered questions are done in a 248-bit set and picks the next screen to show.
 * setQuestionScreen fills the parallel arrays questionScreen, questionScreenNo and fixation from
 * an order table, skipping questions already marked done. getNextFrame chooses an entry and
 * records its index in exNo, and setQuestionFinished then marks that entry done and removes it.
 * That order of calls matters, since setQuestionFinished does nothing while exNo is -1.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;

/**
 * オーダーテーブルに記述された問題画面の出題順を管理するクラス。<p>
 * 固定指定された問題は記述順に、それ以外の問題はランダムに選択する。
 * 実行済みの問題はビット列で管理する。</p>
 */
public class UnintentionalOrderIndication {
	/**
	 * 248 is the 31 bytes of finished times 8 bits, one bit per question.
	 */
	int MAXNUM = 248;
	/**
	 * 問題の総数。<br>
	 * 初期化で決定される。
	 */
	int questionNum;
	/**
	 * 未実行問題数。<br>
	 * 初期化で決定され、以後実行毎にデクリメントされる。
	 */
	int unIndicationNum;
	/**
	 * 未実行問題の問題番号（1起点）。
	 */
	short[] questionScreen = new short[MAXNUM];
	/**
	 * 未実行問題の画面ファイル番号。
	 */
	int[] questionScreenNo = new int[MAXNUM];
	/**
	 * 問題固定フラグ。
	 */
	boolean[] fixation = new boolean[MAXNUM];
	/**
	 * Question n (0-based) is bit n%8 of byte n/8, low bit first, so question 10 is mask 4 in byte
	 * 1.
	 */
	byte[] finished;
	String endjob = null;
	/**
	 * Limit on questions to present, counting those already done; 0 means the limit is not yet
	 * set.
	 */
	int examinationQuestionNum;
	String startjob = null;
	/**
	 * Index into the arrays of the entry last returned by getNextFrame, or -1 when none is
	 * pending.
	 */
	int exNo = -1;

	/**
	 * @param sst 実行済み問題のビット列（null のときは全問未実行）
	 * @param max 実行問題数
	 */
	public UnintentionalOrderIndication(byte[] sst, int max) {
		questionNum = 0;
		unIndicationNum = 0;
		examinationQuestionNum = 0;

		for (int i = 0; i < MAXNUM; i++) {
			questionScreen[i] = 0;
			questionScreenNo[i] = 0;
			fixation[i] = false;
		}
		finished = new byte[31];
		if (sst == null) {
			System.out.println("oder初期化：sst無し");
			for (int i = 0; i < finished.length; i++)
				finished[i] = 0;
		} else {
			System.out.println("oder初期化：sstあり");
			// sst is copied byte by byte into the 31-byte set, so it must not be longer than 31
			// bytes; a shorter sst leaves the remaining bytes zero.
			for (int i = 0; i < sst.length; i++) {
				finished[i] = sst[i];
			}
			// The limit comes from max only when a prior bit set is given; otherwise
			// setQuestionScreen defaults it to all questions.
			examinationQuestionNum = max;
		}
	}

	public boolean getFinishedQuestion(int mondaiNo) {
		int byt = mondaiNo / 8;
		// Numbers from 248 upward read as not done.
		if (byt > 30)
			return false;
		int bit = 1;
		int sft = mondaiNo % 8;
		bit = bit << sft;
		if ((finished[byt] & bit) == 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Clears the bit set, the counts and the arrays, but leaves exNo, startjob and endjob
	 * unchanged.
	 */
	public void reSetQuestionFinished() {
		for(int i = 0 ; i < finished.length; i++)
			finished[i] = 0;
		questionNum = 0;
		unIndicationNum = 0;
		examinationQuestionNum = 0;

		for (int i = 0; i < MAXNUM; i++) {
			questionScreen[i] = 0;
			questionScreenNo[i] = 0;
			fixation[i] = false;
		}

	}

	public void setFinishedQuestion(int mondaiNo) {
		int byt = mondaiNo / 8;
		if (byt > 30)
			return;
		int bit = 1;
		int sft = mondaiNo % 8;
		bit = bit << sft;
		sft = finished[byt] & 0xff;
		sft |= bit;
		finished[byt] = (byte) (sft & 0xff);
	}

	public void setQuestionFinished() {
		System.out.println("setQuestionFinished:" + unIndicationNum + ":" + exNo);
		if (exNo < 0)
			return;
		// questionScreen holds 1-based numbers, so 1 is subtracted to get the bit index.
		setFinishedQuestion(questionScreen[exNo] - 1);
		unIndicationNum--;
		// Shifts the later entries left by one to close the gap, then clears the freed last slot.
		while (exNo < unIndicationNum) {
			questionScreen[exNo] = questionScreen[exNo + 1];
			questionScreenNo[exNo] = questionScreenNo[exNo + 1];
			fixation[exNo] = fixation[exNo + 1];
			exNo++;
		}
		questionScreen[exNo] = 0;
		questionScreenNo[exNo] = 0;
		fixation[exNo] = false;
		// Reset so that a second call without a new getNextFrame changes nothing.
		exNo = -1;
		for(int cc = 0;cc <= questionNum;cc++)
			System.out.println(cc + ":" + getFinishedQuestion(cc));

	}
	/**
	 * 次に実行する画面ファイルの選択を行う。<p>
	 * 次の順番の問題が固定指定されている場合はその問題を対象とする。<br>
	 * それ以外の場合は固定指定されていない問題からのランダムセレクション。</p>
	 */
	public String getNextFrame() {
		exNo = -1;
		int no = 0;
		String work = null;
		System.out.println("getNextFrame:" + unIndicationNum);
		if (unIndicationNum == 0)
			return null;
		// Questions done so far, including those marked before loading, are questionNum minus
		// unIndicationNum; with 10 questions, 7 left and a limit of 3, no question is given.
		if ((examinationQuestionNum > 0)
			&& ((examinationQuestionNum
				- (questionNum - unIndicationNum))
				== 0)) {
			return null; // 実行問題数まで来たとき
		}
		// Looks for the entry whose number comes next in sequence (done count plus one); if there
		// is none, no ends at unIndicationNum.
		for (no = 0;
			no < unIndicationNum
				&& questionNum - unIndicationNum + 1 != questionScreen[no];
			no++)
			;
		// When that entry is not fixed, a random non-fixed entry is drawn from the first
		// unIndicationNum slots instead.
		if (!fixation[no]) {
			do {
				no = (int) (Math.random() * 1000 % unIndicationNum);
			} while (fixation[no]); // 不定問題
		}
		exNo = no;
		if (questionScreenNo[no] == 0)
			return null;
		work = new String();

		work += questionScreenNo[no];
		// The number is padded to seven digits behind a d, so 123 gives d0000123.
		while (work.length() < 7)
			work = "0" + work;
		work = "d" + work;
		System.out.println("work:" + work + ":" + exNo);
		return work;
	}
	/**
	 * オーダーテーブルを読み込み、未実行の問題を設定する。<p>
	 * 行番号が順に一致する行のみを対象とし、Start 行で開始画面、
	 * End 行で終了画面を取得する。</p>
	 * @return 未実行問題数
	 */
	public int setQuestionScreen(BufferedReader fh) {
		// num counts the unfinished questions kept; nun counts every d line seen and gives the
		// 1-based question number.
		int num = 0, nun = 0;
		String buf;
		String com[];
		String nm;
		String com1;
		int line = 0;
		if (fh == null)
			return num;
		try {
			while ((buf = fh.readLine()) != null) {
				try {
			
					// A blank line makes divideToken return null; the NullPointerException is
					// caught below and the line skipped.
					com = Tool.divideToken(buf, "\t ");
					if (com.length < 2)
						continue;
					nm = Integer.toString(line);
					com1 = com[1].toLowerCase();
					// A line counts only when its first token equals the number of lines accepted
					// so far, starting at 0; other lines are skipped without advancing line.
					if (com[0].equals(nm)) {
						line++;
						if (com.length > 1) {
							if (com[1].equals("Start")
								|| com[1].equals("StartD")) {
								if (com.length > 2)
									startjob = com[2];
								continue;
									// スタート画面（第一の画面）
							}
							if (com[1].equals("End")
								|| com[1].equals("EndD")) {
								// End fixes the totals and returns; without an End line the loop
								// runs out and returns num, while questionNum and unIndicationNum
								// stay as they were.
								questionNum = nun;
								unIndicationNum = num;
								if (examinationQuestionNum == 0)
							examinationQuestionNum = num; // 全問
								if (com.length > 2)
									endjob = com[2];
								
								return num;
							}
							// com1 is lower-cased so that both d and D match; only an upper-case D
							// marks the question as fixed.
							if (com1.startsWith("d")) {
								nun++;
								// Finished questions still advance nun, so the numbering of the
								// remaining ones does not shift.
								if (getFinishedQuestion(nun - 1)) {
									continue;
								}
								// 固定問題
								if (com[1].startsWith("D")) {
									fixation[num] = true;
								}
								questionScreen[num] = (short) (nun & 0xff);
								// The digits after d give the screen number; a non-numeric value
								// throws NumberFormatException, which only the outer catch
								// handles, ending the read.
								questionScreenNo[num] = Integer.parseInt(com1.substring(1));
								num++;
								continue;

							}
						}
					}
				} catch (NullPointerException e) {
					System.out.println("NullPointerException: " + e);
				}
			}
			return num;
		} catch (Exception e) {
			System.out.println("getStartDispPath()Exception: " + e);
			return num;
		}
	}
}
