/*
 * Walks a course "flow" file, read line by line over a URL, and turns its numbered lines into the
 * name of the next frame to show, or a status string such as "busy.", "notfound." or "finished.",
 * or null when the flow has ended. Each line starts with its line number right-aligned in eight
 * characters and a tab, and getStartDispPath scans forward from the reader's current position for
 * that prefix. reOpen rewinds the reader, by mark/reset when the content length is known and by
 * fetching the file again otherwise. Flows nest through subFlw; navigation and history calls
 * recurse down that chain and copy the SST state back up when a sub-flow ends. coursePath is
 * static and shared by every instance, and results also go into LearningControl's static fields.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

/*
 *　フロー制御用のクラス
 */
public class FlowControl
{
	/**
	 * Reader on the flow file; null means the flow is closed or finished, and getStartDispPath,
	 * getLineParam and getLineMParam then return null at once.
	 */
	BufferedReader fh=null;		// 読み込みの為のストリーム
	BranchDecisionTreatment branch=null;
	/**
	 * Number of the flow line last shown; getNextFrame asks for lineNo+1 and getFrameHistory
	 * reports it.
	 */
	int lineNo=0;			//行番号の保持変数
	/**
	 * Nested flow started from this one; while set, getNextFrame, the history builders and
	 * getDecisionParam delegate to it.
	 */
	FlowControl subFlw=null;
	/**
	 * Every constructor overwrites this, so it holds the base of the flow built most recently and
	 * is used to build all flow, screen and log URLs.
	 */
	static String coursePath;			// これからロードするフローのコース内パスが入っている
	/**
	 * Each flow owns its SST; the constructor copies the parent's into it, and getNextFrame,
	 * getDesignationFrame and getDesignationRootFrame copy a finished child's back.
	 */
	SstVariable sst = new SstVariable();
	URL     	url;
	String  flwname;			// ロードするフローファイル名

	String branchFrame;			// 分岐先フレームを一時保存している
	String flwcomment;			// フローのコメント行
	String dspComment;			// 画面トリガー

	/**
	 * 1-based index of the Decision line chosen by getDecisionParam; getFrameHistory appends it
	 * when above zero, and getStartDispPath clears it.
	 */
	int     BranchLine=0;

	UnintentionalOrderIndication order=null;		// ランダム出題の順番を操作する
	String title=null;		// openingメッセージ
	String ending=null;	// endingメッセージ
	/**
	 * 0-based index of the chosen Decision line, the same choice that BranchLine holds 1-based.
	 */
	int Route=-1;			// 分岐経路の経路ＮＯを保存する

	boolean title_use=false;	// タイトル処理有効フラグ

	/**
	 * Negative after a failed open; callers check it right after building a sub-flow and answer
	 * "busy." when it is negative.
	 */
	int ErrNo=0;
	/**
	 * True only when the reader was marked over the whole content length, so reOpen can reset
	 * instead of fetching the file again.
	 */
	boolean markSupported=false;
	int flwSize=0;

	/*
	 * @param cPath	コースコンテンツを置いている場所
	 * @param fname	ロードすべきフローファイル名
	 * @param oya		カレントのＳＳＴの情報を渡す
	 */
	public FlowControl(String cPath,String fname,SstVariable oya){
		super();
		lineNo=0;
		subFlw=null;
		branchFrame=null;		// 一時変数の初期化

		FlowControl.coursePath=cPath;
		flwname=fname;
		String urlPath = coursePath +  fname;
		ErrNo=0;
		try{
			url = new URL(urlPath);
			// Tries the open up to six times: the first attempt plus five retries, with ictr going
			// 0 to 5 before the break. ErrNo keeps the last result, so it stays negative when
			// every attempt fails.
			for(int ictr=0;(ErrNo = openFlwObj(false))<0;){
				if(ictr>4){
					System.out.println("retry:reOpen()1:Err");
					LearningControl.userVm += ":reTryErr";
					errExitlog();
					break;
				}
				// Closes the half-open reader before the next attempt; any exception here leaves
				// through the catch below with ErrNo -1.
				fh.close();
				System.out.println("retry:Open():"+(ictr+1));
				ictr++;
			}
		}
		catch(Exception e){
			System.out.println("FlowControl()Exception: "+e+":"+urlPath);	
			LearningControl.userVm += ":OpenErr"+urlPath;
			ErrNo=-1;
			// Returns before the SST copy and the rewind, so a failed flow keeps an empty SST and
			// callers see ErrNo < 0.
			return;
		}

		// The SST is copied only after the file opens, so a sub-flow starts from its parent's
		// state.
		if(oya!=null)	sst.allCopy(oya);

		try{
			// openFlwObj(false) has already read through the title lines in flwTitleChk; this
			// rewinds so the line search starts from the top.
			reOpen();
		}
		catch(Exception e){
		}
		// Enables the opening screen only after the title data is loaded, so getStartDispPath can
		// show it once before the first content line.
		title_use=true;			//タイトル処理有効化

	}


	/* Open:	フローをオープンする
	 * 
	 */
	public int openFlwObj(boolean cache){
		try {
			URLConnection uc = url.openConnection();
			// Passing cache false forces a fresh fetch; reOpen tries a cached fetch first and
			// falls back to fresh ones.
			uc.setUseCaches(cache);
			fh = new BufferedReader(new InputStreamReader(uc.getInputStream()),2048);
			markSupported = fh.markSupported();
			if(markSupported){
				flwSize = uc.getContentLength();
				// The read-ahead limit equals the whole content length, so reset() can return to
				// the start after reading any part of the file. An unknown length (-1) or zero
				// disables reset and makes reOpen fetch the file again.
				if(flwSize>0)	fh.mark(flwSize);
				else			markSupported=false;
			}
			// A fresh open also reads the title, ending and comment lines, so its return value is
			// flwTitleChk's code: 0 on success, negative on failure.
			if(!cache)	return(flwTitleChk());	//cache使用時はタイトルチェックせずリターンのみ
		}
		catch(Exception e) {
			System.out.println("reOpenObj()Exception: can't open;"+e);
			e.printStackTrace();
			return -1;


		}
		return 0;
	}

