/*
 * Checks that ServletConnection resends an SST after a server error, and that a record send
 * returns 2 once all its attempts fail. A local server that accepts only its second request drives
 * both checks.
 */
package jp.gr.study.webtime;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ServletConnectionTest {
	@Test
	public void failedSendsAreRetriedAndReported() throws Exception {
		// The count sits in an array so the handler lambda can change it.
		int[] calls = {0};
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/study/servlet/connectionservlet", x -> {
			x.getRequestBody().readAllBytes();
			if(++calls[0] == 2) {	// 2回目だけ受け取る
				x.sendResponseHeaders(200, 3);
				x.getResponseBody().write(new byte[] {0, 1, 'G'});
			} else x.sendResponseHeaders(500, -1);
			x.close();
		});
		s.start();
		try {
			ServletConnection con = new ServletConnection(new URL("http://localhost:" + s.getAddress().getPort() + "/course/c0000001/"), "taro");
			con.sstTransmission(new SstVariable());
			assertEquals(2, calls[0]);	// 送れなかった SST は送り直す
			assertEquals(2, con.recTransmission(null, "<rec/>", null));	// 10回とも送れなければ通信の失敗
		} finally {
			s.stop(0);
		}
	}
}
