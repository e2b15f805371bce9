/*
 * Static helpers that tests import to drive a PageHost the way a learner would. start opens a URL
 * after stopping the previous host's timers. type fills the numbered answer applets. step and
 * walkTo advance a page with either the ANSWERS table or a password. waitFor polls a condition on
 * the AWT event thread. served starts one RecordsServer on demand, which all server tests share,
 * and records reads a learner's log from that server's data folder.
 */
package jp.gr.study.example;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.gr.study.stub.RecordsServer;

/** ページホストを学習者のように操作する手助け */
class HostSupport {
	/**
	 * A file: URL of the course folder, resolved against the working directory, so tests must run
	 * from the folder that holds course.
	 */
	static final String COURSE = new File("course").toURI().toString();
	/**
	 * Right answers by frame folder name. type puts them into m_11_1, m_11_2 and so on in order,
	 * so d0000004 gets 3 and then 4.
	 */
	static final Map<String, String[]> ANSWERS = Map.of("d0000002", new String[] {"7"}, "d0000004", new String[] {"3", "4"},
		"d0000041", new String[] {"4"}, "d0000042", new String[] {"8"}, "d0000043", new String[] {"5"}, "d0000011", new String[] {"9"});

	static RecordsServer server;
	static PageHost last;

	/** 記録サーバ（教師のパスワード kyoushi、戻り先は c0000001 の開始ページ） */
	static String served(String page) throws Exception {
		// Port 0 lets the system pick a free port. The server is kept in the static field, so
		// later tests reuse both it and its sst map.
		if(server == null) server = new RecordsServer(0, Paths.get("."), Files.createTempDirectory("records"), "kyoushi", "c0000001/start.html").start();
		return "http://localhost:" + server.port() + "/course/" + page;
	}

	static String records(String learner) throws Exception {
		Path f = server.data.resolve(learner + ".log");
		return Files.exists(f) ? Files.readString(f) : "";
	}

	/** c0000001 の写しを作り、開始ページに params を加えて、その URL を返す */
	static String copyWithParams(String params) throws Exception {
		Path from = Paths.get("course/c0000001"), to = Files.createTempDirectory("course").resolve("c0000001");
		try(java.util.stream.Stream<Path> files = Files.walk(from)) {
			// Files.walk yields the starting folder before its contents, so each directory is
			// created before the files inside it are copied.
			for(Path f : (Iterable<Path>)files::iterator) Files.copy(f, to.resolve(from.relativize(f).toString()));
		}
		String start = new String(Files.readAllBytes(from.resolve("start.html")), "Shift_JIS");
		// The params are inserted right after the course param tag. The page is read and written
		// as Shift_JIS so its other text is written back in the same encoding.
		Files.write(to.resolve("start.html"), start.replace("<param name=\"course\" value=\"start\">", "<param name=\"course\" value=\"start\">" + params).getBytes("Shift_JIS"));
		return to.resolve("start.html").toUri().toString();
	}

	static String frame(PageHost host) {
		String[] p = host.page.getPath().split("/");
		// The frame is the folder that holds the page. For .../c0000001/d0000002/text.html,
		// p[length - 2] is d0000002.
		return p[p.length - 2];
	}

	static void type(PageHost host, String... answers) {
		for(int i = 0; i < answers.length; i++)
			((TextField)((Container)host.getApplet("m_11_" + (i + 1))).getComponent(0)).setText(answers[i]);
	}

	static PageHost start(String url, String learner, String saved) throws Exception {
		if(last != null) last.stopTimers();	// 前のテストのページのタイマーが後のテストで動かないように
		PageHost host = last = new PageHost(learner, saved);
		host.open(url);
		return host;
	}

	/** ホストのタイマーが done にするまで（10秒まで）待つ */
	static void waitFor(BooleanSupplier done) throws Exception {
		boolean[] d = {false};
		for(int i = 0; i < 100 && !d[0]; i++) {
			Thread.sleep(100);
			// The condition is checked through invokeAndWait, so host state is read on the AWT
			// event thread and not on the test thread. 100 tries of 100 ms give the 10-second
			// limit.
			EventQueue.invokeAndWait(() -> d[0] = done.getAsBoolean());
		}
		if(!d[0]) throw new AssertionError("timed out");
	}

	/** 今のページを正しく進め、結果を返す */
	static String step(PageHost host, String password) {
		// Modes 0 and 5 take a typed answer, and any other mode is advanced with the password and
		// next. A frame with no entry in ANSWERS passes null to type, which then fails on
		// answers.length.
		if(host.mode == 0 || host.mode == 5) {
			type(host, ANSWERS.get(frame(host)));
			return host.answer();
		}
		host.pass.setText(password);
		return host.next();
	}

	/** frame のページに着くまで進める */
	static void walkTo(PageHost host, String frame, String password) {
		// Gives up after 30 steps and reports the page it stopped at.
		for(int i = 0; i < 30 && !frame(host).equals(frame); i++) step(host, password);
		if(!frame(host).equals(frame)) throw new AssertionError("not reached " + frame + " at " + host.page);
	}
}
