/*
 * Runs the course against a RecordsServer and checks what reaches it. The cases are judgment
 * records, the teacher-password check, skipping the teacher-call frame when the stored SST flag is
 * set, and endCourse storing no SST. Jumps to another course, the way home and error reports are
 * also checked. courseServer builds a one-off course c0000009 from chosen c0000001 files plus a
 * given flow, on its own server, which each such test stops in finally.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import jp.gr.study.stub.RecordsServer;

public class ServerJobsTest {
	@Test
	public void eachJudgmentRecordReachesServer() throws Exception {
		PageHost host = start(served("c0000001/start.html"), "ichiro", null);
		walkTo(host, "d0000002", "");
		type(host, "12");
		host.answer();
		// The record is expected in the learner's log as soon as answer returns.
		assertTrue(records("ichiro"), records("ichiro").contains("judge=\"1\""));
		// The wrong 12 is logged with category 1 and match 2. The right 7 below is logged with
		// category C and match 1.
		assertTrue(records("ichiro"), records("ichiro").contains("<category>1</category><match>2</match><answer>12</answer>"));
		type(host, "7");
		host.answer();
		assertTrue(records("ichiro"), records("ichiro").contains("<category>C</category><match>1</match><answer>7</answer>"));
	}

	@Test
	public void teacherCallNeedsServerPassword() throws Exception {
		PageHost host = start(served("c0000001/start.html"), "jiro", null);
		walkTo(host, "d0000010", "kyoushi");
		// Expected to be true at d0000010, the frame that asks for a teacher password.
		assertTrue(host.password);
		host.pass.setText("sensei");
		// A password other than the server's teacher password is refused, and the frame stays.
		assertEquals("Invalid", host.next());
		assertEquals("d0000010", frame(host));
		host.pass.setText("kyoushi");
		host.next();
		assertEquals("d0000011", frame(host));
	}

	@Test
	public void teacherCallFrameIsSkippedWhileTeacherCallFIsSet() throws Exception {
		PageHost host = start(served("c0000001/start.html"), "goro", null);
		walkTo(host, "d0000010", "kyoushi");
		host.quit();
		// Byte 1 of the stored 512-byte SST is set as teacherCallF before the next start. The test
		// then expects d0000010 to lead straight into c0000002.
		server.sst.get("goro/c0000001")[1] = 1;	// teacherCallF
		PageHost again = start(served("c0000001/start.html"), "goro", null);
		walkTo(again, "d0000010", "kyoushi");
		again.pass.setText("kyoushi");
		again.next();
		assertEquals(served("c0000002/d0000001/text.html"), again.page.toString());
	}

	@Test
	public void endCourseStoresNoSst() throws Exception {
		PageHost host = start(served("c0000001/start.html"), "saburo", null);
		host.cai.endCourse();
		// No SST is stored after endCourse, so the next start is expected to begin again at
		// d0000001.
		assertNull(server.sst.get("saburo/c0000001"));
		PageHost again = start(served("c0000001/start.html"), "saburo", null);
		again.next();
		assertEquals("d0000001", frame(again));
	}

	@Test
	public void courseJumpAndWayHome() throws Exception {
		PageHost host = start(served("c0000001/start.html"), "shiro", null);
		walkTo(host, "d0000011", "kyoushi");
		step(host, "");
		assertEquals(served("c0000002/d0000001/text.html"), host.page.toString());
		// The server's home path comes back with a J prefix as the way home from the course jumped
		// to.
		assertEquals("J" + served("c0000001/start.html"), host.next());
	}

	/** c0000001 の files と flow だけのコース c0000009 を配るサーバ（ジャンプ先の c0000002 もある） */
	static RecordsServer courseServer(String flow, String... files) throws Exception {
		Path root = Files.createTempDirectory("root"), course = root.resolve("course/c0000009");
		Files.createDirectories(root.resolve("course/c0000002"));
		for(String f : files) {
			Files.createDirectories(course.resolve(f).getParent());
			Files.copy(Paths.get("course/c0000001", f), course.resolve(f));
		}
		Files.write(course.resolve("f0000001.flw"), flow.getBytes());
		// There is no teacher password and no home, so this server answers t with T alone and b
		// with N.
		return new RecordsServer(0, root, root.resolve("records"), null, null).start();
	}

	/** flow の c0000009 で d0000002 に 7 と答えると c0000002 へのジャンプになる（中断して teacherCallF を立ててから） */
	static void answerJumpsToOtherCourse(String flow, String learner, byte teacherCallF) throws Exception {
		RecordsServer s = courseServer(flow, "course.cap", "start.html", "d0000002/text.html", "d0000002/frame.scn", "d0000002/kr.msg");
		try {
			String base = "http://localhost:" + s.port() + "/course/";
			// The first start and quit is expected to leave an SST for this learner and course.
			// The next line edits that SST before the second start.
			start(base + "c0000009/start.html", learner, null).quit();
			s.sst.get(learner + "/c0000009")[1] = teacherCallF;	// teacherCallF
			PageHost host = start(base + "c0000009/start.html", learner, null);
			type(host, "7");
			// The server answers j with J plus the lowercased code and /frame.html. host.answer is
			// expected to resolve that path against the course base.
			assertEquals("J" + base + "c0000002/frame.html", host.answer());
		} finally {
			s.stop();
		}
	}

	@Test
	public void courseJumpAfterSkippedTeacherCallFromQuestionFrame() throws Exception {
		// Here the flag is 1, so the teacher-call frame d0000011T is expected to be skipped, and
		// the right answer goes on to C0000002.
		answerJumpsToOtherCourse(";j\r\n       0\tStart\r\n       1\td0000002\tq\r\n       2\td0000011T\tt\r\n       3\tC0000002\r\n       4\tEnd\r\n", "nanao", (byte) 1);
	}

	@Test
	public void decisionTargetJumpsToOtherCourse() throws Exception {
		// Here the flag stays 0. The jump comes from the Decision line after d0000002, not from a
		// skipped teacher call.
		answerJumpsToOtherCourse(";d\r\n       0\tStart\r\n       1\td0000002\tq\r\nDecision\t1\r\nC\tr\t3\tj\tNULL\r\n       2\td0000003\tx\r\n       3\tC0000002\r\n       4\tEnd\r\n", "hachiro", (byte) 0);
	}

	@Test
	public void errorReportReachesServer() throws Exception {
		// The flow names f0000099, which is not among the copied files, so the step after d0000001
		// is expected to fail.
		RecordsServer broken = courseServer(";e\r\n       0\tStart\r\n       1\td0000001\tx\r\n       2\tf0000099\r\n       3\tEnd\r\n",
			"course.cap", "start.html", "d0000001/text.html", "d0000001/frame.scn");
		try {
			PageHost host = start("http://localhost:" + broken.port() + "/course/c0000009/start.html", "rokuro", null);
			assertEquals("d0000001", frame(host));
			// The failing step is expected to return busy. and send a GET whose path contains
			// Err_LogoutV3. The server appends that path to errors.log, and it holds the learner
			// and the flow file with its line.
			assertEquals("busy.", host.next());
			String log = new String(Files.readAllBytes(broken.data.resolve("errors.log")));
			assertTrue(log, log.contains("Err_LogoutV3:(rokuro)") && log.contains("f0000001.flw+2"));
		} finally {
			broken.stop();
		}
	}
}
