/*
 * Checks start-up and timers. The start page shows the title frame and then d0000001, unless a
 * Title presentation param of false skips the title. The input, answer-prohibition and message
 * timers are expected in milliseconds as set by frame.scn, and zero when Time control is false.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startPageLeadsToTitleThenFirstFrame() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		assertEquals("t0000001", frame(host));
		// The title frame is in mode 2, so step presses next there instead of typing an answer.
		assertEquals(2, host.mode);
		host.next();
		assertEquals("d0000001", frame(host));
	}

	@Test
	public void withoutTitlePresentationFirstFrameComesDirectly() throws Exception {
		PageHost host = start(copyWithParams("<param name=\"Title presentation\" value=\"false\">"), null, null);
		assertEquals("d0000001", frame(host));
	}

	@Test
	public void timersComeFromFrameScn() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		walkTo(host, "d0000002", "");
		assertEquals(60000, host.cai.getInputTimer());
		assertEquals(2000, host.cai.getAnswerProhibitionTime());
		type(host, "12");
		host.answer();
		// The message timer is checked only after a judgment, once a message has been shown.
		assertEquals(3000, host.cai.getMessageViewTimer());
	}

	@Test
	public void timersAreZeroWithoutTimeControl() throws Exception {
		PageHost host = start(copyWithParams("<param name=\"Time control\" value=\"false\">"), null, null);
		walkTo(host, "d0000002", "");
		assertEquals(0, host.cai.getInputTimer());
		assertEquals(0, host.cai.getAnswerProhibitionTime());
		type(host, "12");
		host.answer();
		assertEquals(0, host.cai.getMessageViewTimer());
	}
}
