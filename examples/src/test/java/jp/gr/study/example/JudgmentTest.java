/*
 * Checks how answers are judged and how frames change. A typical wrong answer keeps the frame and
 * shows its message, and a right answer moves on. A one-second answer wait leads to the time-over
 * branch, and back returns to the earlier frame. The keypad applet types into the answer field
 * only while permitted. press and enabled search nested AWT containers for keypad buttons.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class JudgmentTest {
	@Test
	public void typicalWrongAnswerRetriesThenRightAnswerGoesOn() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		walkTo(host, "d0000002", "");
		type(host, "12");
		assertEquals("Invalid", host.answer());
		assertEquals("おしい！ かけざんでは なく たしざんです。もういちど。", host.message);
		assertEquals(0, host.mode);
		// After a wrong answer, the answer applet is expected to report an empty answer.
		assertEquals("", PageHost.call(host.getApplet("m_11_1"), "getCaiAnswer"));
		type(host, "7");
		assertTrue(host.answer().endsWith("/d0000004/text.html"));
		assertEquals("せいかい！ 3＋4＝7 です。", host.message);
		// d0000004 takes two fields. The order 4, 3 is the reverse of the ANSWERS entry, yet the
		// message shows it is also judged right.
		type(host, "4", "3");
		host.answer();
		assertEquals("せいかい！ 3 × 4 ＝ 12 です。", host.message);
	}

	@Test
	public void emptyAnswerAfterTimeOverTakesTimeOverBranch() throws Exception {
		// The test works on a copy so that editing frame.scn leaves the shared course as it was.
		String url = copyWithParams("");
		Path scn = Paths.get(new URI(url)).resolveSibling("d0000002/frame.scn");
		byte[] b = Files.readAllBytes(scn);
		// The bytes are read as ISO-8859-1 so that each character index equals the byte index. The
		// byte three past the first WT is set to 1, which the existing comment reads as a
		// one-second answer wait.
		b[new String(b, "ISO-8859-1").indexOf("WT") + 3] = 1;	// 解答待ち 1 秒
		Files.write(scn, b);
		PageHost host = start(url, null, null);
		walkTo(host, "d0000002", "");
		// No answer is typed. The test only waits for the host's timer to move away from d0000002.
		waitFor(() -> !frame(host).equals("d0000002"));
		assertEquals("じかんぎれです。", host.message);
		assertEquals("d0000003", frame(host));
	}

	@Test
	public void backReturnsToFirstFrame() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		walkTo(host, "d0000001", "");
		assertFalse(host.back.isEnabled());
		// On the first frame back is disabled, so back() is expected to return Invalid and stay on
		// the page.
		assertEquals("Invalid", host.back());	// 前のフレームがなければこのページのまま
		assertEquals("d0000001", frame(host));
		host.next();
		assertTrue(host.back.isEnabled());
		host.back();
		assertEquals("d0000001", frame(host));
		host.next();
		assertEquals("d0000002", frame(host));
	}

	/** 押せるキーだけが働く */
	static void press(Container keys, String label) {
		for(Component c : keys.getComponents()) {
			// Only enabled buttons with a matching label get the event. Nested containers are
			// searched recursively, so every matching button at any depth is pressed.
			if(c instanceof Button && c.isEnabled() && ((Button)c).getLabel().equals(label)) c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
			else if(c instanceof Container) press((Container)c, label);
		}
	}

	static boolean enabled(Container keys) {
		for(Component c : keys.getComponents())
			if(c instanceof Button ? c.isEnabled() : c instanceof Container && enabled((Container)c)) return true;
		return false;
	}

	@Test
	public void keypadTypesIntoAnswerField() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		walkTo(host, "d0000002", "");
		Container keys = host.getApplet("keys");
		// Right after d0000002 is reached, both the keys and the field are expected to be disabled
		// during the 2-second answer prohibition.
		assertFalse(enabled(keys) || host.answer.isEnabled());	// 解答禁止の 2 秒
		waitFor(() -> enabled(keys) && host.answer.isEnabled());
		// The two ← presses remove あまり and 3, leaving 12＋÷4. The full-width digit labels are
		// expected to arrive as ASCII digits.
		for(String k : new String[] {"１", "２", "＋", "３", "あまり", "←", "←", "÷", "４"}) press(keys, k);
		assertEquals("12＋÷4", PageHost.call(host.getApplet("m_11_1"), "getCaiAnswer"));
		// Permission 1 is expected to disable every key, so the ５ press below changes nothing.
		// Permission 0 enables them again.
		PageHost.call(host.getApplet("keys"), "setCaiPermission", 1);
		assertFalse(enabled(keys));
		press(keys, "５");
		assertEquals("12＋÷4", PageHost.call(host.getApplet("m_11_1"), "getCaiAnswer"));
		PageHost.call(host.getApplet("keys"), "setCaiPermission", 0);
		assertTrue(enabled(keys));
		// Setting permission 0 on the answer applet itself is expected to clear its text.
		PageHost.call(host.getApplet("m_11_1"), "setCaiPermission", 0);
		assertEquals("", PageHost.call(host.getApplet("m_11_1"), "getCaiAnswer"));
	}

	@Test
	public void minusKeyReachesJudgmentAsMinusSign() throws Exception {
		PageHost host = start(copyWithParams("<param name=\"Time control\" value=\"false\">"), null, null);
		walkTo(host, "d0000002", "");
		for(String k : new String[] {"９", "－", "４"}) press(host.getApplet("keys"), k);
		host.answer();
		// The keypad minus is expected to reach L00 as U+2212 MINUS SIGN, not as the ASCII hyphen.
		assertEquals("9\u22124", host.cai.getSstV("L00"));
	}
}
