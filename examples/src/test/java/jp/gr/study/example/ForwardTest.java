/*
 * Drives one learner through the whole course from the start page and records each frame's folder
 * name. Every frame gets a correct answer or the password, except d0000002, which is answered
 * wrongly twice. The test then checks the order of the frames visited and two session variables.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ForwardTest {
	@Test
	public void fullRunVisitsEveryPart() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", null, null);
		List<String> seen = new ArrayList<>();
		String r = "";
		// The loop stops on a "finished." result or after 40 steps. A stuck flow therefore fails
		// at the assertions below instead of looping forever.
		for(int i = 0; i < 40 && !r.startsWith("finished."); i++) {
			seen.add(frame(host));
			// At d0000002, 5 is typed twice. The first try is expected to give "Invalid", and the
			// second try's result is kept. step is not used here because it would type the listed
			// right answer.
			if(frame(host).equals("d0000002")) {
				type(host, "5");
				assertEquals("Invalid", host.answer());
				type(host, "5");
				r = host.answer();
			} else r = step(host, "sensei");
		}
		assertEquals("finished.", r);
		String s = String.join(" ", seen);
		assertTrue(s, s.matches("t0000001 d0000001 d0000002 d0000003 d0000004 (d000004[123] ){2}t0000003 d0000021 d0000031 e0000003 d0000010 d0000011 e0000001"));
		assertEquals("2", host.cai.getSstV("INT02"));
		assertEquals("1", host.cai.getSstV("INT03"));
	}
}