	/* ReOpen:	フローをリオープンするか或は同じフローの最初に戻す
	 * 
	 */
	public void reOpen() throws IOException{
		// The fast path moves back to the mark set in openFlwObj; if reset fails, the reader is
		// closed and the file is fetched again below.
		if(markSupported){
			try{
				fh.reset();
				return;
			}
			catch(Exception e) {
				System.out.println("reOpen()Exception: reset();"+e);
				LearningControl.userVm += ":resetErr";
				e.printStackTrace();
			}
		}
		boolean cache=true;
		if(fh!=null){
			// Tries to close up to five times and throws after the fifth failure, so the caller
			// never gets a second reader while the old one is still open.
			for(int ctr=0;ctr<5;ctr++) {
				try{
					fh.close();
					fh=null;
					break;
				}
				catch(Exception e) {
					System.out.println("reOpen()Exception: Can't close;" + (ctr+1) +":"+e);
					e.printStackTrace();
					if(ctr==4)	throw new IOException("retry:reOpen():Err!!");
				}
			}
		}
		// The first attempt may use the cache; each failure switches to fresh fetches, with at
		// most six attempts in all.
		for(int ictr=0;openFlwObj(cache)<0;){
			if(ictr>4){
				System.out.println("retry:reOpen()2:Err");
				LearningControl.userVm += ":reTry2Err";
				errExitlog();
				break;
			}
			if(fh!=null)	fh.close();	// 失敗した読み込みを閉じてから開き直す
			System.out.println("retry:reOpen():"+(ictr+1));
			ictr++;
			cache=false;
		}
		// A fresh open ran flwTitleChk and left the reader past the title lines, so a second
		// reOpen is needed to get back to the start.
		if(!cache)	reOpen();
	}


	/*
	 * オブジェクトクローズ処理
	 */
	public void close(){
		try {
			if(subFlw!=null){
				// Closing from the top runs the child's one-shot ending call; its ending screen
				// path, or null, becomes this flow's title.
				title=subFlw.endingCall();
				subFlw.close();
				subFlw=null;
			}
			if(fh!=null) {
				fh.close();
				fh=null;
			}
		}
		catch(Exception e){
			System.out.println("close()Exception: "+e);	
		}
	}


	/* flowjump;
	 * 
	 */
	public String jumpFlow(String fname,int line){
		// Reuses this instance for another flow file; the line, sub-flow and return-frame state is
		// cleared first so nothing of the old flow leaks into the new one.
		lineNo=0;
		subFlw=null;
		branchFrame=null; // 一時変数の初期化
		flwname=fname;
		String urlPath=coursePath+fname;
		try {
			fh.close();
			fh=null;
			url = new URL(urlPath);
			// Up to six attempts to open, then IOException, which the catch turns into
			// "notfound.".
			for(int ictr=0;openFlwObj(false)<0;){
				if(ictr>4){
					System.out.println("retry:jumpFlow():Err");
					throw new IOException(urlPath);
				}
				System.out.println("retry:jumpFlow():"+(ictr+1));
				ictr++;
			}
			reOpen();
		}
		catch(Exception e) {
			System.out.println("FlowControl()Exception: "+e+":"+urlPath);
			return "notfound.";
		}
		// Runs the new flow's entry job (line 0) from the top. The title data is then re-read and
		// the stream rewound before the requested line is searched.
		getStartDispPath(0,0);
		try{
			reOpen();
			flwTitleChk();
			title_use=true;	// タイトル処理有効化
			reOpen();
		}
		catch(Exception e){
			return "notfound.";
		}
		return getStartDispPath(line,0);
	}

	/* courseJump;
	 * 	別教材ジャンプコマンドの実装を行う
	 * 	返値が"NULL"の時は該当教材が確定できなかったと言う事であるがエラー判別としては扱わない
	 *	ジャンプ出来なかったと言う意味を持ち、次行へ進めさせるが如く上位動作をさせるものである
	 */
	public String jumpCourse(String course_no){
		String scmd;
		// "NULL" here means the jump was not made, not an error: callers move on to the next line.
		if(LearningControl.srvcon==null)	return "NULL";
		System.out.println("別教材へジャンプ:"+flwname);

		//ＳＳＴ情報を渡し
		scmd=LearningControl.srvcon.courseJump(course_no,sst);
		if (scmd.compareTo("NULL")==0)		return ("NULL");	//該当無し

		return scmd;
	}


	/*
	 * @P getFrameHistory
	 *	　サブフローまで含めたフロー名と行番号の履歴を作る
	 */
	public String getFrameHistory(String rt){
		int line=lineNo;
		if(LearningControl.mainFlw!=this && lineNo==0)	line=1;
		int idx = flwname.lastIndexOf(".flw");
		// A name without ".flw" adds nothing and ends the chain here.
		if(idx<0)		return rt;
		rt=rt+flwname.substring(0,idx);
		if(subFlw!=null){
			if(branchFrame!=null){
				if(branchFrame.equalsIgnoreCase("NULL"))		rt=(rt+","+(line+1));
				else								rt = rt+","+branchFrame;
			}
			else			rt=(rt+","+(line+1));
			rt=subFlw.getFrameHistory(rt+",");
		}
		else
		{
			rt=(rt+","+line);
			// Only the deepest flow records the chosen Decision line after its own line number.
			if(BranchLine>0)	rt = (rt +","+BranchLine);
		}
		return rt;
	}
	/*
	 * @P getFlwNameHistory
	 *	　サブフローまで含めたフローのコメントの履歴を作る
 	 */
	public String getFlwNameHistory(String rt){
		// Joins each flow's comment line down the sub-flow chain with "/", stopping at a name
		// without ".flw".
		int idx = flwname.lastIndexOf(".flw");
		if(idx<0)		return rt;
		rt=rt+flwcomment;
		if(subFlw!=null){
			rt=subFlw.getFlwNameHistory(rt+"/");
		}
		return rt;
	}


