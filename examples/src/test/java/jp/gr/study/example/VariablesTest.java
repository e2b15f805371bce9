/*
 * Checks session variables after d0000002 is answered wrongly and then rightly. It also
 * round-trips several names through setSstV and getSstV and checks the learning position, display
 * mode and reload-flag getters.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

import jp.gr.study.webtime.LearningControl;

public class VariablesTest {
	@Test
	public void answersCountAndVariablesRoundTrip() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		walkTo(host, "d0000002", "");
		type(host, "12");
		host.answer();
		type(host, "7");
		host.answer();
		LearningControl cai = host.cai;
		assertEquals("1", cai.getSstV("INT01"));
		assertEquals("1", cai.getSstV("INT02"));
		assertEquals("20", cai.getSstV("HAI"));
		assertEquals("10", cai.getSstV("SCR"));
		assertEquals("1", cai.getSstV("Q01"));
		assertEquals("2", cai.getSstV("Q02"));
		assertEquals("1", cai.getSstV("K01"));
		assertEquals("0", cai.getSstV("S01"));
		assertEquals("7", cai.getSstV("L00"));
		// Each row is the name, the value set and the value expected back. F01 turns true into 1,
		// and the other rows come back unchanged.
		for(String[] v : new String[][] {{"INT05", "42", "42"}, {"F01", "true", "1"}, {"D01", "2.5", "2.5"}, {"L01", "さん", "さん"},
				{"ANS", "9", "9"}, {"CLS", "3", "3"}, {"NO.", "12345", "12345"}}) {
			cai.setSstV(v[0], v[1]);
			assertEquals(v[0], v[2], cai.getSstV(v[0]));
		}
	}

	@Test
	public void positionModesAndReloadFlag() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		walkTo(host, "d0000001", "");
		assertEquals(1, host.cai.getDispMode());
		host.next();
		// Position 0 is expected to give the flow title with f0000001, and position 1 the frame
		// title with d0000002.
		assertEquals("さんすうのれんしゅう(f0000001)", host.cai.getLearningPosition(0));
		assertEquals("たしざん(d0000002)", host.cai.getLearningPosition(1));
		assertEquals(0, host.cai.getDispMode());
		assertEquals(0, host.cai.getNxDispMode());
		// After reloadflg(9, 5, 0), hour reads 9 and min reads 5. After all zeros, sec reads no.
		host.cai.reloadflg(9, 5, 0);
		assertEquals("5", host.cai.getreloadflg("min"));
		assertEquals("9", host.cai.getreloadflg("hour"));
		host.cai.reloadflg(0, 0, 0);
		assertEquals("no.", host.cai.getreloadflg("sec"));
	}
}
