/*
 * Drives LearningControl, FlowControl, FrameData, CaiTimer and RandomVariable against the example
 * course in ../examples/course/c0000001. The course is used in place, as a temporary copy built by
 * copy, or through a local HTTP server. page builds an applet with a minimal stub and calls init,
 * and answerD0000041 opens a start page and then a question page to return the judgment message.
 * Static fields of LearningControl such as mainFlw, framePath, sst and coursePath carry state
 * between calls and tests, so each test sets what it relies on.
 */
package jp.gr.study.webtime;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LearningControlTest {
	/**
	 * toURI ends the path with '/' only when the folder exists, which page and the tests need when
	 * they append file names.
	 */
	static final String BASE = new File("../examples/course/c0000001/").toURI().toString();

	/** course だけを持つページ（BASE からの相対、または URL）のアプレットを作って init する */
	static LearningControl page(String page, String course) {
		LearningControl lc = new LearningControl();
		lc.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// A page starting with file: or http: is used as given; anything else is resolved
			// under BASE.
			public URL getDocumentBase() { try { return new URL(page.startsWith("file:") || page.startsWith("http:") ? page : BASE + page); } catch(Exception e) { throw new IllegalStateException(e); } }
			// The code base is the folder that holds the document.
			public URL getCodeBase() { try { return new URL(getDocumentBase(), "."); } catch(Exception e) { throw new IllegalStateException(e); } }
			// Only the course parameter has a value; every other parameter is null.
			public String getParameter(String name) { return name.equals("course") ? course : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		lc.init();
		return lc;
	}

	/** c0000001 の files だけを写したコースのフォルダ（URL は File の形で） */
	static Path copy(String... files) throws IOException {
		// Parent folders are created first so nested names such as d0000041/frame.scn can be
		// copied.
		Path from = Paths.get("../examples/course/c0000001"), to = Files.createTempDirectory("course");
		for(String f : files) {
			Files.createDirectories(to.resolve(f).getParent());
			Files.copy(from.resolve(f), to.resolve(f));
		}
		return to;
	}

	/** 開始ページから始めて、base の d0000041 のページで答え、そのメッセージを返す */
	static String answerD0000041(String base, String answer) {
		// The start page is opened and its title frame chosen before the question page is built.
		page(base + "start.html", "start").chkTitleFrame();
		LearningControl.framePath = "d0000041";	// frame.scn は framePath のフレームから読む
		LearningControl q = page(base + "d0000041/text.html", null);
		q.setMsgArea(true);
		assertEquals(0, q.setNumberOfQuestions());
		assertNotNull(q.judgment(1, answer));
		return q.getMessage();
	}

	@Test
	public void mainStartsOnPageGivenAsArgument() {
		// The course is passed through a system property and cleared in finally so it does not
		// leak into later tests.
		System.setProperty("course", "start");
		try {
			LearningControl.main(new String[] {BASE + "start.html"});
		} finally {
			System.clearProperty("course");
		}
		assertEquals(BASE, LearningControl.coursePath);
	}

	@Test
	public void standaloneLoginWithoutSstGetsOneFromConnection() {
		LearningControl lc = page("start.html", "start");
		lc.chkID("?id=standalone");
		assertNotNull(LearningControl.sst);
		assertEquals(BASE + "t0000001/text.html", lc.chkTitleFrame());
	}

	@Test
	public void historyOfSubFlowOnItsTitleKeepsFirstFrame() {
		LearningControl.mainFlw = new FlowControl(BASE, "f0000001.flw", null);
		FlowControl sub = new FlowControl(BASE, "f0000003.flw", null);
		sub.getStartDispPath(0, 0);
		assertEquals("t0000003", sub.getStartDispPath(1, 0));
		assertEquals("f0000003,1", sub.getFrameHistory(""));
		assertEquals("d0000021", sub.getNextFrame());
	}

	@Test
	public void gotoRunsTargetEntryJob() {
		FlowControl sub = new FlowControl(BASE, "f0000005.flw", null);
		sub.getStartDispPath(0, 0);
		assertEquals("d0000031", sub.getStartDispPath(1, 0));
		assertEquals(1, sub.sst.getV("INT03", 0));
	}

	@Test
	public void questionFrameWithoutTrialsJudgesWithMessages() {
		assertEquals("せいかい！", answerD0000041(BASE, "4"));
	}

	@Test
	public void judgmentGoesOnWithoutMessageFileOrPastEmptyMessage() throws Exception {
		Path c = copy("course.cap", "f0000001.flw", "d0000041/frame.scn");
		assertEquals("", answerD0000041(c.toFile().toURI().toString(), "4"));	// kr.msg がない
		// The second line pairs a code with the text the test expects back for the answer 5.
		Files.write(c.resolve("d0000041/kr.msg"), "00000001\r\n00000002  ざんねん\r\n".getBytes("Shift_JIS"));
		assertEquals("ざんねん", answerD0000041(c.toFile().toURI().toString(), "5"));
	}

	@Test
	public void frameScnArrivingInPiecesIsReadWhole() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", x -> {
			byte[] b = Files.readAllBytes(Paths.get("../examples/course/c0000001" + x.getRequestURI().getPath()));
			int first = x.getRequestURI().getPath().endsWith(".scn") ? b.length - 3 : b.length;	// frame.scn の最後の3バイトは遅れて届く
			// The full length is declared up front, then the last three bytes of frame.scn follow
			// after a 300 ms pause, so a reader that stops at the first short read would miss
			// them.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b, 0, first);
			x.getResponseBody().flush();
			try { Thread.sleep(300); } catch(InterruptedException e) { }
			x.getResponseBody().write(b, first, b.length - first);
			x.close();
		});
		s.start();
		try {
			assertEquals("ざんねん。こたえは 4 です。", answerD0000041("http://localhost:" + s.getAddress().getPort() + "/", "5"));
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void frameHeaderSkipsUnknownBlocksByTheirLength() throws Exception {
		LearningControl.mainFlw = new FlowControl(BASE, "f0000001.flw", null);	// 配点と目標は学習者の SST に数える
		byte[] scn = Files.readAllBytes(Paths.get("../examples/course/c0000001/d0000002/frame.scn"));
		byte[] more = "CTXX\0\0\0\2abDESE\0\0\0\3xyz".getBytes("ISO-8859-1");	// PO（解答禁止時間）の後に入れる
		// The new buffer holds the first 53 bytes of frame.scn, then the extra blocks, then the
		// rest of the file.
		ByteBuffer b = ByteBuffer.allocate(scn.length + more.length).put(scn, 0, 53).put(more).put(scn, 53, scn.length - 53);
		// The big-endian int at offset 33 is raised by the number of inserted bytes.
		b.putInt(33, b.getInt(33) + more.length);
		FrameData f = new FrameData();
		f.setFrameData(new BufferedInputStream(new ByteArrayInputStream(b.array())), 1);
		assertEquals(3, f.presentationTime);
		assertEquals(1, f.questionNo);
		assertEquals(4, f.numberOfDivergence);
	}

	@Test
	public void startWithEmptyStartStringOrWithoutCourseCap() {
		LearningControl lc = page("start.html", "start");
		lc.chkID("?id=standalone");
		// new String("") is an empty string that is a separate object from the literal, so the
		// call cannot depend on identity with "".
		assertEquals(BASE + "t0000001/text.html", lc.chkTitleFrame(new String("")));	// ページのスクリプトが渡す空文字列
		assertEquals("busy.", page("d0000001/start.html", "start").chkTitleFrame());	// course.cap のないフォルダ
	}

	@Test
	public void flowControlStartsFromCourseCapMain() {
		assertEquals("t0000001", new FlowControl(BASE, "f0000001.flw", null).getStartFramePath(BASE + "course.cap"));
	}

	/**
	 * The timeout turns an endless search through the empty sub flow into a failure instead of a
	 * hang.
	 */
	@Test(timeout = 10000)
	public void resumeAtEmptySubFlowGoesOnToNextLine() throws Exception {
		Path c = copy("course.cap");
		// Each flow line holds a number, a tab and a frame or flow name; f0000002 holds only Start
		// and End.
		Files.write(c.resolve("f0000001.flw"), ";r\r\n       0\tStart\r\n       1\td0000001\ta\r\n       2\tf0000002\r\n       3\td0000003\tb\r\n       4\tEnd\r\n".getBytes());
		Files.write(c.resolve("f0000002.flw"), ";e\r\n       0\tStart\r\n       1\tEnd\r\n".getBytes());
		assertEquals("d0000003", page(c.toFile().toURI() + "start.html", "start").getBeginFramePath("f0000001,2"));
	}

	@Test
	public void teacherCallPasswordWithoutCoursePassword() throws Exception {
		Path c = copy("f0000001.flw");
		// This course.cap names only the course and the main flow, with no password entry.
		Files.write(c.resolve("course.cap"), "COURSE\tc\r\nMAIN\tf0000001.flw\r\n".getBytes());
		LearningControl lc = page(c.toFile().toURI() + "start.html", "start");
		assertEquals(c.toFile().toURI() + "t0000001/text.html", lc.chkTitleFrame());
		// A wrong password gives Invalid, and a null password then moves on to the next frame.
		assertEquals("Invalid", lc.getNextFrame("sensei"));
		assertEquals(c.toFile().toURI() + "d0000001/text.html", lc.getNextFrame((String)null));
	}

	@Test
	public void caiTimerWakesWaitingThread() throws Exception {
		// A 50 ms timer should release waitTimer well within the 5 s bound.
		CaiTimer t = new CaiTimer(50);
		t.setDaemon(true);
		t.start();
		long s = System.currentTimeMillis();
		t.waitTimer();
		assertTrue(System.currentTimeMillis() - s < 5000);
	}

	@Test
	public void randomVariableGivesEachNumberOnceBeforeRepeating() {
		RandomVariable r = new RandomVariable(5);
		boolean[] seen = new boolean[5];
		for(int i = 0; i < 5; i++) {
			int n = r.getNextNum();
			// Each number 0-4 must appear once in the first five draws; the sixth only has to stay
			// in range.
			assertFalse(seen[n]);
			seen[n] = true;
		}
		int n = r.getNextNum();
		assertTrue(n >= 0 && n < 5);
	}
}