	/*
	 * @P getNullOrNumberHistory
	 * 今回の分岐（あるいはリターン）に対するhistoryを取得する
 	*/
	public String getNullOrNumberHistory(String na){
		String rt;
		// BranchLine and lineNo are changed so the main flow's history shows the line after this
		// one, then both are restored before returning. The result reflects where the branch
		// target na leads without moving the flow.
		int brl=this.BranchLine;
		this.BranchLine=0;	// 現在履歴は生成させない

		int linebak= this.lineNo;
		this.lineNo = (lineNo+1);
		rt= LearningControl.mainFlw.getFrameHistory("");	// 現時点での重複を含む履歴
		System.out.println("getNullOrNumberHistory:"+rt);
		if(na.equals("End")){
			// When no ",f" is found, only the main flow is in the history, so ending it finishes
			// the course. Otherwise the text from one character before the last ",f" is cut away.
			int idx = rt.lastIndexOf(",f");
			if(idx<0)		LearningControl.sst.setFinishedFlg();	// 初回からＥｎｄ
			else			rt = rt.substring(0,idx-1);				// 現在履歴をカット

		}
		else if(na.startsWith("Ret")){		// "Ret:999"
			int idx = rt.lastIndexOf(",f");
			if(idx<0)		LearningControl.sst.setFinishedFlg();	// メインフロー一行目Ret
			else{
				rt = rt.substring(0,idx-1);	// 現在履歴をカット
				String tk[]=Tool.divideToken(na,":");
				int flwrtn=0;
				// A "Ret:n" target with n > 0 replaces the last comma field of the cut history
				// with n; an unreadable number leaves flwrtn at 0.
				if(tk.length==2){try{	flwrtn = Integer.valueOf(tk[1]);}catch(Exception er){	}}
				if(flwrtn>0){
					int cm = rt.lastIndexOf(",");
					if(cm>0)	rt = rt.substring(0,cm+1)+flwrtn;
				}
			}
		}
		else if(na.equals("Fin"))		LearningControl.sst.setFinishedFlg();
		else if(na.startsWith("G")){		// "Gf00020"
			String tk[]=Tool.divideToken(na,":");
			int gspc=1;	// gspcは行番
			if(tk.length==2){try{	gspc = Integer.valueOf(tk[1]);}catch(Exception ex){	}}

			int idx = rt.lastIndexOf(",f");
			String ge = "f"+tk[0].substring(1)+","+gspc;
			if(idx<0)		rt = ge;				// 初回からのＧｏｔｏ
			else			rt = rt.substring(0,idx)+ge;	// 現在履歴をカットして新規に生成
		}
		else	
		{
			int no = this.lineNo;	// 現在値
			int idx = rt.lastIndexOf(",f");	// 直前のflwデータがあれば取得

			try
			{
				// A numeric target keeps a fixed prefix and appends na: 9 characters when only the
				// main flow is in the history, or 10 past the last ",f" otherwise. That is the
				// first flow name and comma, or the comma, name and comma of the last one, for
				// eight-character names.
				no = Integer.valueOf(na);
				if(idx<0){	// 初回から
					idx=9;
					// The main flow has no such line, so the branch leads past its end and the
					// course is marked finished.
					if(getLineMParam(no)==null)	LearningControl.sst.setFinishedFlg();	// メインフローの指定行が無い
				}
				else	idx +=10;
				rt = rt.substring(0,idx)+na;
			}
			catch(Exception er){	// 数値化出来ない場合
				// The catch also handles targets such as "NULL" or a frame name; the course is
				// marked finished only when the current line has no command and no sub-flow is in
				// the history.
				if(getLineMParam(lineNo)==null){		// 現在値が終了処理の場合
				if(rt.lastIndexOf(",f")<0)	LearningControl.sst.setFinishedFlg();	// 初回からの参照
				}
			}
		}
		this.lineNo=linebak;
		this.BranchLine=brl;
		return rt;
	}


	/*
	 * @P getNullOrNumberFrame
 		分岐のなかの飛び先を処理する
 	*/
	public String getNullOrNumberFrame(String na){
		String rt;
		// A return frame is used once; clearing it first keeps a later getNextFrame from resolving
		// it again.
		this.branchFrame=null;

		if(na.equals("End")){
			// 9999999 is asked for so the scan runs to the End line and does the flow's end
			// processing; getStartDispPath returns null instead of "notfound." for this number.
			rt = getStartDispPath(9999999,0);	// 終了処理要求
		}
		else if(na.startsWith("Ret")){		// "Ret:999"
			String tk[]=Tool.divideToken(na,":");
			int gspc=9999999;
			if(tk.length==2){try{	gspc = Integer.valueOf(tk[1]);}catch(Exception ex){	}}
			if(gspc!=9999999){	// 行指定が無ければ終了処理
				// getLocalFlowNo counts the nested flows, so getDesignationRootFrame closes the
				// deepest one and shows line n of its parent, or of the main flow when there is no
				// sub-flow. A "Ret" without a number ends this flow instead.
				int sub = LearningControl.mainFlw.getLocalFlowNo(0);
				rt = LearningControl.mainFlw.getDesignationRootFrame(gspc,sub,0);
			}
			else
				{
				rt = getStartDispPath(gspc,0);
				}
		}
		else if(na.startsWith("G")){		// "Gf00020"
			String tk[]=Tool.divideToken(na,":");
			int gspc=1;
			if(tk.length==2){try{	gspc = Integer.valueOf(tk[1]);}catch(Exception ex){	}}
			rt = jumpFlow("f"+tk[0].substring(1)+".flw",gspc);
		}
		else if(na.equals("Fin"))		rt = "finished.";
		else if(na.startsWith("C"))
		{	// 文字数とコロンの位置で判別する
			int idx = na.indexOf(":");
			// A course code is exactly eight characters, optionally followed by ":" and a line
			// number to resume at.
			if( (na.length()==8 && idx==-1) || (na.length()>8 && idx==8))	//　該当する文字数かどうかをみる
			{
				rt = jumpCourse(na.substring(0,8));	// 別教材へのジャンプ
				if (rt.equals("NULL"))				rt = getStartDispPath(lineNo+1,0);
				else
				{
					if(idx == 8)
					{	
						// The resume line is set before the history is taken, so reopeningInfo
						// points at that line of this flow.
						lineNo=Integer.parseInt(na.substring(9));
						BranchLine=0;
						LearningControl.reopeningInfo=LearningControl.mainFlw.getFrameHistory("");
						System.out.println("現在値："+LearningControl.reopeningInfo+":"+rt);
					}
				}
			}
			else	rt = getStartDispPath(lineNo+1,0);
		}
		else if (!na.equals("NULL")){	// べたな行指定
			int jpno = Integer.valueOf(na);
			try{
				reOpen();
				rt = getStartDispPath(jpno,0);
				// When the line is not found, the file is fetched fresh once and searched again; a
				// second miss, or a failed open, gives "busy.".
				if(rt!=null && rt.equals("notfound.")){
					ErrNo=openFlwObj(false);
					if(ErrNo<0)	rt = "busy.";
					else{
						rt = getStartDispPath(jpno,0);
						if(rt!=null && rt.equals("notfound."))	rt = "busy.";
					}
				}
			}
			catch(Exception er){	// 再オープンエラー
				rt = "busy.";
			}
		}
		else	// NULL
			{
			rt = getStartDispPath(lineNo+1,0);
			if(rt!=null && rt.equals("notfound.")){
				ErrNo=openFlwObj(false);
				if(ErrNo<0)	rt = "busy.";
				else{
					rt = getStartDispPath(lineNo+1,0);
					if(rt!=null && rt.equals("notfound.")) rt = "busy.";
				}
			}
		}

		// Every "busy." result is logged once through errExitlog together with the target that
		// failed.
		if(rt!=null && rt.equals("busy.")){
			LearningControl.userVm += ":NullOrNumber"+na;
			errExitlog();
		}
		return rt;
	}



