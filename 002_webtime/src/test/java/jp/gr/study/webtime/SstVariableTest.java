/*
 * Unit tests for SstVariable cover the 512-byte encoding in both directions, category matching,
 * and the free-writing condition, assignment and reset items. They also check counters read back
 * through LearningControl.getSstV. The round-trip test sets the static resume position and
 * password of LearningControl, because getBytes reads them from there.
 */
package jp.gr.study.webtime;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class SstVariableTest {
	@Test
	public void bytesRoundTrip() {
		SstVariable s = new SstVariable();
		s.setAuthorFlag("F01", true);
		s.setAuthorFlag("F16", true);
		s.setAuthorInt("INT03", 7);
		s.setTotalScore(30);
		s.teacherCallF = 2;
		s.classNum = 4;
		s.studentNum = 123456789012L;
		s.mainMenuDataF = true;
		byte[] done = new byte[31];
		done[0] = 5;
		s.setRandomByte(2, done);
		LearningControl.reopeningInfo = "f0000001,5,f0000003,1";
		LearningControl.passWord = "せんせい";
		byte[] b = s.getBytes();
		assertEquals(512, b.length);
		// F01 is bit 0 of byte 56, and F16 is bit 7 of byte 57, the top bit of that byte.
		assertEquals(0x01, b[56]);
		assertEquals((byte)0x80, b[57]);

		SstVariable t = new SstVariable(b);
		assertEquals("f0000001,5,f0000003,1", t.getRestartString());
		assertEquals("せんせい", t.getPasswordString());
		assertEquals(1, t.getV("F01", 0));
		assertEquals(0, t.getV("F02", 0));
		assertEquals(1, t.getV("F16", 0));
		assertEquals(7, t.getV("INT03", 0));
		assertEquals(30, t.getV("SCR", 0));
		assertEquals(2, t.teacherCallF);
		assertEquals(4, t.classNum);
		assertEquals(123456789012L, t.studentNum);
		assertTrue(t.mainMenuDataF);
		assertArrayEquals(done, t.getRandomByte());
		assertEquals(2, t.getRandomInt());
		t.reSetRandomByte();
		assertNull(t.getRandomByte());

		s.setFinishedFlg();
		// A finished mark written in byte 0 leaves the decoded state with no resume position.
		assertNull(new SstVariable(s.getBytes()).getRestartString());
		// A 10-byte array is padded with zeros, so every field reads as its empty or zero value.
		SstVariable blank = new SstVariable(new byte[10]);
		assertNull(blank.getRestartString());
		assertEquals("", blank.getPasswordString());
		assertNull(blank.getRandomByte());
		assertEquals(-1, blank.getV("XYZ", -1));
	}

	@Test
	public void categoryMatchRules() {
		SstVariable s = new SstVariable();
		assertTrue(s.categoryMatch("C", "CC"));
		assertFalse(s.categoryMatch("C", "CZ"));
		assertTrue(s.categoryMatch("*Z", "CZ"));
		assertTrue(s.categoryMatch("1*", "1NT"));
		assertFalse(s.categoryMatch("CCC", "CC"));
	}

	@Test
	public void freeWriteConditionsAssignmentsAndResets() {
		SstVariable s = new SstVariable();
		// Items run left to right, so INT04 and INT02 see INT01 already set to 3.
		s.setFreeWriteA("A(INT01=3, INT04=INT01, INT02=INT01*2, D01=1.5, F03=1)");
		assertEquals(6, s.getV("INT02", 0));
		assertEquals(1.5, s.getD(1), 0);
		assertEquals(1, s.getV("F03", 0));
		assertTrue(s.setFreeWriteMatching("INT01 >= 3"));
		assertFalse(s.setFreeWriteMatching("INT01>3"));
		// INT04 was copied from INT01, so both hold 3 and <> is false.
		assertFalse(s.setFreeWriteMatching("INT01<>INT04"));
		assertTrue(s.setFreeWriteMatching("INT01<4"));
		assertFalse(s.setFreeWriteMatching("INT01<=2"));
		assertTrue(s.setFreeWriteMatching("D01>1"));
		assertTrue(s.setFreeWriteMatching("INT01"));
		assertFalse(s.setFreeWriteMatching("INT05"));
		s.setL("abc", 1);
		assertTrue(s.setFreeWriteMatching("L01=abc"));
		assertFalse(s.setFreeWriteMatching("L01<>abc"));
		s.setL("INT01", 2);
		assertFalse(s.setFreeWriteMatching("L02>0"));	// 入力の文字は変数名として読まない
		assertTrue(s.setFreeWriteBMQ("M(INT02=6)"));
		s.setFreeWriteR("R(INT02,F03,D01)");
		assertEquals(0, s.getV("INT02", -1));
		assertEquals(0, s.getV("F03", -1));
		assertEquals(0, s.getD(1), 0);

		// The M guard is false because INT01 is 3, so only INT05 is skipped; R items do not run
		// when flag is true.
		s.freeFormatAandR("M(INT01=9),A(INT05=1),A(INT06=1),R(INT01)", true);
		assertEquals(0, s.getV("INT05", -1));
		assertEquals(1, s.getV("INT06", -1));
		assertEquals(3, s.getV("INT01", -1));
		// With flag false only R items run, and the true guard lets R(INT06) through.
		s.freeFormatAandR("M(INT01=3),R(INT06),R(INT01)", false);
		assertEquals(0, s.getV("INT06", -1));
		assertEquals(0, s.getV("INT01", -1));
		s.freeFormatAandR("A(INT07=1), A(INT08=2)", true);	// 項目の間の空白
		assertEquals(2, s.getV("INT08", -1));
	}

	@Test
	public void countersReadThroughGetSstV() {
		// The counters are changed on the local SST of the flow stored in LearningControl.mainFlw
		// and read back through a new LearningControl.
		LearningControl.mainFlw = new FlowControl(new File("../examples/course/c0000001/").toURI().toString(), "f0000004.flw", null);
		SstVariable s = LearningControl.mainFlw.getLocalSST();
		s.setTotalHaiten(10);
		s.setTotalHaiten(5);
		s.setQuestionCountUp("Q03");
		s.firstCorrectAnswer((short)2, (short)16);
		s.countUpCategory(11);
		LearningControl lc = new LearningControl();
		// The two calls to setTotalHaiten add up to 15.
		assertEquals("15", lc.getSstV("HAI"));
		assertEquals("1", lc.getSstV("Q03"));
		assertEquals("1", lc.getSstV("S02"));
		assertEquals("1", lc.getSstV("S16"));
		assertEquals("1", lc.getSstV("K11"));
		assertEquals("0", lc.getSstV("K01"));
	}
}
