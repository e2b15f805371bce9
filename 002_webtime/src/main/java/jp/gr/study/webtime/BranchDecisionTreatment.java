/*
 * Holds the branch table of one scene and picks the branch to follow. The constructor takes the
 * branch count from a header line. getBranchDecision then reads that many lines from
 * flowControl.fh into parallel condition, target and free-format arrays. setMatchingSelectFrame
 * returns the target of the first branch whose condition holds. getBranchDecision must run before
 * judgment or setMatchingSelectFrame, because it allocates the arrays they index.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;
import java.io.IOException;

//分岐判断の処理を行う

public class BranchDecisionTreatment {
	int				numberOfBranch		= 0;
	String			freePrg				= null;
	String[]		branchCondition;		// 選択枝
	String[]		indicationScene;		// 転送先
	BufferedReader	fh					= null;
	FlowControl		flowControl;
	String[]		freeFormat;
	int				Route				= -1;


	public BranchDecisionTreatment(FlowControl flowControl, String buf) {

		this.flowControl	= flowControl;
		String[]	bk	= Tool.divideToken(buf, "\t ");
		// The third token is the branch count; a non-numeric token throws NumberFormatException.
		numberOfBranch	= Integer.valueOf(bk[2]).intValue();
		if(bk.length > 3) {
			String[]	com	= Tool.divideToken(bk[3], ";");
			// freePrg keeps the text after the first ';' of the fourth token, if there is one.
			if(com.length > 1) freePrg	= com[1];
		}
	}

	// ******************************************************************************
	// メソッド名 : getBranchDecision
	// 機能概要   : 分岐条件のセット
	// 入力変数   : なし
	// *******************************************************************************
	public int getBranchDecision() throws IOException {

		branchCondition	= new String[numberOfBranch];
		indicationScene	= new String[numberOfBranch];
		freeFormat   	 	= new String[numberOfBranch];

		for(int i=0; numberOfBranch > i; i++) {
			String  buf1		= flowControl.fh.readLine();
			String[]	k	    	= Tool.divideToken(buf1, "\t");
			if(k[0].indexOf(";") >= 0) {
				String[]	f	= Tool.divideToken(k[0], ";");
				branchCondition[i]	= f[0];
				if(f.length > 1)	freeFormat[i]	= f[1];
			} else {
				branchCondition[i]	= k[0];
			}
			// With k[2] 'd12', k[3] 'S3' and k[4] 'F5' the target becomes 'd12,F5,S3'. Other lines
			// give 'NULL,' plus k[3] when k[2] is 'NULL', and just 'NULL' otherwise.
			if((k[2].startsWith("d") || k[2].startsWith("f") || k[2].startsWith("C")) && (k.length > 4))  {
				indicationScene[i] =  k[2]+","+k[4]+","+k[3];
			} else {
				if(k[2].equals("NULL")) indicationScene[i] =  k[2]+","+k[3];
				else                    indicationScene[i] =  "NULL";
			}
		}
		return(numberOfBranch);
	}


	// ******************************************************************************
	// メソッド名 : conditionJudgment
	// 機能概要   : i番目の分岐条件が成立するかを判定する
	// 入力変数   : 分岐条件の番号
	// *******************************************************************************
	public boolean conditionJudgment(int i) {
		return flowControl.sst.setFreeWriteMatching(branchCondition[i]);
	}

	public int judgment() {
		int		i;
		boolean	f	= false;
		for(i=0; i<numberOfBranch; i++) {
			// 'Other' and 'Z' match without testing, so branches after them are never tried.
			if(branchCondition[i].equals("Other") || branchCondition[i].equals("Z")) {
				f	= true;
				break;
			}
			f	= conditionJudgment(i);
			if(f) break;
		}
		if(f) {
			if(freeFormat[i]	!= null) {
				flowControl.sst.freeFormatAandR(freeFormat[i], true);
			}
			return i;
		}
		// When nothing matches, the last branch is used; with zero branches this gives -1, which
		// setMatchingSelectFrame turns into a null frame.
		return numberOfBranch-1;
	}

	// 選択された分岐に転送するフレームを得る
	public String setMatchingSelectFrame()  {
		int i	= judgment();

		if(i < 0)   {
			Route = -1;
			return(null);
		}
		// BranchLine is 1-based, unlike Route.
		flowControl.BranchLine	= i + 1;
		Route = i;
		return(indicationScene[i]);
	}
}