	/*
	 * @P setBranch
	 *  分岐文を処理し、新規サブフロー或は現在フロー内に於けるジャンプ処理を行って
	 *  表示するフレーム名を返す
	 */
	public String setBranch(String buf,int bln) throws IOException{
		branch = new BranchDecisionTreatment(this,buf);

		// A Branch line that makes no decision returns null, and getStartDispPath then moves on
		// with getNextFrame.
		if(branch.getBranchDecision()==0)	return null;
		else if(bln>1)
		{
			// With bln 2 or more, the caller wants one of the branch's preset scenes, so the
			// selection and free-write steps are skipped.
			return branch.indicationScene[bln-2];
		}
		if(branch.freePrg!=null)	exInOutjob(branch.freePrg);	// フリーライト処理実行

		String path = branch.setMatchingSelectFrame();
		Route = branch.Route;

		// A target without a comma is either a frame name starting with "d", returned as is, or a
		// flow command resolved by getNullOrNumberFrame.
		if(path.indexOf(",")<0){
			if(!path.startsWith("d"))	path=getNullOrNumberFrame(path);	// 抽出したフレームを通常表示するフレーム名に変換
			return path;
		}
		
		String pathSrc[]=Tool.divideToken(path,",");	// ターゲットフレームをパース
		String pathSet=pathSrc[0].toLowerCase();	// ターゲットフレームを設定
		// An "f" target starts a sub-flow; the second field, when present, is the frame to return
		// to when that sub-flow ends.
		if(pathSet.startsWith("f")){
			if(pathSrc.length>1)	this.branchFrame = pathSrc[1];			// リターン用のフレーム名称
			subFlw=new FlowControl(coursePath,pathSet+".flw",sst);
			if(subFlw.ErrNo<0){
				subFlw=null;
				return("busy.");
			}
			subFlw.getStartDispPath(0,0);
			path = subFlw.getStartDispPath(1,0);
			// The sub-flow ended before showing anything, so control goes back to this flow's
			// return target.
			if(path==null){		// 元ファイルへ戻す
				subFlw=null;
				path=getNullOrNumberFrame(this.branchFrame);
			}
			else if(path.equals("notfound.")){
				subFlw.ErrNo=subFlw.openFlwObj(false);
				if(subFlw.ErrNo<0)	path = "busy.";
				else{
					path = subFlw.getStartDispPath(1,0);
					if(path!=null && path.equals("notfound.")) path="busy.";
				}
			}
		}
		else if(pathSet.startsWith("c")){
			// After a successful course jump, the history of where to resume is worked out from
			// the second field.
			path = jumpCourse(pathSet.toUpperCase());
			if (path.equals("NULL")){		// ＮＵＬＬの場合は次の指定へ
				path = getNullOrNumberFrame(pathSrc[1]);	return path;
			}
			// 履歴の取り込み処理
			LearningControl.reopeningInfo=getNullOrNumberHistory(pathSrc[1]);
			System.out.println("現在値："+LearningControl.reopeningInfo+":"+path);
			return path;
		}
		else if(!pathSet.startsWith("d")){
			path = getNullOrNumberFrame(pathSrc[1]);			// 抽出したフレームを通常表示するフレーム名に変換
			if(pathSrc.length>2)	dspComment=pathSrc[2];		// 画面トリガー
		}
		else if(pathSrc.length>1){	// 指定フレーム飛び
			path = pathSet;
			this.branchFrame = pathSrc[1];			// リターン用のフレーム名称
			if(pathSrc.length>2)	dspComment=pathSrc[2];		// 画面トリガー
		}

		System.out.println("flw.setBranch():"+path);

		return path;
	}


	/*
	 * @P exInOutjob
	 *　入口（及び出口）の処理を行う
	 */
	public void exInOutjob(String exjob){
		String A,R,M;
		int i2;
		// Parses a list such as "M(..),A(..),R(..)"; after each item i1 rests on its closing
		// bracket's end, and the loop's i1++ steps over the comma. Example: "A(1),R(2)" applies
		// A(1), then i1 goes 4 to 5, where R(2) is found.
		String snt = ProblemUtilFreeWriter.csvRemoveSpace(exjob);	// スペースをなくす

		for(int i1=0;snt.length()>i1;i1++)
		{
			if(snt.startsWith("M(",i1)){
				i2 = snt.indexOf(")",i1)+1;
				M = snt.substring(i1,i2);
				i1=i2;
				// A memory item takes the A or R item right after it only when setFreeWriteBMQ
				// accepts it. Whether it was accepted or not, one more A or R item is then
				// skipped.
				if(sst.setFreeWriteBMQ(M))	{// メモリ指定が有効ならば続くA/R指定を処理する
					if(snt.startsWith(",A(",i1))	{
						i1++;
						i2 = snt.indexOf(")",i1)+1;
						A = snt.substring(i1,i2);
						sst.setFreeWriteA(A);
						i1=i2;
						}
					else if(snt.startsWith(",R(",i1))	{
						i1++;
						i2 = snt.indexOf(")",i1)+1;
						R = snt.substring(i1,i2);
						sst.setFreeWriteR(R);
						i1=i2;
						}
				}
				if(snt.startsWith(",A(",i1))	{			// 残りのA/R指定は読み飛ばす
					i1++;
					i2 = snt.indexOf(")",i1)+1;
					i1=i2;
				}
				else if(snt.startsWith(",R(",i1))	{
					i1++;
					i2 = snt.indexOf(")",i1)+1;
					i1=i2;
				}
			}
			else if(snt.startsWith("A(",i1))	{
				i2 = snt.indexOf(")",i1)+1;
				A = snt.substring(i1,i2);
				sst.setFreeWriteA(A);
				i1=i2;
				}
			else if(snt.startsWith("R(",i1))	{
				i2 = snt.indexOf(")",i1)+1;
				R= snt.substring(i1,i2);
				sst.setFreeWriteR(R);
				i1=i2;
				}
		}
	}

