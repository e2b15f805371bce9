/*
 * Runs a courseware session from applet pages. It finds the course path and current frame from the
 * page URL, builds a FlowControl from the course's flow files to pick the next frame, and loads
 * each frame's frame.scn into FrameData. It then judges the learner's answers and sends learning
 * records over either a StandaloneConnection (net) or a ServletConnection (srvcon). Most session
 * state (course and frame paths, flow, frame data, SST, connections, flags) is kept in static
 * fields, so every instance of the class loaded by the same class loader shares it. The usual
 * order of calls is: init or chkID to set up the flow, chkTitleFrame to pick the first page,
 * readFrameScn to load a frame, setNumberOfQuestions and judgment for answers, getNextFrame or
 * getBackFrame to move on, and endCai or endCourse to close the session and reset the state
 * through glovalhensuclear. studyReady gates setNumberOfQuestions, and the other steps set it
 * again once a page may take input.
 */
package jp.gr.study.webtime;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
  *
  * 学習の進行を制御するアプレット
  * フローに従ったフレームの遷移、正誤判定、学習記録の送信を行う
  *
  */
  public class LearningControl extends Applet {
	public String getProperty(String key){
		return System.getProperty(key);
	}
	/**
	  *
	  * ｱﾌﾟﾚｯﾄ初期変数をクリアします。
	  *
	  */
	public void 	glovalhensuclear(){
		// Resets the shared session state to its defaults and restarts the study timer.
		// reopeningInfo, standaloneSST, titlef and reloadflg are not touched here, so endCai and
		// endCourse can still return reopeningInfo and getStandaloneSST can still return the final
		// SST after this call.
		msgv					= false;
		msg				= null;
		isStandalone	= false;
		frdata			= null;
		startTime		= System.currentTimeMillis();
		passWord			= new String();
		coursePath		= new String();
		framePath		= new String();
		dname				= new String();
		shikouKaisu		= 0;
		mainFlw			= null;
		sst				= null;
		net				= null;
		reStartFile		= new String();
		msgVf				= false;
		timeOverf		= false;
		timeControlFlg	= true;
		titlePresentationFlg	= true;
		endRestartFlg	= false;
		unInputFlg		= false;
		label			= new Label();
		CourseName		= new String();
		CourseVer		= new String();
		CourseRenewDay	= new String();
		studyReady		= false;
		srvcon			= null;
	} 
	/**
	  *
	  * リロード判定用の時刻をセットします
	  *	すべて0のときはクリアします
	  *
	  * @param	時、分、秒
	  *
	  */
	public void 	reloadflg(int hour,int min,int sec){
		// The time is stored without zero padding, so reloadflg(9, 5, 30) stores "9:5:30".
		if(hour == 0 && min == 0 && sec == 0){
			reloadflg = new String();
		} else{
			reloadflg = hour+":"+min+":"+sec;
		}
	} 
	/**
	  *
	  * リロード判定用の時刻を参照します
	  *	時刻がセットされていないとき、"no."を返します
	  *
	  * ＠param	"sec","min","hour"を設定
	  * ＠return	該当する値
	  *
	  */
	public String 	getreloadflg(String str){
		String[] rt_work;
		// With "9:5:30" the tokens are ["9","5","30"]; "sec" gives "30", "min" gives "5", and any
		// other key, "hour" included, gives "9".
		rt_work=Tool.divideToken(reloadflg,":");if(rt_work == null){ return "no."; }
		if(rt_work.length != 3){ return "no."; }
		if(str.equalsIgnoreCase("sec")){
			return rt_work[2];
		} else if(str.equalsIgnoreCase("min")){
			return rt_work[1];
		} else {
			return rt_work[0];
		}
	} 
	/**
	  * 
	  * 引数にたいしてKey名に該当するものをに一致する引数を帰します。
	  *
	  * @param	key名
	  * @param	該当がないときの値
	  * @return	key名に一致する名前
	  */
	public String getParameter(String key, String def) {
		// When run through main, parameters come from JVM system properties with def as fallback;
		// inside a browser the applet parameter is used and def replaces a missing one.
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}
	/**
	  * 
	  * リテラル文字列をURLに割り当て、接続したストリームを返す
	  *
	  * @param 	リテラル文字列のURL
	  * @return	アクセスのストリーム
	  */
	public BufferedInputStream 	openConnection(URL urls){
		// Returns null on any failure instead of throwing, which lets readFrameScn count and retry
		// attempts; the network stream is closed before returning and the result reads from memory
		// with a 4 KiB buffer.
		try {
			BufferedInputStream frFh = null;
			URLConnection urlc = urls.openConnection();
			// ネットワークから少しずつ届いても解析がずれないよう、ファイル全体を先に読んで閉じる
			try(InputStream in = urlc.getInputStream()) {
				frFh = new BufferedInputStream(new ByteArrayInputStream(in.readAllBytes()), 4 * 1024);
			}
			return frFh;
		} catch(Exception e) {
			System.out.println("openConnection()Exception: "+e);
			e.printStackTrace();
			return null;
		}
	}
	/**
	  *
	  * フレームのframe.scnを読み込み、フレームデータを設定する。
	  * 失敗したときは-1を返す。
	  * 試行回数を設定し、kr.msgがあれば指摘メッセージを読み込む。
	  * 
	  */
	public int 	readFrameScn(){
		// name is a field, so the last frame.scn URL also appears in getPassword's error message.
		name = coursePath+framePath+"/frame.scn";
		mainFlw.getLocalSST().setFrameCount(1);
		try{
			URL urls=new URL(name);
			BufferedInputStream frFh=null;
			// openConnection is tried at most six times (i = 0 to 5); on the seventh pass the
			// thrown IOException is caught below and the method returns -1 with frdata left as it
			// was.
			for(int i=0;frFh==null;i++){
				if(i>5){System.out.println("openConnection()Exception:Err "+name);throw new IOException("openConnection()Exception:Err "+name) ;}
				frFh = openConnection(urls);
				if(frFh == null) System.out.println("retry openConnection():"+(i+1));
			}
			frdata = new FrameData();
			// The frame data is parsed with the main flow's current line number.
			frdata.setFrameData(frFh, mainFlw.lineNo);
			frFh.close();
		} catch (Exception e) {
			System.out.println("readFrameScn()Exception: "+e);
			e.printStackTrace();
			return -1;
		}
		
		// For these frames, and only when a servlet connection exists, passWord is replaced by the
		// value callTeacher returns; getNextFrame(String) later compares the learner's input
		// against it.
		if(frdata.screenMode == 0x32 || frdata.attribute == 'Y'){
			if(srvcon != null){
				passWord = srvcon.callTeacher(passWord);
			}
		}

		// The history is taken when none is stored yet; the next check also refreshes it on every
		// frame that does not forbid going back, so a stored value is kept only on back-prohibited
		// frames.
		if(reopeningInfo == null || reopeningInfo != null && reopeningInfo.length() < 2){
			reopeningInfo = mainFlw.getFrameHistory(new String());
		}
		if(frdata.backProhibition == false){
			reopeningInfo = mainFlw.getFrameHistory(new String());
		}

		shikouKaisu = frdata.trialNo;
		// A frame with questions but zero trials still gets one try, e.g. questionNo 3 and trialNo
		// 0 give shikouKaisu 1.
		if(frdata.questionNo > 0 && shikouKaisu == 0) shikouKaisu = 1;
		mainFlw.getLocalSST().setRetryCount(shikouKaisu);
		// name always ends in ".scn" here, so messages are loaded exactly when the frame allows at
		// least one try.
		if(name.endsWith(".scn") && shikouKaisu > 0){
			// Messages are loaded for every frame that takes answers. A kr.msg that cannot be
			// opened leaves the frame with no messages.
			frmsg = new MessageControl(coursePath+framePath+"/kr.msg");
			if (frmsg.frKrm != null) frmsg.setFrameMessage();
			else frmsg.msg = new String[256];
		}
		// The page reports its message area through setMsgArea after loading; until then
		// setNumberOfQuestions treats the frame as having none.
		msgv = false;

		mainFlw.getLocalSST().setV("SPD", 0);

		// Free-format settings longer than one character are applied on entry with true;
		// getNextFrame, getBackFrame and retryjob apply them with false when leaving the frame.
		if(frdata.freeFormat.length() > 1)
			mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat, true);
		return 0;
	}
	/**
	  * 
	  * 学習ができる状態かどうかを返す
	  *
	  * @param	-
	  * @return	boolean値
	  
	  */
	public boolean 	areYouReady() {
		return studyReady;
	}

	/**
	  *
	  * 表示中のページのURLからコースパスとフレームIDを取り出す
	  *
	  */
	public void standchk(){
		String st = this.getDocumentBase().toExternalForm();
		int idx = st.lastIndexOf("/text.html") - 8;
		if(idx <= 0){
			coursePath = st.substring(0, st.length() - 8);
			framePath = st.substring(st.length() - 8);
		}
		else{
			coursePath = st.substring(0, idx);
			framePath = st.substring(idx, idx+8);
		}
	}

	/**
	  *
	  * ｱﾌﾟﾚｯﾄの初期化
	  * コースパスが未設定のときは、ページのURLからコースパスを求め、
	  * 開始フレームの指定があればそこからフローを作成する。
	  * 設定済みのときは、表示中のフレームのframe.scnを読み込む。
	  *
	  */
	public void 	init() {
		// A "course" parameter of "start" wipes the whole session; with no such parameter and no
		// known course path, the path is taken from this page's URL.
		String startfg = getParameter("course");
		if(startfg != null){
			if(startfg.equals("start")) glovalhensuclear();
		} else {
			if(coursePath.length() < 1) standchk();
		}
		try {
			jbInit();
		}catch (Exception e) {
			e.printStackTrace();
		}
		boolean sv_use = false;
		// An empty coursePath marks a launcher page: the course path, restart page and flags are
		// set, the start frame is resolved, and the method returns without reading any frame.scn.
		if(coursePath.length() < 1){
			try {
				System.out.println("Webtime:Ver 2.0beta 040622");
				courseBase = this.getCodeBase();
				String st = this.getDocumentBase().toExternalForm();
				// The first launcher name found wins; the last fallback points 8 characters before
				// "/text.html", as in standchk.
				int idx = st.lastIndexOf("start.html");
				if(idx < 0) idx = st.lastIndexOf("begin.html");
				if(idx < 0) idx = st.lastIndexOf("mainf.html");
				if(idx < 0) idx = st.lastIndexOf("system.html");
				if(idx < 0) idx = st.lastIndexOf("/text.html") - 8;
				// When nothing matched, the whole URL is the course path and "start.html" is the
				// page reopened at course end when endRestartFlg is set.
				if(idx <= 0){
					coursePath = st;
					reStartFile = "start.html";
				}
				else {
					coursePath = st.substring(0, idx);
					reStartFile = st.substring(idx);
				}
				// Only a begin.html launcher reads the course password at start-up.
				if(st.lastIndexOf("begin.html") > 0){
					passWord = getPassword();
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
			frameParamSet();
		    net=null;
			framePath = getParameter("Start frame"); //開始フレームの指定
			if(framePath != null){
				// An 8-character value starting with "f" names a flow, e.g. "f0000001" opens
				// "f0000001.flw" as a fresh main flow; anything else is treated as a restart
				// string of flow and line tokens.
				if(framePath.length() == 8 && framePath.startsWith("f"))
					framePath = flowFound(framePath+".flw", 1, 0);
				else
					framePath = getBeginFramePath(framePath);
			}
			return;
		}

		String docUrl = this.getDocumentBase().toExternalForm();
			// Title pages, launcher pages and the course root have no frame.scn to load.
			if(docUrl.endsWith("/title/text.html")
			|| docUrl.endsWith("title/")
			|| docUrl.equals(coursePath)
			|| docUrl.endsWith("/mainf.html")
			|| docUrl.endsWith("/start.html")){
			return ;
		}
		String dirCode="";
		if(docUrl.endsWith("/")){
			// Both "…/t0000001/" and "…/t0000001/text.html" give dname "t0000001" and dirCode
			// "/t", the slash plus the first letter of the frame directory.
			dirCode = docUrl.substring(docUrl.length() - 10, docUrl.length() - 8);
			dname = docUrl.substring(docUrl.length() - 9, docUrl.length() - 1);
		} else {
			dirCode = docUrl.substring(docUrl.length() - 19, docUrl.length() - 17);
			dname = docUrl.substring(docUrl.length() - 18, docUrl.length() - 10);
		}
		// Frames in directories starting with t or e are shown without loading frame data.
		if(dirCode.equalsIgnoreCase("/t") || dirCode.equalsIgnoreCase("/e")){
			studyReady = true;
			return;
		}

		// Without a flow the page stays not ready, so setNumberOfQuestions returns 10.
		if(mainFlw == null) return;
		// The result is not checked: studyReady is set even when frame.scn could not be read.
		readFrameScn();

		studyReady = true;
		return ;
	}
	/**
	  *
	  * スタンドアローンのときのSST文字列を返す。
	  *
	  */
	public String getStandaloneSST() {
		return standaloneSST;
	}
	/**
	  *
	  * スタンドアローンのとき呼び出される。SST文字列を復号してSSTを作成する。
	  * #で始まるときは新規接続を行う。
	  *
	  */
	public void setStandaloneSST(String sstText) {
		// A leading "#" requests a new connection and is ignored entirely while one already
		// exists; without "#", only the SST is replaced from the decoded text.
		if(sstText != null){
			if(sstText.startsWith("#")){ //新規接続
	    		if(net != null) return ; //存在していれば何もしない
				standaloneSST = sstText.substring(1);
			}else{
				standaloneSST = sstText;	
			}
			SspEncipherment en = new SspEncipherment();
			sst = new SstVariable(en.decode(standaloneSST));
			if(sstText.startsWith("#")){ //新規接続
				// The new connection builds the flow, so frame.scn can be read only after this
				// call.
				sConnection(""); //新規接続
				readFrameScn();
				studyReady = true;
				return;
			}

		}
	}
	/**
	  *
	  * スタンドアローンのとき呼び出される。接続に成功したら、
	  * SSTから再開フレームを求め、なければコースの開始フレームを求める。
	  *
	  */
	public void sConnection(String sst_str) {
		// Opens the standalone link, takes the SST from the link when none was set yet, and
		// resolves the restart frame, or the course.cap start frame when there is no restart
		// point.
		try{
			net=new StandaloneConnection(sst_str);
			if(net.start()){
				if(sst == null) sst = net.sstReadId(); // SSTがなければ制御変数ファイルから読む
				String framePath1 = sst.getRestartString();
				if(framePath1 != null){ //立ち上げ再起動あり
					framePath = getBeginFramePath(framePath1);
					// A null result and "busy." both stop here, before the question order is
					// restored.
					if(framePath == null) framePath = "damy";
					if(framePath == "damy") return;
					if(framePath == "busy.") return;
					// The flow is reopened before the stored order is built over its file handle
					// and reopened again afterwards; the frame to show then comes from that order
					// instead of from getBeginFramePath.
					byte[] b=sst.getRandomByte();
					if(b != null){ //出題順序の状態を復元する
						FlowControl fl=mainFlw.getLocalFlow();
						fl.reOpen();
						fl.order=new UnintentionalOrderIndication(b ,sst.getRandomInt());
						fl.order.setQuestionScreen(fl.fh);
						fl.reOpen();
						framePath = fl.order.getNextFrame();
					}
					b=null;
				} else if(framePath1 == null){
					name = coursePath+"course.cap";
					framePath = getStartFramePath(name); // 引数はコースキャップファイルのURL
				}
				// The return value is discarded; the call only fills CourseName, CourseVer and
				// CourseRenewDay, and the password is taken from the SST instead.
				getPassword();
				passWord = sst.getPasswordString();
				sst.allCopy(mainFlw.getLocalSST());
				return;
			}
		}catch(IOException e){ System.out.println("通信できません:IOException:"+framePath+":"+e); }

		return;
	}

	/**
	 * Returns 0 when the session is set up, also when the restart frame resolves to nothing or
	 * "busy."; 1 when the servlet does not start or gives no SST; -1 on an IOException. chkID
	 * repeats the call up to five times until it gets 0.
	 */
	public int srvConnection(String service_key) {
		if(courseBase == null)
			courseBase = this.getCodeBase();
		try{
			srvcon = new ServletConnection(courseBase, service_key);
			if(srvcon.start()){
				System.out.println("startはtrue");
				sst = srvcon.sstRead();
				if(sst == null){
					System.out.println("sstRead失敗");
					return 1;
				}
				String framePath1 = sst.getRestartString(); // 立ち上げ再起動フレームIDを取得する
				if(framePath1 != null){ //立ち上げ再起動あり
					// The raw restart string is kept so endCai and endCourse can return it
					// unchanged if no other history replaces it.
					reopeningInfo = framePath1;
					framePath = getBeginFramePath(framePath1); // 引数は再起動フレームID
					flgtl = true;
					if(framePath == null) framePath = "damy";
					if(framePath == "damy") return 0;
					if(framePath == "busy.") return 0;
					byte[] b=sst.getRandomByte();
					if(b != null){ //出題順序の状態を復元する
						FlowControl fl=mainFlw.getLocalFlow();
						fl.reOpen();
						fl.order=new UnintentionalOrderIndication(b ,sst.getRandomInt());
						fl.order.setQuestionScreen(fl.fh);
						fl.reOpen();
						framePath = fl.order.getNextFrame();
					}
					b=null;
				}
				if(framePath1 == null){ // 再起動フレームIDがなければ（まだ学習していないコース）
					name = coursePath+"course.cap";
					framePath = getStartFramePath(name); // 引数はコースキャップファイルのURL
				}
				passWord = sst.getPasswordString();
				return 0;
			} else {
				return 1;
			}
		}catch(IOException e){ 
			System.out.println("通信できません:IOException:"+framePath+":"+e); 
			return -1;
		}
	}
	/**
	  *
	  * メッセージの表示時間(ミリ秒)を返します。
	  *
	  * @return 時間制御なしのときは0
	  *
	  */
	public int 	getMessageViewTimer(){
		// presentationTime is set in judgment from the frame's value in seconds times 1000.
		if(!timeControlFlg) return 0;
		return presentationTime;
	}
	/**
	  *
	  * 解答待ち時間(ミリ秒)を返します。
	  *
	  * @return 時間制御なし、またはフレームデータがないときは0
	  *
	  */
	public int 	getInputTimer() {
		if(!timeControlFlg) return 0;
		if(frdata == null) return 0;
		// Seconds are turned into milliseconds, e.g. 30 becomes 30000.
		return frdata.answerWaitingTime * 1000;
	}
	/**
	  * 
	  * 解答禁止時間(ミリ秒)を返します。
	  *
	  * @return	時間制御なし、またはフレームデータがないときは0
	  
	  */
	public int getAnswerProhibitionTime(){
		if(!timeControlFlg) return 0;
		if(frdata == null) return 0;
		return frdata.answerProhibitionTime * 1000;
	}
	/**
	  *
	  * 時間切れフラグをセットします
	  *
	  */
	public void 	setClearTryNo(){
		// Sets the same flag as setTimeOverFlg; judgment reads it once and clears it.
		timeOverf = true;
	}
	/**
	  * 
	  * 時間切れフラグをセットします。
	  *
	  * @return	-
	  
	  */
	public void 	setTimeOverFlg() {
		timeOverf = true;
	}
	/**
	  * 
	  * 出題順序の状態をSSTにコピーする
	  *
	  * @return	-
	  
	  */
	public void orderParamset() {
		// The question count and finished state of a randomized order are stored in the SST so a
		// restarted session can rebuild it through getRandomByte; every send path calls this just
		// before sending.
		if(mainFlw.getLocalFlow().order != null) {
			UnintentionalOrderIndication order=mainFlw.getLocalFlow().order;
			sst.setRandomByte(order.examinationQuestionNum, order.finished);
		}
	}
	/**
	  * 
	  * 途中終了するとき、SSTを送って通信を終了します。
	  *
	  * @return	再開用のフレーム履歴
	  
	  */
	public String endCai(){
		// Applies only while a t or e frame is displayed, and only when the flow has moved into a
		// sub-flow or the frame is not a t frame.
		if(dname.startsWith("t") || dname.startsWith("e")){
			if(mainFlw != null && (mainFlw != mainFlw.getLocalFlow() || dname.startsWith("t") == false)){
				String n = "dmy";
				// Advances the flow past frames starting with "e" to see whether any frame
				// remains; if one does, the history is saved for restarting, otherwise the SST is
				// marked finished.
				while(n != null){
					n = mainFlw.getNextFrame();
					if(n == null) break;
					if(n.startsWith("e")) continue;
					break;
				}
				sst = mainFlw.getLocalSST();
				if(n != null){
					reopeningInfo = mainFlw.getFrameHistory(new String());
				} else {
					sst.setFinishedFlg();
				}
			}
		}
		if(net != null){
			orderParamset();

    	// The SST text returned on closing is kept for getStandaloneSST, since glovalhensuclear
    	// below does not reset standaloneSST.
    	String se = net.end(sst);
			standaloneSST = se;
    	net = null;
		}
		else if(srvcon != null) {
			orderParamset();
			srvcon.end(sst);
			srvcon = null;
		}
		if(mainFlw != null) mainFlw.close();
		glovalhensuclear();
		return reopeningInfo;
	}

	/**
	 * Closes the connection without sending an SST, so no progress state is stored, then clears
	 * the session.
	 */
	public String endCourse() {
		if(net != null){ 
			net.end(null);
    		net = null;
		}
		else if(srvcon != null) {
			srvcon.end(null);
			srvcon = null;
		}

		if(mainFlw != null) mainFlw.close();
		glovalhensuclear();
		return reopeningInfo;
	}

	/**
	  * 
	  * initializer  設定をします。
	  *
	  * @throws Exception
	  
	  */
	private void jbInit() throws Exception {
	}
    /**
	  * 
	  * アプレットが開始されたときに呼び出されます。
	  * 
	  */
    public void start(){}

	/**
	  * 
	  * ＨＴＭＬよりタイトル画面パラメータを取得しフラグをセット
	  * する。
	  * 
	  */
	public void frameParamSet(){
		// Only the exact text "false" turns title display or time control off and only "true"
		// turns end restart on; any other value leaves the current flag unchanged.
		String value =getParameter("Title presentation");				//ﾀｲﾄﾙ表示上の処理
		if(value != null){
			if(value.equals("false")) titlePresentationFlg = false;
		}
// タイトル画面をスルーフラグのＯＮ・ＯＦＦのセットをする。
		value =getParameter("Time control");				//時間制御の処理
		if(value != null){
			if(value.equals("false")) timeControlFlg = false;
		}
		value =getParameter("End Restart");				//終了時ブログラムの再起動の処理
		if(value != null){
			if(value.equals("true")) endRestartFlg = true;
		}
	}

	/**
	 * アプレットが実行を停止したときに呼び出されます。
	 */

    public void stop(){	}

	/**
	 * アプレットが破壊されたときに呼び出されます。
	 */
	public void destroy(){ }

	/**
	  * 	
	  * アプレットに関する情報を表示します。
	  *
	  * @return String アプレット情報
	  *
	 */
	public String getAppletInfo(){
		return "Applet Information";
	}
	/**	
	  *
	  * アプレットのパラメータ情報を示します。
	  * @return String アプレット情報
	  */
	public String[][] getParameterInfo(){
		String[][] pinfo =
		{
			{"start",	"String", "開始フレーム"},
		};
		return pinfo;
	}

	/**	
	  *
	  * メインフローを作成し、開始するフレームを求める
	  *
	  * @param	対象フローファイル名
	  * @param	開始行
	  * @param	0のときは新規開始
	  * @return	フレーム名
	  */
	public String flowFound(String name, int line, int mode){
		// Replaces the main flow. When a previous main flow existed, its title and ending carry
		// over in mode 0 instead of calling openingCall. Returns "busy." when the flow cannot be
		// read, and the title frame id or the first display path otherwise.
		System.out.println("メインフロー作成"+name);
		String title=null;String ending=null;
		boolean flg=false;
		if(mainFlw != null){title=mainFlw.title;ending=mainFlw.ending;flg=true;mainFlw = null;}
		// The current session SST is handed to the new flow; before a connection it may still be
		// null.
		mainFlw = new FlowControl(coursePath, name, sst);//フローのインタンス作成
		if(!titlePresentationFlg) mainFlw.title = null; //タイトルのスルーフラグ

		if(mainFlw.ErrNo < 0){
			System.out.println("フローが読めなかった.Endが見つからない5："+name);
			mainFlw = null;
			return "busy.";
		}
		if(mode == 0){ //新規開始
			if(line == 1) mainFlw.getStartDispPath(0, 0);
			mainFlw.title_use = true;
			name = mainFlw.title;
			if(flg == false){
				name = mainFlw.openingCall(); // タイトルがあればそれを返す
			} else {
				mainFlw.title = title;
				mainFlw.ending = ending;
			}
			studyReady = true;		//setNumberOfQuestions()に対しtrueを返す
			if(name != null){
				nextFrame = name;
				// The 8-character frame ID is cut out before "/text.html", from the full title URL
				// ".../c1/t0000001/text.html" or the carried-over "t0000001/text.html" alike.
				return nextFrame.substring(nextFrame.length()-18,nextFrame.length()-10);
			}
		}
		name = mainFlw.getStartDispPath(line, mode);//フローのインスタンスからパス名を取得する
		if (name != null){
			// "notfound." makes the flow object reopen and the path is fetched once more; failing
			// either step gives "busy.".
			if(name.equals("notfound.")){
				mainFlw.ErrNo = mainFlw.openFlwObj(false);
				if(mainFlw.ErrNo < 0){
					return "busy.";
				} else {
					name = mainFlw.getStartDispPath(line, mode);//フローのインスタンスからパス名を取得する
					if(name != null){
						if(name.equals("notfound.")) name = "busy.";
					}
				}
			}
		}
		return name;
	}

	/**	
	  *
	  * コースキャップファイルのMAINで指定されたフローから開始フレームを取得する
	  *
	  * @param	コースキャップファイルのURL
	  * @return	取得したフレームＩＤ、取得できないときはnull
	  */
	public String getStartFramePath(String name){
	 	String buf;
		BufferedReader d = null;
		try{
			URL urls=new URL(name);
			URLConnection urlc = urls.openConnection();
			d = new BufferedReader(new InputStreamReader(urlc.getInputStream()),2048);
			for (;;){
				buf =d.readLine();
				try{
				   	String[] token=Tool.divideToken(buf, "\t =");
				   	if (token[0].equalsIgnoreCase("MAIN")){
						d.close();
						return flowFound(token[1], 1, 0);
				   	}
				}catch(NullPointerException e){
					// 閉じた後の読み込みで外側の例外となり、nullを返す
					d.close();
					System.out.println("NullPointerException: "+e+":"+name);
				}
			}
		}catch (Exception e) {
			System.out.println("getStartFramePath()Exception: "+e+":"+name);
			try { if(d != null) d.close(); } catch (IOException ce) { }
		   	return null;
		}
	}

	/**	
	  *
	  * フレームのパスを取得。
	  * 引数はタブ、スペース、カンマで区切られたフロー名と行番号の並び
	  *
	  * @param	再開位置の文字列
	  * @return	取得したパスのフレームＩＤ
	  */
	public String getBeginFramePath(String frame){
   		int step=2;
   		int next=0,i,mode,line = 0;
		String rt = null;
		String [] token=Tool.divideToken(frame,"\t ,");
		String r = new String();
		for(i=0; i<token.length; i+=step){
			try{
			// A group that does not start with a flow name ends parsing with null.
			if (token[i].startsWith("f")==false){
				System.out.println("getBeginFramePath:Err:"+token[i]+":"+i+":"+rt);
				return null;
			}
			line = 0;
			mode = 1;String rline = new String();
			step = 2;
			if(i+2 < token.length){
				if (token[i+2].startsWith("f")==false){
					step = 3;
					line = Integer.valueOf(token[i+1]).intValue();
					mode = Integer.valueOf(token[i+2]).intValue();
					mode++;
				} else {
					line = Integer.valueOf(token[i+1]).intValue();
					line = line - 1;
					rline = token[i+1];
				}
			} else if(i+1 < token.length){
				line = Integer.valueOf(token[i+1]).intValue();
			}
			if (i == 0){
				if((rt = flowFound(token[i].concat(".flw"), line, mode))==null){ //フロー作成呼び出し
					if (line == 0 && token.length > 3)	//授業頭は飛ばして授業中に
						rt = "damy";	 
					else
						return null;
				}
				if(rt.equals("busy.")) return rt;
				// Branch and skip handling is done only for the last group, when fewer than three
				// tokens follow, or when mode is not positive.
				if(i + 3 >= token.length || mode <= 0){
					// A path whose text from offset 9 starts with "Branch" is resolved by
					// setBranch; a "frame,branch" answer is split into the frame to show and the
					// branch frame to remember.
					if(rt.startsWith("Branch",9)){	//分岐処理
						try{
							rt = mainFlw.getLocalFlow().setBranch(rt, mode);
							if(rt == null){
								rt = mainFlw.getLocalFlow().getNextFrame();
							}
							else if(rt.indexOf(",") < 0){
								if(rt.equals("busy.")) return rt;
							} else {
								String[] parts = Tool.divideToken(rt, ",");
								if(parts.length > 1){
									rt = parts[0];
									mainFlw.branchFrame = parts[1];
								} else {
									rt = parts[0];
								}
							}
						} catch (Exception e){
							rt = "damy";
						}
					}

					//授業頭は飛ばして授業中に
					if(rt.equals("damy")){
						if(mainFlw.title != null && mainFlw.ending != null)
							rt = flowFound(token[i].concat(".flw"), line, 0); //フロー作成呼び出し
					}
					// The original line number text of a two-token group is stored as the branch
					// frame.
					if(rline.length() > 0) mainFlw.branchFrame = rline;
				}
			} else {
				// Each later group builds a nested flow under the current local flow; its title is
				// dropped when more tokens follow.
				FlowControl fl = mainFlw.getLocalFlow(); //分岐フローを作成する
				if(token.length > i+1 && fl != mainFlw) fl.title = null;
				// When the last nested flow gives nothing, the main flow's title page is returned
				// if it has one, after stepping the local flow back one line so that the same line
				// is read again.
				if((r = fl.flowFound(FlowControl.coursePath, token[i].concat(".flw"), line, mode))==null){
					if(token.length <= i+1){
						if (chkFxTitleFrame(mainFlw.title) != null ){	// 授業タイトルが有ればそれを返す
							mainFlw.getLocalFlow().lineNo--;
							try {
								mainFlw.getLocalFlow().reOpen();
							} catch (Exception e) {
								return "notfound.";
							}
							rt = mainFlw.title.substring(0,8);
							mainFlw.title = null;
						} 
						return rt;
					}
				} else if(i + 3 >= token.length || mode <= 0){
					if(r.startsWith("Branch",9)){
						try{
							rt = mainFlw.getLocalFlow().setBranch(r, mode);
							if(rt == null){
								rt = mainFlw.getLocalFlow().getNextFrame();
								// These breaks leave the whole group loop, so any remaining groups
								// are not processed.
								break;
							}
							if(rt.equals("busy.")) return rt;
							String[] parts = Tool.divideToken(rt, ",");
							if(parts.length > 1){
								rt = parts[0];
								mainFlw.getLocalFlow().branchFrame = parts[1];
								break;
							}else{
								rt = parts[0];
								break;
							}
						} catch (Exception e){
							rt = "damy";
							break;
						}
					}	
					if(r.equals("damy")){//授業頭は飛ばして授業中に
						r = fl.flowFound(FlowControl.coursePath, token[i].concat(".flw"), line, 0); //フロー作成呼び出し
					}
					String[] parts = Tool.divideToken(r, ",");
					rt = parts[0];
					if(parts.length > 1){
						FlowControl f2  = fl.getLocalFlow();
						f2.branchFrame = parts[1];
					}
				}
			}
			} catch(NullPointerException e) { 
				System.out.println("getBeginFramePath-NullPointerException:"+e);
			}
		}

		if(line == 1 && mainFlw != mainFlw.getLocalFlow() && mainFlw.getLocalFlow().title != null){
			rt = mainFlw.getLocalFlow().title.substring(0,8);
			if(mainFlw.getLocalFlow().lineNo > 0){
				mainFlw.getLocalFlow().lineNo--;
				try {
					mainFlw.getLocalFlow().reOpen();
				} catch (Exception e) {
					return "busy.";
				}
			}
		}
		FlowControl fl;
		while(rt.startsWith("f")){
			fl = mainFlw.getLocalFlow(); //分岐フローを作成する
			if((r = fl.flowFound(FlowControl.coursePath, rt.concat(".flw"), 1, 0))==null){
				// 表示するものがないフローはすぐ終わり、親のフローの次の行へ進む
				if((rt = mainFlw.getNextFrame()) == null) return null;
				continue;
			}
			try {
				mainFlw.getLocalFlow().reOpen();
			} catch (Exception e) {
				return "busy.";
			}

			mainFlw.getLocalFlow().getStartDispPath(0, 0); //授業頭は飛ばして授業中に
			if(r.startsWith("t") == false){
				if(r.equals("damy") || r.startsWith("Branch",9)) //授業頭は飛ばして授業中に
					r = fl.flowFound(FlowControl.coursePath, rt.concat(".flw"), 1, 0); //フロー作成呼び出し
				String[] parts = Tool.divideToken(r, ",");
				rt = parts[0];
				continue;
			}
			mainFlw.getLocalFlow().title = r + "/text.html";
			if(mainFlw.getLocalFlow().lineNo > 0){
				mainFlw.getLocalFlow().lineNo--;
				try {
					mainFlw.getLocalFlow().reOpen();
				} catch (Exception e) {
					return "busy.";
				}
			}
			break;
		}
		// A 9-character id carries a one-letter suffix, e.g. "d0000012T" becomes "d0000012". A T
		// suffix marks a frame that is skipped when the connection's SST has teacherCallF set.
		if(rt.length() == 9){
			char         b[] = new char[1];
			rt.getChars(8, 9, b, 0);
			rt = rt.substring(0,8);
			if(b[0] == 'T' || b[0] == 't'){
				int teacherCallF = 0;
				if(net != null || srvcon != null) teacherCallF = sst.teacherCallF ;
				if(teacherCallF != 0){
					while(true){
						rt = mainFlw.getNextFrame();
						if(rt.length() == 9 == false) break;
						if(rt.toLowerCase().endsWith("t")) continue;
						break;
					}
				}
			}
		}
		// chkFxTitleFrame returns its argument, so this only tests whether the main flow still has
		// a title.
		if(titlePresentationFlg && chkFxTitleFrame(mainFlw.title) != null ){	// 授業タイトルが有ればそれを返す
			if(mainFlw.getLocalFlow().lineNo > 0){
				mainFlw.getLocalFlow().lineNo--;
				try {
					mainFlw.getLocalFlow().reOpen();
				} catch (Exception e) {
					return "busy.";
				}
			}
			rt = mainFlw.title.substring(0,8);
			mainFlw.title = null;
		}
		return rt;
	}

	/**
	 * A non-empty restart string replaces framePath before the start page URL is built.
	 */
	public String chkTitleFrame(String start){
		if(start != null && start.length() > 0){
			framePath = getBeginFramePath(start);
		}
		return getStartFrame();
	}

	public String chkFxTitleFrame(String titleurl){return titleurl;}

	/**
	  *
	  * 開始フレームを決め、タイトル画面があればそれを含めて
	  * 最初に表示するページを返す。
	  *
	  * @return	最初に表示するページのURL
	  */
	public String  chkTitleFrame(){
		// Without a frame id the course.cap MAIN flow is opened; "busy." is returned when
		// course.cap cannot be read or has no MAIN line.
		if(framePath == null){
			framePath = getStartFramePath(coursePath+"course.cap"); 
			passWord = getPassword();
			if(framePath == null) return "busy.";	// course.cap が読めないか、MAIN がない
		}
		// "damy" means nothing is left to study, so the session is closed at once.
		if(framePath.startsWith("damy")){
			endCai();
			return "finished.";
		}
		if(framePath.startsWith("t")){
// フレームがｔから始まればタイトルページを返す
			titlef = chkFxTitleFrame(coursePath+framePath+"/text.html");
		} else {
			// The local flow's title is relative and gets the course path prefixed; it is cleared
			// and the flow steps back one line so that the title page comes before the frame on
			// that line.
			titlef = mainFlw.getLocalFlow().title;
			if(titlef != null){
				titlef = coursePath+titlef;
				mainFlw.getLocalFlow().title = null;
				mainFlw.getLocalFlow().lineNo--;
				try {
					mainFlw.getLocalFlow().reOpen();
				} catch (Exception e) {
					return "busy.";
				}
				if (mainFlw.getLocalFlow().ErrNo < 0){
					userVm += ":chkTitle";
					mainFlw.errExitlog();
					return "busy.";
				}
			}
		}
		return getStartFrame();
	}
 	/**
	  *
	  * フローコントロールのタイトル画面を取得、表示させる。
	  *
	  * @return	-1 タイトル画面なし　0成功
	  */
	public int openingCall(){
		// Returns 0 and sets nextFrame to the local flow's title page when titles are shown and
		// one exists; -1 otherwise.
		if(titlePresentationFlg == false) return -1;
		String name = mainFlw.getLocalFlow().openingCall();
		if(name != null){
			nextFrame = name;
			return 0;
		} else return -1;

	}
	/**
	  *
	  * 学習記録の文字列を作成する
	  *
	  */
	public String makeRecString(RecStruct rec1, RecStruct rec2, String attribute, long seconds, String add){
		// An empty attribute or one starting with the NUL character is recorded as a single space.
		// The result looks like <present flow="f0000001" line="3" display="d0000003" /> followed
		// by <next …/>, <attribute> and <time>, with add appended.
		if(attribute.length() < 1) attribute = " ";
		if(attribute.charAt(0) == 0) attribute = " ";
		String rec =
			"<present flow=\""+rec1.flwname+"\" line=\""+rec1.lineNo+"\" display=\""+rec1.dspname+"\" />"
				+"<next flow=\""+rec2.flwname+"\" line=\""+rec2.lineNo+"\" display=\""+rec2.dspname+"\" />"
				+"<attribute>"+attribute+"</attribute><time>"+seconds+"</time>";
		rec1 = null;
		rec2 = null;
		if(add != null) rec+=add;
		return rec;
	}
	/**
	 * Sends a <skip> record without SST; the servlet send is repeated while it answers 2, at most
	 * five times. The method always returns 0.
	 */
	public int skipRecTrans(String flwname, String dspname){ //飛ばしたフレームの記録を送信する
		String rec = "<skip><present flow=\""+flwname+"\" display=\""+dspname+"\" /></skip>";
		if(net != null){
			orderParamset();
			net.recTransmission(rec, null);
		}
		else if(srvcon != null) {
			orderParamset();
			int recans=0;
			for(int i=0;i<5;i++) {
				recans = srvcon.recTransmission(null, rec, null);
				if(recans != 2) break;
			}
		}
		return 0;
	}

	/**
	 * Sends one record and maps the servlet answer: 0 continues, 2 is retried up to five times, 1
	 * ends the course with "finished.", any other nonzero value ends it with "relogin.". With
	 * nextFrame null the record goes without the SST. The standalone path leaves recf at 0.
	 */
	public String recTrans(String nextFrame, String rec, String itn){
		if(net != null || srvcon != null){
			sst.allCopy(mainFlw.getLocalSST());
			if(nextFrame != null){
				// Reaching the end marks the SST finished before it is sent.
				if(nextFrame.equals("finished.")) sst.setFinishedFlg();
			}
			int recf=0;
			if(nextFrame != null){
				orderParamset();
				if(net != null){
					net.recTransmission(rec, sst);
				}
				else if(srvcon != null) {
					for(int i=0;i<5;i++) {
						recf = srvcon.recTransmission(itn, rec, sst);
						if(recf != 2) break;
					}
				}
			}
			else {
				if(net != null){ net.recTransmission(rec, null);
				} else if(srvcon != null) {
					for(int i=0;i<5;i++) {
						recf = srvcon.recTransmission(itn, rec, null);
						if(recf != 2) break;
					}
				}
			}
			if(recf != 0){
				if(recf == 1) nextFrame = "finished.";
				else nextFrame = "relogin.";
				endCourse();
				studyReady = true;
			}
		}
		if(nextFrame != null){ 
			// The page treats a teacher call like the end of the course.
			if(nextFrame.equals("teacherCalled.")) nextFrame = "finished.";
		}
		return nextFrame;
	}

	/** 
	  *
	  * 次のフレームを取得し、作成させる。
	  * mainFW にあるgetNextFrame メソッド を呼び出す。
	  * 通信でレコード送信を行う。
	  *
	  * @return	次回フレーム、終了のときは"finished."
	  */
	public String getNextFrame(){
//文字列 rec-->前のというか今のフレームを表すレコード
//文字列 itn-->今のフレーム名-->次のフレーム名
		String nxDname=new String();
		String zokusei=" ";
		if(frdata != null){
			zokusei=String.valueOf(frdata.attribute);
			if(zokusei.length() < 1) zokusei = " ";
		}

		String rec=new String();
		long endTime=0;
		// Elapsed whole seconds since the timer start, never below 1: 0.4 s gives 0 then 1, 61.9 s
		// gives 61 then 62.
		endTime = (System.currentTimeMillis() - startTime) / 1000;
		if(endTime < 0) endTime = 0;
		++endTime;
		FlowControl fl = mainFlw.getLocalFlow(); //分岐フローに切り替える
		mainFlw.getLocalSST().setSeconds((int)endTime);
		// The record for the current frame is taken before the flow moves on; the flow file name
		// loses its 4-character ".flw" suffix.
		RecStruct prec= new RecStruct(fl.flwname.substring(0, fl.flwname.length()-4), fl.flwcomment, fl.lineNo, dname, fl.dspComment) ;
		nextFrame=null;
		if(mainFlw != null){
			boolean ext=false;
			while(true){
				nextFrame = mainFlw.getNextFrame();
				if(nextFrame == null) break;
				// "finished." is turned into null so the end handling below applies.
				if(nextFrame.equals("finished.")) {
				 	nextFrame = null;
					break;
				}
				// Only 9-character ids carry a suffix; other results, such as jumps or "busy.",
				// are taken as they are.
				if(nextFrame.length() == 9 == false) break;
				if(nextFrame.toLowerCase().endsWith("t")){
					nextFrame = nextFrame.substring(0,8);
					int teacherCallF = 0;
					if(net != null || srvcon != null) teacherCallF = sst.teacherCallF ;
					// Without a teacher call a T frame is shown; with one it is recorded as
					// skipped and the flow moves on, and a value of 2 turns the result into
					// "teacherCalled.".
					if(teacherCallF == 0) break;
					fl = mainFlw.getLocalFlow();
					if(skipRecTrans(fl.flwname.substring(0, fl.flwname.length()-4), nextFrame) != 0){ nextFrame = null; break; } 
					if(teacherCallF == 2) ext = true;
					continue;
				}
				nextFrame = nextFrame.substring(0,8);
				break;
			}
			if(nextFrame != null) nxDname = nextFrame;
			if(ext) nextFrame = "teacherCalled.";
		}

		if(nextFrame == null){
			if(net != null){
				nextFrame = "finished.";
			} else if(srvcon != null) { // Internet end
				nextFrame = "finished.";
			} else {
				// Without any connection and with end restart enabled, the launcher page is
				// returned and the session is cleared; no record is made for this step.
				if(endRestartFlg){
					nextFrame = coursePath+reStartFile;
					glovalhensuclear();
					return nextFrame;
				}
				nextFrame = "finished.";
			}
			nxDname = nextFrame;
		} else if(nextFrame.startsWith("J")){
			nextFrame = getJumpUrl(nextFrame);
		} else if(nextFrame.equals("teacherCalled.") == false){
			if(nextFrame.equals("busy.")){
				userVm += ":NextFrame1";
				mainFlw.errExitlog();
				return nextFrame;
			}
			framePath=nextFrame;
			nextFrame = coursePath+nextFrame+"/text.html";
			// When the new local flow has a title page, that page is shown and the flow steps back
			// one line so the frame follows it.
			if (openingCall()==0){	//タイトルがあればそれを返す
				nxDname	= nextFrame.substring(coursePath.length(),coursePath.length()+8);
				mainFlw.getLocalFlow().lineNo--;
				try {
					mainFlw.getLocalFlow().reOpen();
				} catch (Exception e) {
					nextFrame = "notfound.";
				}
				if (mainFlw.getLocalFlow().ErrNo < 0){
					userVm += ":NextFrame2";
					mainFlw.errExitlog();
					return "busy.";
				}
			}
		}
		if(nextFrame != null){
			if(frdata != null){
				if(frdata.freeFormat.length() > 1)
					mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat, false);
			}
		}
		fl = mainFlw.getLocalFlow(); //分岐フローに切り替える 
		String fl_dspComment;
		if(nextFrame.equals("finished.")) fl_dspComment = "学習終了";
		else fl_dspComment = fl.dspComment;
		RecStruct nrec=new RecStruct(fl.flwname.substring(0, fl.flwname.length()-4), fl.flwcomment, fl.lineNo, nxDname, fl_dspComment);
		rec=makeRecString(prec, nrec, zokusei, endTime, null); // インスタンスを使う
		// Tab-separated summary for the servlet: current flow comment, display comment, seconds,
		// then next flow comment and display comment.
		String itn = prec.flwcomment+"\t"+prec.dspcomment+"\t"+endTime+"\t"+nrec.flwcomment+"\t"+nrec.dspcomment ;
		nextFrame = recTrans(nextFrame, rec, itn); //レコード送信を行う
// 終了のときは戻り先を取得する
		if(nextFrame.equals("finished.") || nextFrame.equals("teacherCalled.")){
			nextFrame = "finished.";
			// The servlet may name a home page; a "J" value is turned into a jump URL.
			if(srvcon != null) {
				String returnurl = srvcon.returnHome();
				try {
					if(returnurl.startsWith("J")) nextFrame = getJumpUrl(returnurl);
				} catch (Exception e) {}
			}
		}
		System.out.println("次は:"+nextFrame+":時間："+endTime);
		if(nextFrame.equals("busy.")){
			userVm += ":NextFrame3";
			mainFlw.errExitlog();
		} else if(net != null){
			reopeningInfo = mainFlw.getFrameHistory(new String());
			String st = net.getLocalSST(mainFlw.getLocalSST());
			// In standalone mode the SST text is appended to the returned URL.
			if(st != null) nextFrame += st ; //SST文字列を付加する
		}
		return nextFrame;
	}

	/** 
	  *
	  * 次のフレームの出力モードを取得
	  *
	  * @return	0:出力1:非出力
	  */
	public int getNxDispMode() {
		// Returns 1 only for a question frame whose attribute is '!', and 0 in every other case,
		// including errors.
		try {
			if(frdata == null) return 0;
			if(frdata.questionNo > 0){
				if(frdata.attribute == '!') return 1;
				else return 0;
			} else return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** 
	  *
	  * メッセージ表示モードを取得
	  *
	  * @return	0:出力1:非出力
	  */
	public int getDispMode() {
		try {
			if(mainFlw.getLocalFlow().order != null) return 1;
			if(mainFlw.getLocalFlow().lineNo < 2) return 1;	
			if(frdata == null) return 1;
			if(!mainFlw.getLocalFlow().getLineParam(mainFlw.getLocalFlow().lineNo-1).startsWith("d"))
				return 1;
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/** 
	  *
	  * 前のフレームを取得し、作成させる。
	  * 分岐フローのgetBackFrame メソッド を呼び出す。
	  * 通信でレコード送信を行う。
	  * 
	  * @return	戻り先のフレーム、終了のときは"finished."、戻る先がないときは"Invalid"
	  */
	public String getBackFrame(){
//文字列 rec-->前のというか今のフレームを表すレコード
//文字列 itn-->今のフレーム名-->次のフレーム名
		String nxDname=new String();
		String zokusei=" ";
		if(frdata != null){
			zokusei=String.valueOf(frdata.attribute);
			if(zokusei.length() < 1) zokusei = " ";
		}
		String rec=new String();
		long endTime = (System.currentTimeMillis() - startTime) / 1000;
		if(endTime < 0) endTime = 0;
		endTime++;
		FlowControl fl = mainFlw.getLocalFlow(); //分岐フローに切り替える
		mainFlw.getLocalSST().setSeconds((int)endTime);
		RecStruct prec= new RecStruct(fl.flwname.substring(0, fl.flwname.length()-4), fl.flwcomment, fl.lineNo, dname, fl.dspComment) ;
		nextFrame=null;
		if(mainFlw != null){
			boolean ext=false;
			while(true){
				// Moves backward through the local flow, with the same suffix and teacher-call
				// handling as getNextFrame.
				nextFrame = mainFlw.getLocalFlow().getBackFrame();
				if(nextFrame == null) break;
				if(nextFrame.length() == 9){
					if(nextFrame.toLowerCase().endsWith("t") == false){
						nextFrame = nextFrame.substring(0,8);
						break; 
					}
					nextFrame = nextFrame.substring(0,8);
					int teacherCallF = 0;
					if(net != null || srvcon != null) teacherCallF = sst.teacherCallF ;
					if(teacherCallF == 0) break;
					fl = mainFlw.getLocalFlow();
					if(skipRecTrans(fl.flwname.substring(0, fl.flwname.length()-4), nextFrame) != 0){ nextFrame = null; break; } 
					if(teacherCallF == 2) ext = true;
					continue;
				}
				break;
			}
			if(nextFrame != null) nxDname = nextFrame;
			if(ext == true) nextFrame = "teacherCalled.";
		}
		// "Invalid" leaves the page where it is and sends no record.
		if(nextFrame == null) return "Invalid";	// 戻る先のフレームがなければこのページのまま
		if(nextFrame != null){
			if(nextFrame.startsWith("J")){
				nextFrame = getJumpUrl(nextFrame);
			} else if(nextFrame.equals("teacherCalled.") == false){
				framePath=nextFrame;
				nextFrame = coursePath+nextFrame+"/text.html";
				if (openingCall()==0){	//タイトルがあればそれを返す
					nxDname	= nextFrame.substring(coursePath.length(),coursePath.length()+8);
					mainFlw.getLocalFlow().lineNo--;
					try {
						mainFlw.getLocalFlow().reOpen();
					} catch (Exception e) {
						nextFrame = "notfound.";
					}
				}
			}
		}
		if(nextFrame != null){
			if(frdata != null){
				if(frdata.freeFormat.length() > 1)
					mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat, false);
			}
		}
		fl = mainFlw.getLocalFlow(); //分岐フローに切り替える 
		String fl_dspComment;
		if(nextFrame.equals("finished.")) fl_dspComment = "学習終了";
		else fl_dspComment = fl.dspComment;
		RecStruct nrec=new RecStruct(fl.flwname.substring(0, fl.flwname.length()-4), fl.flwcomment, fl.lineNo, nxDname, fl_dspComment);
		rec=makeRecString(prec, nrec, zokusei, endTime, null); // インスタンスを使う
		String itn = prec.flwcomment+"\t"+prec.dspcomment+"\t"+endTime+"\t"+nrec.flwcomment+"\t"+nrec.dspcomment ;
		nextFrame = recTrans(nextFrame, rec, itn); //レコード送信を行う
		if(nextFrame.equals("finished.") || nextFrame.equals("teacherCalled.")){
			nextFrame = "finished.";
			if(srvcon != null){
				String returnurl = srvcon.returnHome();
				try {
					if(returnurl.startsWith("J")) nextFrame = getJumpUrl(returnurl);
				} catch (Exception e) {}
			}
		}
		System.out.println("次は:"+nextFrame+":時間："+endTime);
		return nextFrame;
	}

	/** 
	  *
	  * コースキャップファイルを読み、コース名・版・改訂日を取得し、
	  * パスワードを返す。
	  *
	  * @return	パスワード、見つからないときはnull
	  */
	public String getPassword(){
		// Scans course.cap for EDITION, RENEWALDAY, COURSE and PASSWORD lines, filling the course
		// fields on the way. A PASSWORD line counts only after a COURSE line has set CourseName.
		// Returns null when none is found or the file cannot be read.
		String pw=null; String buf;
		try{
			URL urls=new URL(coursePath+"course.cap");
			URLConnection urlc = urls.openConnection();
			BufferedReader d = new BufferedReader(new InputStreamReader(urlc.getInputStream()),2048);
			for (;;){
				if ((buf =d.readLine())==null){
					d.close();
					break;
				}
				try{
				   	String[] token=Tool.divideToken(buf, "\t =");
				   	if (token[0].equalsIgnoreCase("EDITION")){
						if(token.length > 1) CourseVer = token[1];
						if(pw != null){
							d.close();
							break;
						}
					}

				   	if (token[0].equalsIgnoreCase("RENEWALDAY")){
						if(token.length > 1) CourseRenewDay = token[1];
						if(pw != null){
							d.close();
							break;
						}
					}

				   	if (token[0].equalsIgnoreCase("COURSE")){
						if(token.length > 1) CourseName = token[1];
						if(pw != null){
							d.close();
							break;
						}
					}
				   	if (token[0].equalsIgnoreCase("PASSWORD") && CourseName.length() > 0){
						d.close();
						pw=token[1];
						break;	
					}
				}catch(NullPointerException e){
					d.close();
					System.out.println("NullPointerException:cap "+e);
				}
			}
		}catch (Exception e) {
			System.out.println("getPassword()Exception: "+e+":"+name);
		}
		return pw;
	}

	/** 
	  *
	  * パスワードを確認してから次のフレームを取得する。
	  *
	  * @return	次回フレーム、パスワードが合わないときは"Invalid"
	  */
	public String getNextFrame(String pw) {
		// An empty stored password skips the check; a null stored password accepts only a null
		// input; otherwise the input must match exactly.
		String pws=passWord;
		nextFrame = "Invalid";
		if(pws != null && pws.length() == 0){ //パスワードなし
			nextFrame = getNextFrame();
		} else if(pw == null){
			if(pws == null)
				nextFrame = getNextFrame();
		} else if(pw.equals(pws)){
			nextFrame = getNextFrame();
		}
		if(nextFrame.equals("Invalid")){ //パスワードチェックにより判断失敗したとき
			// A refused password makes the page ready again so the learner can retry.
			studyReady = true;
		}
		return nextFrame;
	}

	/** 
	  *
	  * 開始するページのURLを返す
	  * 
	  * @return	タイトル画面があればそのURL、なければ開始フレームのURL
	  */
	public String getStartFrame() {
		// Turning titles off drops the title once and sets the flag back to true, so later frames
		// show titles again.
		if(!titlePresentationFlg){
			if(mainFlw.getLocalFlow() == mainFlw){
				titlef = null;
			}
			mainFlw.title = null;
			titlePresentationFlg = true;
		}
		// A pending title page is returned once and then forgotten, so the next call gives the
		// frame page.
		if(titlePresentationFlg && titlef != null){
			mainFlw.title = null;
			String path = titlef;
			titlef = null;
			return path;
		}
		nextFrame = coursePath+framePath+"/text.html";
		return nextFrame;
	}

    /**
	  *
	  * 引数の文字列から、SSTの変数値を取り出す
      *   L:学習者の入力データの記憶
	  *   ANS:学習者の入力データ
	  *   D0:実数変数
	  *   CLS:教室No
	  *   NO.:学生番号
	  *   YER,MON,DAY,WEK,APM,NAM,VER,RDY,CSN:日付やコースの情報
	  *   それ以外:整数変数
	  *
      * @param	取出したい変数の名前
	  * @return	変数値は文字列で取り出す
	  */
	public String getSstV(String str){
		// Without a flow every variable reads as "0". "L05" reads input slot 5 from the two
		// characters after the first, and "D05" reads real variable 5 the same way.
		if(mainFlw == null) return "0";
		if(str.startsWith("L")){
			int no = Integer.parseInt(str.substring(1, 3));
			return mainFlw.getLocalSST().getL(no);
		} else if(str.startsWith("ANS")){
			return mainFlw.getLocalSST().getL(0);
		} else if(str.startsWith("D0")) {
			int no = Integer.parseInt(str.substring(1, 3));
			return Double.toString(mainFlw.getLocalSST().getD(no));
		} else if(str.startsWith("CLS")) {
			return Integer.toString(mainFlw.getLocalSST().classNum);
		} else if(str.startsWith("NO.")) {
			return Long.toString(mainFlw.getLocalSST().studentNum);
		} else if(str.startsWith("YER") || str.startsWith("MON") || str.startsWith("DAY") || str.startsWith("WEK") 
			 || str.startsWith("APM") || str.startsWith("NAM") || str.startsWith("VER") || str.startsWith("RDY")
			 || str.startsWith("CSN")){
			return mainFlw.getLocalSST().getEtcSST(str);
		} else return Integer.toString(mainFlw.getLocalSST().getV(str, 0));
	}
    /**
	  *
	  * 引数の文字列から、SSTの変数値を設定する
      *   L:学習者の入力データ
      *   ANS:学習者の入力データと解答値
      *   D:実数変数
      *   INT:作者定義の整数変数
      *   F:作者定義のフラグ
      *   それ以外:整数変数
      * @return	設定した数値
	  */
	public double setSstV(String var, String com){
		// Text that is not a number is stored as 0. For "F" variables, "true" or any nonzero
		// number sets the flag; "D" variables keep the double value and other names are cut to
		// int.
		double r;
		try {
			r = Double.valueOf(com);
		} catch (NumberFormatException e) {
			r = 0;
		}
		if(var.startsWith("L")){
			int no = Integer.parseInt(var.substring(1, 3));
			mainFlw.getLocalSST().setL(com, no);
		} else if(var.startsWith("ANS")){
			mainFlw.getLocalSST().setL(com, 0);
			mainFlw.getLocalSST().setAnswer(r);
		} else if(var.startsWith("D")){
			r = mainFlw.getLocalSST().setV(var, r);
		} else if(var.startsWith("INT")){
			mainFlw.getLocalSST().setAuthorInt(var, (int)r);
		} else if(var.startsWith("F")){
			boolean f = false;
			if(com.equalsIgnoreCase("true")) f = true;
			else if(r != 0) f = true;
			mainFlw.getLocalSST().setAuthorFlag(var, f);
		} else {
			r = mainFlw.getLocalSST().setV(var, (int)r);
		}
		return r;
	}

	/**
	  * 
	  * 学習箇所の参照をします。
	  *
	  * @param	0 =フロー名の履歴 それ以外=現在のフレーム
	  * @return	該当箇所
	  
	  */
	public String getLearningPosition(int val){
		// With val 0 the flow-name history is returned with the current flow name in brackets, its
		// ".flw" cut off. Otherwise the display comment and frame directory are returned, or
		// "(開始)" before any frame.
		FlowControl fl = mainFlw.getLocalFlow(); //分岐フローに切り替える
		String flw=new String();
		if(val == 0){
			flw = mainFlw.getFlwNameHistory(new String());
			flw = flw +"("+fl.flwname.substring(0,fl.flwname.length()-4)+")" ;
		} else {
			if(dname.length() > 0){
				flw = flw + fl.dspComment+"("+dname+")"; 
			} else {
				flw = flw + "(開始)";
			}
		}
		return flw;
	}

	/**
	  *
	  * フレームIDが未設定のとき、開始フレームを求めてフレームデータを読み込む。
	  *
	  * @return	-
	  */
	public void chkIEokini(){
		// Runs only when no frame id is known: the start frame is picked, its frame.scn loaded and
		// the page marked ready.
		if(framePath == null){
			chkTitleFrame();
			readFrameScn();
			studyReady = true;
		}
	}

	/**
	  * 
	  * 問題数の設定
	  * 解答を受け付ける準備をし、画面の状態を返す
	  *
	  * @param	-
	  * @return
	  * 0= 解答受付
	  * 1= 問題あり、試行なし
	  * 2= 問題なし
	  * 3= メッセージ表示後の再試行
	  * 4= 未入力での再試行
	  * 5= メッセージ表示なしで解答受付
	  * 10= 準備ができていない
	  * 
	  */
	public int setNumberOfQuestions(){ 
		if(studyReady == false) return 10;
		// Readiness is consumed here, so a second call returns 10 until another step sets
		// studyReady again.
		studyReady = false;
		// msgVf is set by getMessage. After a message: no tries left gives 1; otherwise the page
		// stays ready and gives 4 for an unanswered retry or 3 for a normal retry.
		if(msgVf){
			msgVf = false;
			if(shikouKaisu <= 0) {
				return 1;
			} else {
				studyReady = true;
				if(unInputFlg) return 4;
				else return 3;
			}
		} else if(shikouKaisu <= 0){
			if(frdata == null) {

				return 2;
			}
			if(frdata.questionNo > 0){
				return 1;
			} else {

				return 2;
			}
		}
		if(frdata.questionNo > 0){
			category = new char[frdata.questionNo];
			agreementLine = new int[frdata.questionNo];
			learnerAnswer = new String[frdata.questionNo];
		}
		for(int i=0;i<frdata.questionNo;i++){
			category[i] = '-';
			agreementLine[i] = 256;
			learnerAnswer[i] = new String();
		}
		// juge counts judgment calls in this frame; judgment waits until it reaches the question
		// count.
		juge=0;
		if(!msgv) return 5;
		return 0;
	}
	/**
	 * Static, so the count is shared by every instance of the class.
	 */
	static int juge=0;
	public String judgment(int n, String answer){
		boolean f=false;long endTime;
		// Questions are numbered from 1 by the caller and from 0 in the arrays.
		n = n-1;
		msgVf = false;
// 入力された解答入力を正誤判定する
		String ans;
		if(answer == null){
			ans = new String();
		} else {
			try {
				// The answer's bytes in the platform charset are decoded again as Shift_JIS; if
				// that fails the input is used as it is.
				ans = new String(answer.getBytes(), "SHIFT_JIS");
			} catch (Exception e) {
				ans=answer;
			}
		}
		++juge;
		// For an order-free group, the first group holding question n is used: each member not yet
		// claimed is judged, and the first whose category is not 'Z' takes this answer and is
		// marked used.
		if(frdata.ctrl.length > 1 && frdata.sameMx > 0){ //順不同の問題グループ
			int aruf=0;
			for(int i=0; i<frdata.sameMx; i++){
				if(frdata.containSameOdr(n+1, i) == false) continue;// 同じグループの問題でない
				aruf++;
				String[] token=Tool.divideToken(frdata.sameOrderGtable[i], ",");
				for(int j=0; token.length > j; j++){
					if(frdata.sameOrderGflg[i][j]) continue;
					int mon = Integer.valueOf(token[j]).intValue() - 1;
					frdata.judgedQuestionCtrlNo = mon;
					// The try index is trialNo minus remaining tries, e.g. trialNo 3 and
					// shikouKaisu 3 on the first try give 0.
					int r = frdata.ctrl[mon].judgment(ans, frdata.trialNo-shikouKaisu);
					frdata.judgedQuestionCtrlNo = -1;
					char ctg = frdata.ctrl[mon].category;
					if(ctg != 'Z'){
						agreementLine[n] = r;
						category[n] = ctg;
						frdata.sameOrderGflg[i][j] = true;
						break ;
					}
				}
				break;
			}

			if(aruf == 0){
				frdata.judgedQuestionCtrlNo = n;
				agreementLine[n] = frdata.ctrl[n].judgment(ans, frdata.trialNo-shikouKaisu);
				frdata.judgedQuestionCtrlNo = -1;
				category[n] = frdata.ctrl[n].category;
			}
		}
		else{ //通常問題
			frdata.judgedQuestionCtrlNo = n;
			agreementLine[n] = frdata.ctrl[n].judgment(ans, frdata.trialNo-shikouKaisu);
			frdata.judgedQuestionCtrlNo = -1;
			category[n] = frdata.ctrl[n].category;
		}
		learnerAnswer[n] = ans; //学習者の入力データを記憶
		// "Tray" asks for the next answer; answering the same question twice also counts toward
		// the total.
		if(juge < frdata.questionNo) return "Tray";

		FlowControl fl = mainFlw.getLocalFlow(); //分岐フローに切り替える
		endTime = (System.currentTimeMillis() - startTime) / 1000;
		if(endTime < 0) endTime = 0;
		++endTime;
		fl.sst.setSeconds((int)endTime);
		int i;
		String s = new String();
		// Categories are joined into the frame result string, with ' ' written as '-', e.g.
		// ['A','N'] gives "AN".
		for(i=0;i<frdata.questionNo;i++){
			if(category[i] == ' ') s+="-";
			else s+= category[i];
		}
		f=false;
		msg = new String(); //メッセージ文をクリアしておく
		int saishikou=frdata.trialNo-shikouKaisu;unInputFlg=false;
		if(saishikou != 0){
			// On retries the retry-specific rules are tried first and the normal rules are the
			// fallback.
			i = frdata.frameReJudgment(fl, s, saishikou);
			if(i >= 0) f=true;
		}
		if(f == false){i = frdata.frameJudgment(fl, s); if(i >= 0) f=true;}
//時間切れのフラグを参照し判定させるか否かを決める
		if(timeOverf){
			String to=new String();
			for(int j=0;j<frdata.questionNo;j++){
				char ch = s.charAt(j);
				if(ch== 'N') to += 'N';
				else to +='Z';
			}
			if(s.equals(to)){
				to = "T";
				i = frdata.frameJudgment(fl, to);
				if(i>=0) { f=true; }
				if(i <= -1000){ f=true; i = -i-1000;unInputFlg=true;}
			} 
			timeOverf = false;
		}

		if(f == false){
			if(s.indexOf("N") >= 0){
				i = frdata.frameJudgment(fl, s);
				if(i <= -1000){ f=true; i = -i-1000; unInputFlg=true; }
			} 
			else{
				i = frdata.frameJudgment(fl, s);
				// The extra increment offsets the decrement below, so this retry costs no try.
				if(i <= -1000){ f=true; i = -i-1000;shikouKaisu++;}//再実行
			}
		}
		if(unInputFlg == false) shikouKaisu--;
		RecStruct prec=new RecStruct(fl.flwname.substring(0, fl.flwname.length()-4), fl.flwcomment, fl.lineNo, dname, fl.dspComment) ;

		mainFlw.getLocalSST().setRetryCount(shikouKaisu);
		boolean retry=false;;int matchLine=0;
		if(f){
			matchLine=i;
			// The message is chosen with the remaining tries; a rule that allows no retry sets the
			// tries to zero.
			msg = frdata.divc[matchLine].setMatchingSelectMsg(shikouKaisu, frmsg.msg);
			retry = frdata.divc[matchLine].retry;
			if(retry == false)
				shikouKaisu = 0;
			if(frdata.divc[matchLine].freeFormat != null){
				if(frdata.divc[matchLine].freeFormat.length() > 1){
					mainFlw.getLocalSST().freeFormatAandR(frdata.divc[matchLine].freeFormat, true);
					if(shikouKaisu == 0) 
						mainFlw.getLocalSST().freeFormatAandR(frdata.divc[matchLine].freeFormat, false);
				}
			}
		} else{
			if(shikouKaisu > 0) retry=true;
			msg=null;
		} 
		// Without a message area there is nothing to show a retry prompt in, so the frame is left
		// at once.
		if(msgv == false){	//画面なし
			shikouKaisu = 0;				//リトライなし
			retry = false;
		}
		presentationTime = frdata.presentationTime * 1000;
		if(retry == false){
			nextFrame = retryjob(fl, saishikou, s);
			if(nextFrame != null){
				String next = "";
				if (nextFrame.startsWith("J")==false)	{
					// The 9 characters after the course path give the frame id, e.g. "d0000012/"
					// from ".../d0000012/text.html", and framePath keeps the first 8.
					next = nextFrame.substring(coursePath.length(), coursePath.length()+9);
					framePath = next.substring(0,8);
					nextFrame = coursePath+framePath+"/text.html";
				}
				int teacherCallF = 0;
				if(net != null || srvcon != null) teacherCallF = sst.teacherCallF ;
				if(teacherCallF != 0){
					boolean ext=false;
					while(next.length() == 9){
						if(next.toLowerCase().endsWith("t") == false){
							next = next.substring(0,8); break; 
						}
						fl = mainFlw.getLocalFlow();
						if(skipRecTrans(fl.flwname.substring(0, fl.flwname.length()-4), next.substring(0,8)) != 0){ nextFrame = null; break; } 
						if(teacherCallF == 2) ext = true;
						next = mainFlw.getNextFrame();	//次回以降のフレーム
					}
					if(next.startsWith("J")) nextFrame = next;	// 飛ばした先が別コースへのジャンプ
					if(nextFrame.startsWith("J")){
// Jで始まる別コースへのジャンプ指定
						int jidx = nextFrame.indexOf("/frame.html");
						next = "/" + nextFrame.substring(1, jidx);
						nextFrame = getJumpUrl(nextFrame);
					} else {
						nextFrame = coursePath+next+"/text.html";
					}
					framePath = next;
					if(ext) nextFrame = "teacherCalled.";
				} else if(nextFrame.startsWith("J")) nextFrame = getJumpUrl(nextFrame);
			}
			if (openingCall()==0){	//タイトルがあればそれを返す
				framePath = nextFrame.substring(coursePath.length(), coursePath.length()+8);
				mainFlw.getLocalFlow().lineNo--;
				try {
					mainFlw.getLocalFlow().reOpen();
				} catch (Exception e) {
					nextFrame = "notfound.";
				}
			}

			// The end of the flow or a teacher call finishes the course, or reopens the launcher
			// page when running without a connection and with end restart set.
			if(nextFrame == null || nextFrame.equals("teacherCalled.")){
				if(net == null && srvcon == null){
					if(endRestartFlg){
						nextFrame = coursePath+reStartFile;
						glovalhensuclear();
						nextFrame = coursePath+reStartFile;
					} else {nextFrame = "finished.";}
				} else {nextFrame = "finished.";}
			}
		} else {nextFrame=null;}
		if(msg == null) msgVf = false; 
		if(framePath == null) framePath = "finished.";
		
// 学習記録を作成する
		System.out.println("次は："+nextFrame);
		String rec=new String();
		fl = mainFlw.getLocalFlow(); //分岐フローに切り替える 
		String fl_dspComment;
		if(framePath.equals("finished.")) fl_dspComment = "学習終了";
		else fl_dspComment = fl.dspComment;
		RecStruct nrec=new RecStruct(fl.flwname.substring(0, fl.flwname.length()-4), fl.flwcomment, fl.lineNo, framePath, fl_dspComment);
		rec="<q-total judge=\""+s+"\" match=\""+i+"\" trial=\""+(saishikou+1)+"\">"+frdata.questionNo+"</q-total>";
// 各問題の要素を生成
		for(int j=0;j<frdata.questionNo;j++){
			String recAns = learnerAnswer[j];	// < と > をエスケープする
			int t;
			while((t = recAns.indexOf("<")) != -1)
				recAns = recAns.substring(0, t) + "&lt;" + recAns.substring(t+1);
			while((t = recAns.indexOf(">")) != -1)
				recAns = recAns.substring(0, t) + "&gt;" + recAns.substring(t+1);
			int wk_aLine = agreementLine[j];
			if(wk_aLine == 256 || wk_aLine == 0)
				// 未判定(256)と0は-1として記録する
				wk_aLine = -1;
			rec += "<question id=\""+(j+1)+"\"><goalA>"+frdata.ctrl[j].goalA+"</goalA><goalB>"+frdata.ctrl[j].goalB+"</goalB><category>"+category[j]
				+"</category><match>"+wk_aLine+"</match><answer>"+recAns+"</answer></question>";
		}
		rec=makeRecString(prec, nrec, String.valueOf(frdata.attribute), endTime, rec); // インスタンスを使う
		String itn = prec.flwcomment+"\t"+prec.dspcomment+"\t"+endTime+"\t"+nrec.flwcomment+"\t"+nrec.dspcomment ;
		if(framePath == null)nextFrame = "finished.";
		nextFrame = recTrans(nextFrame, rec, itn); //レコード送信を行う
		studyReady = true;
		if(nextFrame != null){
			if(nextFrame.equals("finished.")){
				if(srvcon != null){
					String returnurl = srvcon.returnHome();
					try {
						if(returnurl.startsWith("J")) nextFrame = getJumpUrl(returnurl);
					} catch (Exception e) {}
				}
			}
		}
		if(nextFrame == null){
			// A retry keeps the frame, so order-free groups are reopened for new answers and the
			// page gets "Invalid".
			if(frdata.ctrl.length > 1 && frdata.sameMx > 0) frdata.containSameOdrIni();//問題リストを再度解答を可能とする。
			return "Invalid";
		}
		// Leaving the frame drops its data, so the next page must load its own frame.scn.
		frdata = null;
		if(nextFrame.equals("busy.")){
			userVm += ":judgment";
			mainFlw.errExitlog();
		} else if(net != null){
			reopeningInfo = mainFlw.getFrameHistory(new String());
			String st = net.getLocalSST(mainFlw.getLocalSST());
			if(st != null) nextFrame += st ; //SST文字列を付加する
		}
		return nextFrame;
	}


	/**
	  *
	  * 正誤判定の結果から次のフレームを求める。
	  *
	  * @return	次のフレームのURL、なければnull
	  */
	public String 	retryjob(FlowControl fl, int cnt, String input){
		// Decides where to go after judging. "0", "NULL" or no matching decision continues with
		// the flow's next frame; a "d" target is used directly; other targets are resolved as
		// numbered or named frames. Returns the frame page URL, a "J" jump, or null when nothing
		// is left.
		if(frdata != null){
			if(frdata.freeFormat.length() > 1)
				mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat, false);
		}

		String[] token=null; String next=null;
		try {
			// A decision with five or more tokens gives the target in token 2, the display comment
			// in token 3 and the branch frame in token 4; with exactly four, token 3 is both
			// target and branch frame.
			token = fl.getDecisionParam(input, cnt);
		} catch (IOException e) { }
		next = "0";
		if(token == null) next = "0";
		else if(token.length < 4) next = "0";
		else {
			if(token.length > 4){
				next = token[2];
				fl.branchFrame = token[4];
				fl.dspComment = token[3];
			} else {
				fl.branchFrame = token[3];
				next = token[3];
			}
			if(next.equals("NULL") ) next = "0"; 
		}
		if(next.equals("0")){
			next = null;
			if(mainFlw != null) next = mainFlw.getNextFrame();
			if(next != null){
				framePath = next;
				if(next.startsWith("J")){
					System.out.println("nextFrame:"+nextFrame);
					System.out.println("next = "+next);
					// The field nextFrame gets the jump URL, but the raw "J" text is returned and
					// judgment converts it again.
					nextFrame = getJumpUrl(next);
				} else {
					next = coursePath+next+"/text.html";
				}
			} else framePath = null;
		} else {
			String nex = next.toLowerCase();
			if(nex.startsWith("d") == false) {
				try {
					fl.reOpen();
				} catch (Exception e) {
					return "notfound.";
				}
				nex = next;
				next = mainFlw.getLocalFlow().getNullOrNumberFrame(next);
				if(next == null){
					if(nex != null){
						// "Ret" and "End" are treated as designation 0.
						if(nex.startsWith("Ret") || nex.equals("End")) nex = "0";
					}
					try {
						next = mainFlw.getDesignationFrame(Integer.valueOf(nex));
					} catch (Exception e) {
						next = null;
					}
				} else {
					if(next.equals("finished.")) next = getMainFrameEnd();
				}
			} else {
				next = nex; //分岐フレームそのままを使う
			}
			if(next != null && next.startsWith("J")) framePath = next;	// 別コースへのジャンプはそのまま返す
			else if(next != null){
				// Short ids are padded to seven digits after "d", e.g. "12" becomes "d0000012".
				if(next.length() < 7){
					while(next.length() < 7) next = "0" + next;
					next = "d"+next;
				}
				framePath = next;
				next = coursePath+next+"/text.html";
			} else framePath = null;
		}
		return next;
	}

	/**
	 * Syncs the main SST with the local one and drops back to the main flow before asking it for
	 * its end path.
	 */
	public String getMainFrameEnd(){
		mainFlw.sst.allCopy(mainFlw.getLocalSST());
		mainFlw.resetLocalFlow();
		return mainFlw.getStartDispPath(9999999, 0);
	}

	/**
	  *
	  * メッセージを取得 正誤判定後呼び出される。
	  *
	  * @return	メッセージ、ないときは空文字列
	  */
	public String 	getMessage(){
		// Marks the message as shown, which decides the next setNumberOfQuestions result.
		msgVf = true;
		if(msg == null) msg = new String();
		return msg;
	}

	/**
	  *
	  * メッセージ表示領域の有無をセットする
	  *
	  * @param	TRUEのときはメッセージ表示あり
	  * @return	-
	  */
	public void 	setMsgArea(boolean f) { //画面構成
		msgv = f;
	}

	/**
	  *
	  * 学習時間計測の開始時間として現在時間をstartTimeにセット
	  *
	  * @param	-
	  * @return	-
	  */
	public void setBgColor(String setColor){
		// The argument is ignored; the call only restarts the study timer.
		startTime = System.currentTimeMillis();
	}

	/**
	  *
	  * ジャンプ先のURLを作成する
	  *
	  * @param	Jで始まるジャンプ指定
	  * @return	Jを頭に付けたジャンプ先のURL
	  */
	public String getJumpUrl(String path){
		String cb = coursePath.substring(0, coursePath.length()-1);	//'/'の削除
		int cbidx = cb.lastIndexOf("/");
		return "J"+ cb.substring(0, cbidx+1) + path.substring(1);
	}
	/**
	 * アプリケーションのエントリポイント
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the applet outside a browser: the first argument is the document URL, the code base
		// is its directory, and parameters come from system properties. A 1x1 frame is centred on
		// screen and closing it ends the JVM.
		LearningControl applet = new LearningControl();

		applet.isStandalone = true;
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { try { return new URL(args[0]); } catch (Exception e) { return null; } }
			public URL getCodeBase() { try { return new URL(getDocumentBase(), "."); } catch (Exception e) { return null; } }
			public String getParameter(String name) { return System.getProperty(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		Frame frame;
		frame = new Frame() {
			protected void processWindowEvent(WindowEvent e) {
				super.processWindowEvent(e);
				if (e.getID() == WindowEvent.WINDOW_CLOSING) {
					System.exit(0);
				}
			}
			public synchronized void setTitle(String title) {
				super.setTitle(title);
				enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			}
		};
		frame.setTitle("アプレット フレーム");
		frame.add(applet, BorderLayout.CENTER);
		applet.init();
		applet.start();
		frame.setSize(1, 1);

		//ウィンドウの中心に置く
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
		frame.setVisible(true);
    }

	public String chkID(String cd) {
		// A session string longer than 4 characters loses its first 4, or 11 when it starts with
		// "?TYPE" or "?type", e.g. "?id=abc123" gives "abc123".
		if(cd.length() > 4){ //セッションID
			int del = 4;
			if(cd.startsWith("?TYPE")) del += 7; 
			else if(cd.startsWith("?type")) del += 7; 
			cd = cd.substring(del);
		}
		userId = cd;
		errMsgFlg = 0;
		// A "standalone" prefix opens the local connection with the rest of the text; anything
		// else is used as the servlet key, tried up to five times.
		if(cd.startsWith("standalone")){
			sConnection(cd.substring("standalone".length()));
		} else {
			for(int c=0;c<5;c++){
				if(srvConnection(cd) == 0) break;
			}
		}

		return cd;
	}

	public void setbuildNo(String buildNo) {
		// When java.vendor starts with "sun", the JVM version replaces the given build number;
		// error exits later append their own tags to userVm.
		String vendor = System.getProperty("java.vendor").toLowerCase();
		if(vendor.startsWith("sun")){
			buildNo = System.getProperty("java.version");
		}
		userVm = System.getProperty("java.vendor")+buildNo;
	}

	static String reloadflg=new String();	//リロードボタン判定用
	boolean msgv=false; 					//メッセージ表示領域の有無
	String  msg=null;						//学習者に向けてのメッセージ
	boolean isStandalone=false;
	String	name;
	URL		courseBase;
	static String titlef;
	BufferedInputStream frFh;
	/**
	 * Static, so frame data persists from readFrameScn on one page to judgment on the next until
	 * judgment clears it.
	 */
	static FrameData frdata=null;
	long	startTime=0;
	static String passWord=new String();	//パスワード
	static	String	coursePath=new String();    //コースパス
	static	String	framePath=new String();		//フレームId
	static	String	dname=new String();			//表示中のフレームのディレクトリ名
	/**
	 * Tries left in the current frame; zero or less means no answers are taken.
	 */
	static	int		shikouKaisu=0;		//試行回数
	static	FlowControl mainFlw=null;	//フローコントロール
	/**
	 * Flow history used to restart; returned by endCai and endCourse.
	 */
	static  String reopeningInfo= new String();	//再開用のフレーム履歴
	static	AppletContext appletContext;
	static	StandaloneConnection net=null;
	static	String reStartFile=new String();
	static int mainFlwT=0;
	static String userId=null;
	static String userVm=null;
	static int errMsgFlg=0;
	/**
	 * Per-question category, matched decision line (256 = not judged) and learner input, sized in
	 * setNumberOfQuestions.
	 */
	char []category;
	int []agreementLine;
	String []learnerAnswer;
	String nextFrame;			//次に遷移させるフレーム名
	MessageControl frmsg;
	/**
	 * Set once the message has been fetched, so the next setNumberOfQuestions reports the retry
	 * state.
	 */
	boolean msgVf=false;
	/**
	 * Message display time in milliseconds, taken from the frame in judgment.
	 */
	int presentationTime;
	static boolean timeOverf=false;
	static boolean timeControlFlg=true;
	static boolean titlePresentationFlg=true;
	static boolean endRestartFlg=false;
	boolean unInputFlg=false;
	Label label = new Label();
	static SstVariable sst;
	LearningControlBeanInfo dmy = new LearningControlBeanInfo();
	static String CourseName=new String();
	static String CourseVer=new String();
	static String CourseRenewDay=new String();
	/**
	 * Gate for setNumberOfQuestions: cleared there and set again after loading, judging or a
	 * refused password.
	 */
	boolean studyReady=false;
	boolean flgtl=false;
	static String tpath=null;
	static String standaloneSST=null;
	static ServletConnection srvcon=null;
	}
