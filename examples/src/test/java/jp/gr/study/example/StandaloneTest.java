/*
 * Without a server, the SST is expected to travel in the page URL's fragment and to be left in
 * host.saved after quit. Starting again with saved is expected to resume at d0000004 with the
 * variable set along the way.
 */
package jp.gr.study.example;

import static jp.gr.study.example.HostSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StandaloneTest {
	@Test
	public void sstTravelsInUrlsAndResumes() throws Exception {
		PageHost host = start(COURSE + "c0000001/start.html", "standalone", null);
		assertEquals("t0000001", frame(host));
		assertEquals("1", host.cai.getSstV("INT02"));	// 入口処理 A(INT02=1)
		String url = host.next();
		// The fragment is letters, digits, + and /, ending in one hex digit.
		assertTrue(url, url.matches(".*/d0000001/text\\.html#[A-Za-z0-9+/]+[0-9a-f]"));
		host.cai.setSstV("INT05", "42");	// ページの URL の SST で運ばれる
		walkTo(host, "d0000004", "");
		host.quit();
		assertNotNull(host.saved);

		PageHost again = start(COURSE + "c0000001/start.html", "standalone", host.saved);
		assertEquals("t0000001", frame(again));
		again.next();
		assertEquals("d0000004", frame(again));
		assertEquals("42", again.cai.getSstV("INT05"));
	}
}