	/*
	 * @P flwLineNoSearchString
	 *　　与えられた行数の行ＮＯストリングをつくる　8桁右寄せにTABを付ける
	 */
	public String flwLineNoSearchString(int line){
		String mh ="        ";	// ８文字の空白を用意
		int p=1;
		int n;
		for(n=p*(10);(((line/n)!=0));n *= 10,p++);
		mh = mh.substring(0,8-p)+line+"\t";
		return mh;
	}
	/*
	 * getStartDispPath
	 * 指定行を読んでフレーム名を返す
	 * @param line	行番号　０の場合は入口処理のみ行う
	 * @param bln	０：通常　１以上：分岐文の指定行を参照する
	 */
	public String getStartDispPath(int line,int bln){
		String rt=null;


		if(fh==null)	return rt;
		BranchLine=0;	// 現在履歴は生成させない

		if(this.order!=null && line==0 && bln==0){
			if(this.order.startjob!=null)	exInOutjob(this.order.startjob);
			this.lineNo = 1;
			return this.order.getNextFrame();
		}	
		else if(this.order!=null && line>0 && bln==0){
			System.out.println("getStartDispPath:order Call:"+line);
			if(title!=null && title_use){
				// The returned screen name is the first eight characters of the title path.
				// Example: flow "f0001234.flw" gives "t0001234".
				String em=title.substring(0,8);
				if(openingCall()!=null){
					try{reOpen();}catch(Exception e){}
					return em;
				}
			}
			if(line>1){
				// Asking for any line after the first marks the question just shown as finished
				// before the next one is drawn.
				this.order.setQuestionFinished(); // エンドフラグの実装
			}
			rt=this.order.getNextFrame();
			this.lineNo = line;
			// The order is used up: the end job runs, the main flow's random flags are reset, the
			// reader is closed, and the ending screen is returned when there is one.
			if(rt==null) {
				if(this.order.endjob!=null)	exInOutjob(this.order.endjob);
				System.out.println("ランダムフラグのリセット:"+flwname);
				LearningControl.mainFlw.sst.reSetRandomByte();	//ランダムフラグリセットの実装
				this.order.reSetQuestionFinished();
				this.order=null;
				lineNo=0;
				try{
					fh.close();
					fh=null;
				}
				catch(IOException e){
					System.out.println("IOException: "+e);
				}
				if(ending!=null){
					String em=ending.substring(0,8);
					if(endingCall()!=null)	return em;
				}
			}
			return rt;
		}
		String mh = flwLineNoSearchString(line);
		rt=null;
		try{
			for(;;){
				String buf = fh.readLine();
				try{
					if(buf==null)	return null;
					String[] com =Tool.divideToken(buf,"\t");
					// A "random" line turns the rest of the flow into a shuffled question set read
					// from the reader. An optional count limits how many are asked, accepted only
					// between 0 and the number available.
					if(com[0].equals("random") && line>0){
						lineNo=1;
						order = new UnintentionalOrderIndication(null,0);		// 順番管理以外は無視
						order.setQuestionScreen(fh);
						if(com.length>1 && com[1]!=null){
							try{
								int max = Integer.valueOf(com[1]);
								if(max<=order.unIndicationNum && max>=0)	order.examinationQuestionNum=max;
							}
							catch(Exception e){};
						}
						reOpen();
						// Resuming at line n > 1 counts n-1 questions as already asked.
						if(line>1){
							lineNo=line-1;
							order.examinationQuestionNum-=(line-1);
						}
						rt=order.getNextFrame();
						if(rt==null)		/* 問題が回りきって終端を迎えた */
						{
							if(order.endjob!=null)	exInOutjob(order.endjob);
							lineNo=0;
							System.out.println("ランダムフラグのリセット:"+flwname);
							LearningControl.mainFlw.sst.reSetRandomByte();	//ランダムフラグリセットの実装
							order.reSetQuestionFinished();
							order=null;
							fh.close();
							fh=null;
							if(ending!=null){
								String em=ending.substring(0,8);
								if(endingCall()!=null)	return em;
							}
							return null;
						}
						return rt;
					}
					if(com.length>1){
						// With bln at zero or below and line not zero, the pending opening screen
						// is shown at the first line with two or more columns, and the reader is
						// rewound for the real request.
						if(bln<=0 && (line!=0 || bln!=0) && title!=null && title_use){
							String em=title.substring(0,8);
							if(openingCall()!=null){reOpen(); return em;}
						}
						// Reaching End or EndD ends the scan in all cases: the reader is closed,
						// so later calls on this flow return null.
						if(com[1].equals("End")||com[1].equals("EndD"))
						{	// endはcloseする
							fh.close();
							fh=null;
							// The "damy" value tells a branch lookup that it ran off the end of
							// the flow.
							if(bln>0) return "damy";
							if(com.length > 2)	exInOutjob(com[2]);
							if(ending!=null){
								String em=ending.substring(0,8);
								if(endingCall()!=null)	return em;	
							}
							lineNo=0;
							fh=null;
							// If the End line itself does not carry the wanted number, the line
							// does not exist: "notfound.", or null when 9999999 asked for end
							// processing.
							if(!buf.startsWith(mh)){
								if(line!=9999999)	return ("notfound.");
								return null;
							}
							return null;
						}
					}
					if(buf.startsWith(mh)){
						if(line==0){
							if(com.length>2 && bln==0)	{
								System.out.println("入口処理:"+flwname+":"+bln+":"+com[2]);
								exInOutjob(com[2]);
							}
							reOpen();
							return null;	// 表示行０の場合は入口処理のみ
						}

						char[] head = new char[8];
						this.lineNo=line;

						// Column 9 starts the command, right after the eight-character number and
						// its tab.
						if(buf.startsWith("Branch",9)){
							if(bln>0)	return buf;
							try{rt=setBranch(buf,bln);}	// setBranch中でexInOutjob実行
							catch(Exception e){rt="busy.";}
							if(rt!=null && rt.equals("busy.")) return(rt);
							else if(rt!=null)		{
								// path,Dn,command
								String cc[]=Tool.divideToken(rt,",");
								if(cc.length>1){
									this.branchFrame = cc[1];
									if(cc.length>2)		dspComment=cc[2];		// 画面トリガー
									return(cc[0]);
								}
							}
							else	rt=getNextFrame();
							return(rt);

						}
						String[] bb =Tool.divideToken(buf," \t");
						// Only the first two characters of the command are copied into head.
						bb[1].getChars(0,2,head,0);

						if(head[0]=='f' || head[0]=='F'){	/* 新しいフローコントロールを作り出し
												* ＳＳＴ情報も渡して与える
												*/
							if(bln>0)	return(bb[1]);

							String fname = bb[1];
							// The sub-flow gets this flow's SST, runs its entry job and shows its
							// first line; a missed line gets one fresh re-fetch.
							subFlw=new FlowControl(coursePath,fname+".flw",sst);
							if(subFlw.ErrNo<0){
								subFlw=null;
								return("busy.");
							}
							subFlw.getStartDispPath(0,0);
							rt = subFlw.getStartDispPath(1,0);
							if(rt!=null && rt.equals("notfound.")){
								subFlw.ErrNo=subFlw.openFlwObj(false);
								if(subFlw.ErrNo<0)	rt = "busy.";
								else{
									rt = subFlw.getStartDispPath(1,0);
									if(rt!=null && rt.equals("notfound.")) rt="busy.";
								}
							}
							// An empty sub-flow is skipped: the search moves on to the next line
							// of this flow, which lies ahead of the reader, so no rewind is
							// needed.
							if(rt==null){
								subFlw=null;
								line++;
								this.lineNo=line;
								mh = flwLineNoSearchString(line);
								continue;
							}
							else if(rt.equals("busy.")) return(rt);
						}
						else if(head[0]=='c' || head[0]=='C'){	/* 別コースへのジャンプ */
							rt = jumpCourse(com[1].toUpperCase());
							if (rt.equals("NULL")){			// ＮＵＬＬの場合は次行指定
								line++;
								this.lineNo=line;
								mh = flwLineNoSearchString(line);
								continue;
							}
							// After a successful course jump, lineNo moves past this line so the
							// stored history resumes after it.
							BranchLine=0;
							line++;
							this.lineNo = line;
							LearningControl.reopeningInfo=LearningControl.mainFlw.getFrameHistory("");
							System.out.println("現在値："+LearningControl.reopeningInfo);
						}
						else if(bln==1 && head[0]!='B' && head[1]!='r' && head[2]!='a' && head[3]!='n' && head[4]!='c'
								&& head[5]!='h'){
							rt = bb[1];
							dspComment=com[2];
						}
						else if(bln>0){	// 分岐文の指定行を参照する
							String bf=null;
							// Reads the bln-th line after the matched one. A Decision header (bln
							// 1) means this line's own frame is used. Otherwise five or more
							// columns give the frame, trigger and return frame, and three or four
							// columns give the fourth column when the third is "NULL", or "NULL"
							// otherwise.
							for(int l=0;l<bln;l++)	bf=fh.readLine();
							if(bf==null)	return null;
							String[] k=Tool.divideToken(bf,"\t ");
							if(bln==1 && k[0].equals("Decision")){
								rt=bb[1];
								if(bb.length>2)	dspComment=bb[2];
							}
							else if(k.length>4){
								rt=k[2];
								dspComment=k[3];
								branchFrame=k[4];
							}
							else if(k[2].equals("NULL"))	rt=k[3];
							else	rt="NULL";
						}
						else	{
							if( (com.length > 2))	dspComment=com[2];		// 画面トリガー
							rt = bb[1];
							// A normal frame is "d" plus seven characters, or nine characters
							// ending in "T", which is returned before the length check. Anything
							// else gives "busy.".
							if(rt.startsWith("d") && rt.length()==9 && rt.endsWith("T"))	return rt;
							if(rt==null || !rt.startsWith("d") || rt.length()!=8)	rt = "busy.";
						}
						return rt;
					}
				}
				catch(NullPointerException e) {
					// A malformed line that threw NullPointerException closes the flow and gives
					// "notfound.", so callers re-fetch the file once.
					fh.close();
					fh=null;
					System.out.println("flw:getStartDispPath-NullPointerException: "+e);
					e.printStackTrace();
					return("notfound.");
				}
			}
		}
		catch(IOException e){
			fh=null;
			LearningControl.userVm += ":IOException";
			e.printStackTrace();
			return("busy.");
			}
		catch(Exception e){
			return(null);
		}
	}


