/*
 * Loads a course page from a URL, builds every applet named in its applet tags inside one AWT
 * window, and makes the LearningControl calls for the page through the answer, next, back and quit
 * buttons. open tears down the previous page and creates and initialises the new applets. It then
 * either starts the course on a start page or calls prepare, which reads the question mode and
 * arms Swing timers for the answer ban and the answer deadline. Each button handler ends in go,
 * which shows a message or opens the next page, so control keeps cycling between open and the
 * handlers. The cai, applets, timers and saved fields are shared by all these steps.
 */
package jp.gr.study.example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import jp.gr.study.webtime.LearningControl;

/**
 * ページホスト（スタンドイン）: Java プラグイン付きのブラウザとページのスクリプトの代わり。
 * ページの &lt;applet&gt; からアプレットを作って1つのウィンドウに表示し、
 * スクリプトがしていた LearningControl の呼び出しをボタンから行う。
 *
 *   java -Dfile.encoding=MS932 -cp … jp.gr.study.example.PageHost 開始ページのURL [学習者ID | standalone [保存したSST]]
 *
 * 学習者IDがなければログインせず、記録も送らない。
 * フレームのタイマー（解答禁止、解答待ち、メッセージ表示）もスクリプトの代わりに動かす。
 */
public class PageHost implements AppletContext {
	/**
	 * Group 1 is the attribute text of the tag, and group 2 is its body, where the param tags are.
	 */
	static final Pattern APPLET = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>");
	static final Pattern PARAM = Pattern.compile("(?is)<param\\b([^>]*)>");
	/**
	 * Only double-quoted attribute values are read.
	 */
	static final Pattern ATTR = Pattern.compile("(?is)([\\w-]+)\\s*=\\s*\"([^\"]*)\"");
	static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");
	/**
	 * Any password input on the page makes next send the text of the pass field.
	 */
	static final Pattern PASSWORD = Pattern.compile("(?is)<input[^>]*type\\s*=\\s*\"?password");
	static final Pattern FRAME = Pattern.compile("(?is)<frame\\b[^>]*\\bsrc\\s*=\\s*\"([^\"]*)\"");

