package jp.gr.study.webtime;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import org.junit.Test;

public class LearningControlTest {
	static final String BASE = new File("../examples/course/c0000001/").toURI().toString();

	/** course だけを持つページのアプレットを作って init する */
	static LearningControl page(String page, String course) {
		LearningControl lc = new LearningControl();
		lc.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { try { return new URL(BASE + page); } catch(Exception e) { throw new IllegalStateException(e); } }
			public URL getCodeBase() { try { return new URL(getDocumentBase(), "."); } catch(Exception e) { throw new IllegalStateException(e); } }
			public String getParameter(String name) { return name.equals("course") ? course : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		lc.init();
		return lc;
	}

	@Test
	public void mainStartsOnPageGivenAsArgument() {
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
		page("start.html", "start").chkTitleFrame();
		LearningControl.framePath = "d0000041";	// frame.scn は framePath のフレームから読む
		LearningControl q = page("d0000041/text.html", null);
		q.setMsgArea(true);
		assertEquals(0, q.setNumberOfQuestions());
		assertNotNull(q.judgment(1, "4"));
		assertEquals("せいかい！", q.getMessage());
	}

	@Test
	public void caiTimerWakesWaitingThread() throws Exception {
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
			assertFalse(seen[n]);
			seen[n] = true;
		}
		int n = r.getNextNum();
		assertTrue(n >= 0 && n < 5);
	}
}