	/*
	 * ＤｅｃｉｓｉｏｎパラメータをＭＤからパースする
	 *	Decision文でなければ null を、該当文が一つも無ければ要素１の配列を返す
	 */
	public String[] getDecisionParam(String divergenceCondition,int cnt) throws IOException{
		// Decisions are always read from the deepest flow, whose reader sits just past its Branch
		// line.
		if(subFlw!=null){
			return subFlw.getDecisionParam(divergenceCondition,cnt);
		}
		String buf = fh.readLine();

		String bk[]=Tool.divideToken(buf,"\t ");	// 品詞とカテゴリーをとる
		// Anything other than a Decision header leaves the reader rewound and returns null.
		if(!(bk[0].startsWith("Decision") )){
			reOpen();
			return(null);
		}
		int max=0;
		int ml=0;
		try{max = Integer.valueOf(bk[1]);}		// 行数を取得
		catch(Exception epx){	return new String[1];}
		String[] cc =null;		// 最初の合格文
		String oth[]=null;		// Ｏｔｈｅｒ文
		// R lines count only on a retry (cnt not 0) and win at once. Otherwise the first matching
		// line is used, and Other or Z only when no line matches. BranchLine holds the chosen line
		// 1-based and Route 0-based.
		for(int i=0;  max>i   ;i++){
			String buf1 = fh.readLine();
			// The file ended inside the Decision block, so it is treated as no match.
			if(buf1==null)	return new String[1];
			String[] k =Tool.divideToken(buf1,"\t");
			if(k[0].equalsIgnoreCase("Other") || k[0].equalsIgnoreCase("Z")){
				if(cc==null){
					oth=k;
					ml=i;
				}
			}
			else{
				String sub = new String();
				if(k[0].startsWith("R")){
					// An "R" category on a first attempt is skipped; a bare "R" means category
					// "C".
					if(cnt==0)	continue;		// 再出題でなければＲ指定は無視する
					if(k[0].length()>1)	sub = k[0].substring(1);
					else			sub = "C";
				}
				else		sub = k[0];
				if(sst.categoryMatch(sub,divergenceCondition)){
					if(k[0].startsWith("R") && cnt!=0){// 再出題指示
						this.BranchLine=i+1;
						return(divergenceConfirmation(k));
					}
					if(cc==null){	//最初の合格文を対応させる
						cc=k;
						ml = i;
					}
				}
			}
		}
		if(cc!=null){
			this.BranchLine=ml+1;
			Route = ml;
			return(divergenceConfirmation(cc));
		}
		else if(oth!=null){
			this.BranchLine=ml+1;
			Route = ml;
			return(divergenceConfirmation(oth));
		}
		else		return(new String[1]);
	}

	/*
	 * 分岐指定の最終分岐先をcheckする
	 */
	public String[] divergenceConfirmation(String[] k){
		int no=2;
		// Column 2 is the target. An "f" target starts a sub-flow and is replaced by its first
		// frame.
		String kj = k[no].toLowerCase();
		if(kj.startsWith("f")){
			subFlw=new FlowControl(coursePath,kj+".flw",sst);
			if(subFlw.ErrNo<0){
				subFlw=null;
				k[no] ="busy.";
				return(k);
			}
			subFlw.getStartDispPath(0,0);
			String rc = subFlw.getStartDispPath(1,0);
			if(rc!=null && rc.equals("notfound.")){
				subFlw.ErrNo=subFlw.openFlwObj(false);
				if(subFlw.ErrNo<0)	rc = "busy.";
				else{
					rc = subFlw.getStartDispPath(1,0);
					if(rc!=null && rc.equals("notfound.")) rc="busy.";
				}
			}
			// The sub-flow showed nothing, so column 4 is used as the fallback, lowercased unless
			// it begins with "NULL", or "NULL" when there is no column 4.
			if(rc==null){
 				subFlw=null;
				if(k.length >4){
					if(!k[4].startsWith("NULL"))	rc=k[4].toLowerCase();
					else				rc = k[4];
				}
				else		rc= "NULL";
			}
			k[no]=rc;
		}
		else if(kj.startsWith("d") || k[no].startsWith("NULL"))	return k;	// 指定画面飛び・及びＮＵＬＬ設定はそのまま返す
		else{
			try{
				// A numeric target will be searched from the top, so the reader is rewound here.
				reOpen();
			}
			catch(Exception e){
				System.out.println("前の行の画面パスを返す");
			}
		}
		return k;
	}

	/*
	 * 前の行のフレームを返す
	 */
	public String getBackFrame(){
		try{
			reOpen();
		}
		catch(Exception e){
			return("notfound.");
		}
		return getStartDispPath(lineNo-1,0);
	}