	final String learner;
	final boolean standalone;
	/** スタンドアローンで保存するSST文字列（中断で更新） */
	public String saved;
	public URL page;
	public String message = "";
	public LearningControl cai;
	/**
	 * Holds the last result of setNumberOfQuestions, which prepare uses to decide which buttons
	 * are enabled.
	 */
	public int mode;
	/**
	 * Applets by name in page order; cai is one of them too.
	 */
	final Map<String, Applet> applets = new LinkedHashMap<>();
	boolean password;
	final Frame window = new Frame();
	final TextArea text = new TextArea("", 6, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
	final Panel body = new Panel();
	final TextField pass = new TextField(12);
	final Label line = new Label();
	final Button answer = new Button("解答"), next = new Button("次へ"), back = new Button("戻る"), quit = new Button("中断");
	/** 今のページの解答禁止と解答待ちのタイマー（ページを離れるか解答すると止める） */
	final List<Timer> timers = new ArrayList<>();
	/** 判定のメッセージを消すタイマー（別のメッセージを出すと止める） */
	final Timer clear = new Timer(0, e -> show(""));

	public PageHost(String learner, String saved) {
		this.learner = learner;
		this.standalone = "standalone".equals(learner);
		this.saved = saved;
		CookieHandler.setDefault(new CookieManager());	// ブラウザのようにセッションクッキーを保つ
		pass.setEchoChar('*');
		text.setEditable(false);
		Panel buttons = new Panel(new BorderLayout());
		Panel keys = new Panel();
		keys.add(answer);
		keys.add(back);
		keys.add(next);
		keys.add(quit);
		buttons.add(line, BorderLayout.CENTER);
		buttons.add(keys, BorderLayout.SOUTH);
		window.add(text, BorderLayout.NORTH);
		window.add(body, BorderLayout.CENTER);
		window.add(buttons, BorderLayout.SOUTH);
		window.setSize(640, 480);
		// clear fires once, after the delay set in answer.
		clear.setRepeats(false);
		answer.addActionListener(e -> answer());
		next.addActionListener(e -> next());
		back.addActionListener(e -> back());
		quit.addActionListener(e -> quit());
	}

	/** ページを読み込み、アプレットを作って、ページのスクリプトの初めの部分を行う */
	public void open(String url) throws IOException {
		int hash = url.indexOf('#');
		// A '#' part is cut from the URL before loading and kept, '#' included, as the SST given
		// to setStandaloneSST on non-start pages in standalone mode.
		String sst = hash < 0 ? null : url.substring(hash);
		page = new URL(hash < 0 ? url : url.substring(0, hash));
		System.out.println("ページ: " + page);
		String html;
		try(InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), "Shift_JIS");
		}
		Matcher m = APPLET.matcher(html);
		Matcher f = FRAME.matcher(html);
		if(!m.find() && f.find()) {	// フレームセットだけのページは最初のフレームを開く
			open(new URL(page, f.group(1)).toString());
			return;
		}
		// From here on, the old page's timers, applets and components are removed.
		stopTimers();
		for(Applet a : applets.values()) {
			a.stop();
			a.destroy();
		}
		applets.clear();
		body.removeAll();
		cai = null;
		for(m.reset(); m.find(); ) {
			// A case-insensitive map makes CODE and code the same key; param values go into the
			// same map and override attributes with the same name.
			Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			attributes(m.group(1), params);
			for(Matcher p = PARAM.matcher(m.group(2)); p.find(); ) {
				Map<String, String> a = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				attributes(p.group(1), a);
				params.put(a.get("name"), a.get("value"));
			}
			Applet a;
			try {
				// The class is loaded by the name in code, with any .class ending removed, and
				// built through its no-argument constructor.
				a = (Applet)Class.forName(params.get("code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
			} catch(ReflectiveOperationException e) {
				throw new IOException(e);
			}
			// codebase is resolved against the page and defaults to the page's folder.
			URL code = new URL(page, params.getOrDefault("codebase", "."));
			a.setStub(new AppletStub() {
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return page; }
				public URL getCodeBase() { return code; }
				public String getParameter(String name) { return params.get(name); }
				public AppletContext getAppletContext() { return PageHost.this; }
				public void appletResize(int width, int height) { }
			});
			// A missing width or height counts as 1, and only applets larger than 1 by 1 are
			// placed in the window; the others still run.
			a.setSize(Integer.parseInt(params.getOrDefault("width", "1")), Integer.parseInt(params.getOrDefault("height", "1")));
			// Applets are keyed by their name, or by code if they have none, so answer can find
			// fields such as m_11_1.
			applets.put(params.getOrDefault("name", params.get("code")), a);
			if(a instanceof LearningControl) cai = (LearningControl)a;
			if(a.getWidth() > 1 && a.getHeight() > 1) body.add(a);
		}
		// init and start run only after every applet is built and registered, so getApplet and
		// getApplets see the whole page from the start.
		for(Applet a : applets.values()) {
			a.init();
			a.start();
		}
		password = PASSWORD.matcher(html).find();
		if(password) body.add(pass);
		Matcher t = TITLE.matcher(html);
		window.setTitle(t.find() ? t.group(1) : page.toString());
		// Removes the head and applet blocks, then all remaining tags, and collapses the space
		// around line breaks.
		text.setText(html.replaceAll("(?is)<head>.*?</head>|<applet\\b.*?</applet>", "").replaceAll("<[^>]*>", "").replaceAll("\\s*\\n\\s*", "\n").trim());
		window.validate();
		window.setVisible(true);
		// On a start page, the saved SST (standalone) or a login with the learner ID comes before
		// chkTitleFrame, whose result opens the first frame.
		if("start".equals(cai.getParameter("course"))) {	// 開始ページ
			// The saved string is sent with a leading '#', the same form the URL part has.
			if(standalone && saved != null) cai.setStandaloneSST("#" + saved);
			else if(learner != null) cai.chkID("?id=" + learner);
			go(cai.chkTitleFrame());
			return;
		}
		cai.setBgColor(null);
		cai.setMsgArea(true);
		if(standalone) cai.setStandaloneSST(sst);
		prepare();
	}

	static void attributes(String s, Map<String, String> to) {
		for(Matcher a = ATTR.matcher(s); a.find(); ) to.put(a.group(1), a.group(2));
	}

	void prepare() {
		mode = cai.setNumberOfQuestions();
		System.out.println("setNumberOfQuestions: " + mode);
		// Answer is enabled for modes 0 and 5, next for 1 and 2 when getNxDispMode is 0, and back
		// when getDispMode is 0; timers are armed only for modes 0 and 5.
		answer.setEnabled(mode == 0 || mode == 5);
		next.setEnabled((mode == 1 || mode == 2) && cai.getNxDispMode() == 0);
		back.setEnabled(cai.getDispMode() == 0);
		if(mode != 0 && mode != 5) return;
		int prohibition = cai.getAnswerProhibitionTime();
		if(prohibition > 0) {	// 解答禁止の間は解答ボタンと他のアプレットを止める
			answer.setEnabled(false);
			permit(1);
			after(prohibition, () -> {
				answer.setEnabled(true);
				permit(0);
			});
		}
		if(cai.getInputTimer() > 0) after(cai.getInputTimer(), () -> {	// 時間切れ
			cai.setTimeOverFlg();
			answer();
		});
	}

