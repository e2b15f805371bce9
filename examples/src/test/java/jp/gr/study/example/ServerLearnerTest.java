/*
 * Checks that a learner who quits mid-course resumes at the frame reached, through the SST the
 * shared server keeps per learner and course. A different learner on the same server starts again
 * from d0000001, and both of the first learner's answers are found in the log.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ServerLearnerTest {
	@Test
	public void learnerResumesWhereStopped() throws Exception {
		PageHost host = start(served("c0000001/start.html"), "taro", null);
		walkTo(host, "d0000002", "");
		type(host, "12");
		assertEquals("Invalid", host.answer());
		// step types the right 7 and moves on to d0000004.
		step(host, "");
		assertEquals("d0000004", frame(host));
		host.quit();
		assertNotNull(server.sst.get("taro/c0000001"));
		assertTrue(records("taro"), records("taro").contains("<answer>7</answer>"));
		assertTrue(records("taro"), records("taro").contains("<answer>12</answer>"));

		PageHost again = start(served("c0000001/start.html"), "taro", null);
		assertEquals("t0000001", frame(again));
		again.next();
		assertEquals("d0000004", frame(again));

		PageHost other = start(served("c0000001/start.html"), "hanako", null);
		assertEquals("t0000001", frame(other));
		other.next();
		assertEquals("d0000001", frame(other));
	}
}