	/*
	 * フレームアドバンストと状態保持を行う
	 */
	public String getNextFrame(){
		String rt=null;
		if((subFlw!=null)){
			// When the child ends, with null or "finished.", its SST is copied back before the
			// reference is dropped. "finished." is kept and passed up, so each parent drops its
			// child in turn.
			rt = subFlw.getNextFrame();
			if(rt==null){
				if(subFlw!=null)	sst.allCopy(subFlw.sst);
				subFlw = null;
			}
			else if(rt.equals("finished.")){
				if(subFlw!=null)	sst.allCopy(subFlw.sst);
				subFlw = null;
			}
		}
		if(rt==null){
				if(branchFrame!=null)		rt = getNullOrNumberFrame(branchFrame);
				else{
	 
					rt = getStartDispPath(lineNo+1,0);
					// When the line is not found, the file is fetched fresh once and searched
					// again; a second miss gives "busy.".
					if(rt!=null && rt.equals("notfound.")){
	 					ErrNo=openFlwObj(false);
	 					if(ErrNo<0)	rt = "busy.";
	 					else{
	 						rt = getStartDispPath(lineNo+1,0);
	 						if(rt!=null &&  rt.equals("notfound.")) rt="busy.";
	 					}
	 				}
	 			}
		}
		// Only the main flow turns "finished." into end processing, run by scanning for 9999999.
		if(rt!=null &&  this==LearningControl.mainFlw && rt.equals("finished.")){
			rt= getStartDispPath(9999999,0);	// 終了処理
		}
		return(rt);
	}


	/*
	 * 指定行のフレームを返す（サブフローがある場合はサブフローの指定行）
	 */
	public String getDesignationFrame(int i){
		String rt=null;
		if(subFlw!=null){
			// Line i is looked for from the child's current reader position; no rewind is done
			// first.
			rt = subFlw.getDesignationFrame(i);
			if(rt!=null && rt.equals("notfound.")){
 				subFlw.ErrNo=subFlw.openFlwObj(false);
 				if(subFlw.ErrNo<0)	rt = "busy.";
 				else{
 					rt = subFlw.getStartDispPath(i,0);
 					if(rt!=null && rt.equals("notfound.")) rt="busy.";
 				}
 			}
			// The child has ended: its SST comes back, and this flow resumes at its return frame
			// or its next line.
			if(rt==null){
				sst.allCopy(subFlw.sst);
				subFlw= null;
				if(branchFrame!=null)		rt=getNullOrNumberFrame(branchFrame);
				else{
					rt=getStartDispPath(lineNo+1,0);
					if(rt!=null && rt.equals("notfound.")){
	 					ErrNo=openFlwObj(false);
	 					if(ErrNo<0)	rt = "busy.";
	 					else{
	 						rt = getStartDispPath(lineNo+1,0);
	 						if(rt!=null && rt.equals("notfound.")) rt="busy.";
	 					}
	 				}
	 			 }
			}
		}
		else{
			rt=getStartDispPath(i,0);
			if(rt!=null && rt.equals("notfound.")){
 				ErrNo=openFlwObj(false);
 				if(ErrNo<0)	rt = "busy.";
 				else{
 					rt = getStartDispPath(i,0);
 					if(rt!=null &&  rt.equals("notfound.")) rt="busy.";
 				}
 			}
		}
		return(rt);
	}

	/*
	 * 指定した段数のフローまで降りて、そのフローの指定行のフレームを返す
	 */
	public String getDesignationRootFrame(int i,int sub,int depth){
		String rt;
		if(subFlw!=null){
			depth++;
			// When depth equals sub, this flow's child is the deepest one. It is closed, its SST
			// kept, and this flow rewound to show line i. With sub at 0, the main flow shows line
			// i itself.
			if(depth==sub){		//今回のフローがそのフローであった場合
				sst.allCopy(subFlw.sst);
				if(subFlw.fh!=null){
					try{subFlw.fh.close();subFlw.fh=null;subFlw=null;}
					catch(Exception e){e.printStackTrace();}
				}



				try{reOpen();}
				catch(Exception e){ e.printStackTrace();
					return("notfound."); }
				rt=getStartDispPath(i,0);
			}
			else	rt = subFlw.getDesignationRootFrame(i,sub,depth);
		}
		else{
			try{reOpen();}
			catch(Exception e){
				return("notfound."); }
			rt=getStartDispPath(i,0);
		}
		return(rt);
	}

	/*
	 * サブフローの段数を返す
	 */
	public int getLocalFlowNo(int depth){
		// Counts the flows nested below this one; a main flow with one child gives 1.
		if(subFlw!=null){
			depth++;
			return subFlw.getLocalFlowNo(depth);
		}
		return depth;
	}
	/*
	 * サブフローを解除する
	 */
	public void resetLocalFlow(){
		// Unlinks every nested flow from the bottom up, without running ending screens or copying
		// SST back.
		if(subFlw!=null){
			subFlw.resetLocalFlow();subFlw=null;
		}
	}


	/*
	 * 最下段のカレントフローを返す
	 */
	public FlowControl getLocalFlow(){
		if(subFlw!=null)	return subFlw.getLocalFlow();
		return this;
	}

	/*
	 * 最下段のフローのＳＳＴ情報を返す
	 */
	public SstVariable getLocalSST(){
		if(subFlw!=null)	return subFlw.getLocalSST();
		return this.sst;
	}


	/*
	 * GetStartFramePath
	 * MAIN指定のフローを読み込み、そのフローの最初に表示されるフレーム名称を得る
	 * @param name 読み込むファイルのパス
	 * @return 該当フレーム名称
	 */
	public String getStartFramePath(String name){
		try{
			URL mainUrl = new URL(name);
			URLConnection uc = mainUrl.openConnection();
			BufferedReader rd= new BufferedReader(new InputStreamReader(uc.getInputStream()),2048);
			for(;;){
				String buf = rd.readLine();
				try{
					String[] k =Tool.divideToken(buf, "\t =");
					// The course file names its main flow on a "MAIN" line; that flow is opened
					// from the directory of name.
					if((k[0].equalsIgnoreCase("MAIN")) ){
						rd.close();
						int i=name.lastIndexOf("/");
						String p=name.substring(0,i+1);	// コースパスは / で終わる
						return(flowFound(p,k[1],1));
					}
				}
				catch (NullPointerException ph){rd.close();
						System.out.println("NullPointerException: "+ph);}
			}
		}
		catch(Exception e){
			System.out.println("getStartFramePath()Exception: "+e);
			return null;
		}
	}
	public String flowFound(String path,String flow,int line){	return flowFound(path, flow, line,0);	}
	public String flowFound(String path,String flow,int line,int bln){
			// The main flow is created as this instance's child, so later navigation through this
			// object goes through it.
			subFlw=new FlowControl(path,flow,sst);
			if(subFlw.ErrNo<0){
				subFlw=null;
				return("busy.");
			}
			// When entering at a later line with bln set, the opening screen is suppressed.
			if(line>1 && bln!=0)		subFlw.title = null;	// 開始画面は出さない
			// A missed line gets one fresh re-fetch, and a second miss gives "busy.".
			flow = subFlw.getStartDispPath(line,bln);
			if(flow==null)	return null;
			else if(flow.equals("notfound.")){
 				subFlw.ErrNo=subFlw.openFlwObj(false);
 				if(subFlw.ErrNo<0)	flow = "busy.";
 				else{
 					flow = subFlw.getStartDispPath(line,bln);
 					if(flow!=null && flow.equals("notfound.")) flow="busy.";
 				}
 			}
			return flow;

	}