	void permit(int flag) {
		// setCaiPermission is called by reflection on every applet except cai, with 1 while
		// answering is banned and 0 when the ban ends.
		for(Applet a : applets.values())
			if(a != cai) call(a, "setCaiPermission", flag);
	}

	/** ms ミリ秒後にイベントスレッドで一度だけ job を行う */
	void after(int ms, Runnable job) {
		// Each timer is kept in timers so stopTimers can cancel it when the page changes or an
		// answer is given.
		Timer t = new Timer(ms, e -> job.run());
		t.setRepeats(false);
		timers.add(t);
		t.start();
	}

	void stopTimers() {
		for(Timer t : timers) t.stop();
		timers.clear();
	}

	void show(String s) {
		// Showing any message cancels a pending clear, so an older timer cannot wipe a newer
		// message.
		clear.stop();
		message = s;
		line.setText(s);
		if(s.length() > 0) System.out.println("メッセージ: " + s);
	}

	/** スクリプトの呼び出し結果に従って次のページを開く */
	String go(String result) {
		System.out.println("結果: " + result);
		try {
			// null, busy. and relogin. keep the current page and only show a notice, and finished.
			// shows an end message. A leading J is stripped before the URL is opened, and Invalid
			// keeps the page.
			if(result == null || result.equals("busy.") || result.equals("relogin.")) show("いまは つづけられません（" + result + "）");
			else if(result.startsWith("finished.")) show("おわりました");
			else if(result.startsWith("J")) open(result.substring(1));
			else if(!result.equals("Invalid")) open(result);
		} catch(IOException e) {
			show("ページを ひらけません: " + e);
		}
		return result;
	}

	static Object call(Applet a, String method, Object... args) {
		try {
			// Picks the first public method with that name and argument count; invoke unboxes
			// arguments such as an Integer flag. A missing method gives null.
			for(java.lang.reflect.Method m : a.getClass().getMethods())
				if(m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(a, args);
			return null;
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 解答: 問題 i の解答を m_11_i から取って判定する */
	public String answer() {
		stopTimers();
		show("");
		String r;
		int i = 1;
		// judgment is called for question 1, 2 and onward while it returns Tray; a missing m_11_i
		// field is judged with an empty answer.
		do {
			Applet field = applets.get("m_11_" + i);
			r = cai.judgment(i, field == null ? "" : (String)call(field, "getCaiAnswer"));
			System.out.println("judgment(" + i++ + "): " + r);
		} while("Tray".equals(r));
		show(cai.getMessage());
		// A positive view time clears the message after that many milliseconds.
		if(cai.getMessageViewTimer() > 0) {
			clear.setInitialDelay(cai.getMessageViewTimer());
			clear.start();
		}
		// Any result except Invalid moves on through go.
		if(!r.equals("Invalid")) return go(r);
		int m = cai.setNumberOfQuestions();
		// On Invalid the mode is read again, and modes 3 and 4 rerun prepare. Then every m_11_j
		// field from 1 upward gets setCaiPermission(0) until a number has no field.
		if(m == 3 || m == 4) prepare();
		for(int j = 1; applets.get("m_11_" + j) != null; j++) call(applets.get("m_11_" + j), "setCaiPermission", 0);
		return r;
	}

	public String next() {
		show("");
		// On Invalid the page stays, a password message is shown, and prepare runs again.
		String r = password ? cai.getNextFrame(pass.getText()) : cai.getNextFrame();
		if(r.equals("Invalid")) {
			show("パスワードが ちがいます");
			prepare();
		}
		return go(r);
	}

	public String back() {
		show("");
		return go(cai.getBackFrame());
	}

	/** 中断: 再開情報と、スタンドアローンでは保存するSST文字列を表示する */
	public String quit() {
		stopTimers();
		String r = cai.endCai();
		String s = standalone ? cai.getStandaloneSST() : null;
		// The leading insdy:s_end marker is removed before the string is kept in saved, so it can
		// be given again as the third argument.
		if(s != null) saved = s.replaceFirst("^insdy:s_end", "");
		show("ちゅうだんしました（" + r + "）" + (s == null ? "" : " SST: " + saved));
		return r;
	}

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return applets.get(name); }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(applets.values()); }
	public void showDocument(URL url) { System.out.println("showDocument: " + url); }
	public void showDocument(URL url, String target) { showDocument(url); }
	public void showStatus(String status) { System.out.println(status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

	public static void main(String[] args) throws IOException {
		// args[0] is the start URL, args[1] the learner ID or standalone, and args[2] a saved SST;
		// missing ones are null.
		PageHost host = new PageHost(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
		host.window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		host.open(args[0]);
	}
}