	/*
	 * 開始画面のパスを返す（一度だけ）
	 */
	public String openingCall(){
		String name = null;
		if(title!=null){
			name = coursePath + title;
			// Cleared at once, so the opening screen is returned at most once per loaded title.
			title = null;	// flush;
			if(name!=null){
				dspComment="開始画面";	// 画面トリガー
				return name;
			}
		}
		return null;
	}
	/*
	 * 終了画面のパスを返す（一度だけ）
	 */
	public String endingCall(){
		String name = null;
		if(ending!=null){
			name = coursePath + ending;
			// Cleared even when title screens are turned off, so the ending screen is never
			// offered twice.
			ending = null;	// flush;
			if(!LearningControl.titlePresentationFlg)	return null;
			dspComment="終了画面";	// 画面トリガー
			// Counts the ending screen as a line, so history built after it points past the last
			// line.
			lineNo++;
			return name;
		}
		return null;
	}
	/*
	 * フローのコメント、開始画面、終了画面の情報を読み込む
	 * 異常の場合は負の値を返す
	 */
	public int flwTitleChk(){
		int readmode=0;
		if(fh!=null && flwname!=null){
			try{
					// Reads from the reader's current position to the End or EndD line, which
					// leaves the reader there; callers must rewind.
					title=null;	ending=null;
					for(;;){
						String buf = fh.readLine();
						try{ 
							String[] com =Tool.divideToken(buf,"\t");
							// Each comment line starting with ";" overwrites flwcomment until a
							// StartD line is seen.
							if(com[0].startsWith(";") && readmode<1)	flwcomment = com[0].substring(1);
							if(com.length>1){
								if(com[1].equals("StartD")){
									int i=flwname.lastIndexOf(".flw");
									// Screen paths come from the flow name without its first
									// character or ".flw". Example: "f0001234.flw" gives
									// "t0001234/text.html", and EndD gives "e0001234/text.html".
									title = "t"+flwname.substring(1,i)+"/text.html";
									readmode = 1;
								}
								if(com[1].equals("EndD")){
									int i=flwname.lastIndexOf(".flw");
									ending = "e"+flwname.substring(1,i)+"/text.html";
									return 0;
								}
								if(com[1].equals("End")){
									return 0;
								}
							}
						}
						catch (NullPointerException e3){return -2;}
					}
			} 
			catch (InterruptedIOException e1){return -3;}
			catch (IOException e2){return -4;}
			catch(Exception e7){return(-5);}
		}
		return(-1);
	}


	/*
	 * フローのEnd文まで読み込み、見つかった時点でフローを開き直す
	 * 異常の場合は負の値を返す
	 */
	public int flwEndChk(){
		if(fh!=null && flwname!=null){
			try{
					for(;;){
						String buf = fh.readLine();
						try{ 
							String[] com =Tool.divideToken(buf,"\t");
							if(com.length>1){
								if(com[1].equals("EndD") || com[1].equals("End")){
									fh.close();
									// Opens a new connection after the End line is found;
									// markSupported and flwSize are left as they were.
									URLConnection uc = url.openConnection();
									fh = new BufferedReader(new InputStreamReader(uc.getInputStream()),2048);
									return(0);
								}
							}
						}
						catch (NullPointerException e3){return -2;}
					}
			} 
			catch (InterruptedIOException e1){return -3;}
			catch (IOException e2){return -4;}
			catch(Exception e7){return(-5);}
		}
		return(-1);
	}

	/*
	 * ＥＲＲＯＲＬＯＧ出力処理
	 */
	public void errExitlog(){
		// Only one error report is sent until sending fails, which sets the flag back to 0 so a
		// later error may try again.
		if(LearningControl.errMsgFlg>0)	return;
		LearningControl.errMsgFlg=1;
		try{
			// The report is carried in the URL under coursePath: user id, the collected error
			// codes, flow name, line, content size and mark state.
			URL logUrl = new URL(coursePath+"Err_LogoutV3:("+LearningControl.userId+")"+LearningControl.userVm+":"+flwname+"+"+lineNo+":Sz="+flwSize+":mark="+markSupported);
			BufferedReader rd=null;
			URLConnection uc = logUrl.openConnection();
			rd= new BufferedReader(new InputStreamReader(uc.getInputStream()));
			// Reading one character makes the request go out; the reply itself is not used.
			rd.read();
			rd.close();
		}
		catch(Exception e){
			LearningControl.errMsgFlg=0;
		}
	}


	/*
	 * 指定行のパラメータを返す
	 * 該当行が無い場合はnullを返す
	 * 終了時には元の行まで読み込み位置を戻す
	 */
	public String getLineParam(int line){
		if(fh==null)				return null;
		// The reader is always left just past the original line through getLineMParam(linebk),
		// whichever way the search ends.
		int linebk=lineNo;
		try{
			reOpen();
			int startTarget=0;
			for(;;){
				String buf = fh.readLine();
				String mh = flwLineNoSearchString(line);
				// A random-order flow has no fixed line numbers, so no line is looked up in it.
				if(buf.startsWith("random")){
					getLineMParam(linebk);
					return null;
				}
				// Each "backPermit" line lets the search pass later Start or StartD lines; without
				// one, meeting a start line ends the search with null.
				if(buf.startsWith("backPermit")) startTarget++;
				try{ 
				String[] com =Tool.divideToken(buf, "\t ");
				if(com.length>1){
					if((com[1].equals("StartD")||com[1].equals("Start")) && startTarget==0){
						getLineMParam(linebk);
						return null;
					}
					if(buf.startsWith(mh)){
						getLineMParam(linebk);return (com[1].toLowerCase());
					}
					if(com[1].equals("EndD")||com[1].equals("End")){
						getLineMParam(linebk);
						return null;
					}
				}
				}
				catch (NullPointerException e3){
					System.out.println("flw:getLineParam:Endがない："+flwname);
					getLineMParam(linebk);
					return null;	
					}
			}
		}
		catch(Exception e7){getLineMParam(linebk);return(null);}
	}


	/*
	 * 指定行のパラメータを返す
	 * 該当行が無い場合はnullを返す
	 */
	public String getLineMParam(int line){
		if(fh==null)				return null;
		try{
			reOpen();
			for(;;){
				String buf = fh.readLine();
				String mh = flwLineNoSearchString(line);
				try{ 
				String[] com =Tool.divideToken(buf, "\t ");
				// Start and StartD lines are passed over, so they never match or end the search.
				// The reader is left just past the line found.
				if(com.length>1 && !com[1].equals("StartD") && !com[1].equals("Start")){
					if(buf.startsWith(mh))	return (com[1].toLowerCase());
					if(com[1].equals("EndD")||com[1].equals("End")){
						return null;
					}
				}
				}
				catch (NullPointerException e3){
					System.out.println("flw:getLineParam:Endがない："+flwname);
					return null;	
					}
			}
		}
		catch(Exception e7){return(null);}
}




}
