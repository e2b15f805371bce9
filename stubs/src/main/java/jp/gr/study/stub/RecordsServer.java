/*
 * An HTTP server for tests and local runs that serves course files under root and answers POSTs to
 * the connection servlet path. Each POST body is a two-byte length followed by a one-byte command
 * and Shift_JIS text, and replies use the same length framing. Learners are told apart by a
 * SESSION cookie. SST arrays are kept in memory per learner and course, while records and error
 * reports are appended to files under data.
 */
package jp.gr.study.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * スタブ: 記録サーバの代替。
 * ServletConnection が学習記録と SST を送る接続サーブレット（/study/servlet/connectionservlet）は
 * このコードに含まれず入手できないため、その代わりをする小さなサーバ。コースのファイルも配信する。
 *
 *   java -cp stubs/target/classes jp.gr.study.stub.RecordsServer --port 8080 --root examples
 *        [--teacher-password PW] [--home PATH] [--data DIR]
 *
 * 学習者はセッションクッキーで区別し、SST は学習者とコースごとに保持する。
 * 学習記録（n, r）とメインメニューデータ（m）は DIR/学習者.log に追記し、エラー報告は DIR/errors.log に追記する。
 */
public class RecordsServer {
	static final Charset SJIS = Charset.forName("Shift_JIS");
	static final String SERVLET = "/study/servlet/connectionservlet";

	final HttpServer server;
	final Path root;
	public final Path data;
	final String teacherPassword;
	final String home;
	final Map<String, String> learners = new ConcurrentHashMap<>();	// セッション → 学習者ID
	final Map<String, String> courses = new ConcurrentHashMap<>();	// セッション → コース
	/** 学習者ID + "/" + コース → SST 512バイト */
	public final Map<String, byte[]> sst = new ConcurrentHashMap<>();

	public RecordsServer(int port, Path root, Path data, String teacherPassword, String home) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		this.data = data;
		this.teacherPassword = teacherPassword;
		this.home = home;
		Files.createDirectories(data);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", x -> {
			try {
				if(x.getRequestURI().getPath().equals(SERVLET) && x.getRequestMethod().equals("POST")) servlet(x);
				else file(x);
			} finally {
				x.close();
			}
		});
	}

	public RecordsServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	void file(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath();
		if(path.contains("Err_Logout")) {
			System.out.println("GET " + path + " (error report)");
			log("errors.log", path);
			reply(x, 200, "0".getBytes());
			return;
		}
		Path f = root.resolve(path.substring(1)).normalize();
		boolean found = f.startsWith(root) && Files.isRegularFile(f);
		System.out.println("GET " + path + (found ? " 200" : " 404"));
		reply(x, found ? 200 : 404, found ? Files.readAllBytes(f) : "not found".getBytes());
	}

	void servlet(HttpExchange x) throws IOException {
		String session = null;
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		if(cookie != null && cookie.contains("SESSION=")) session = cookie.replaceAll(".*SESSION=([^;]*).*", "$1");
		if(session == null) {
			session = UUID.randomUUID().toString();
			x.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
		}
		DataInputStream in = new DataInputStream(x.getRequestBody());
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		String text = new String(body, 1, body.length - 1, SJIS);
		String learner = learners.getOrDefault(session, "guest");
		String key = learner + "/" + courses.getOrDefault(session, "");
		String answer;
		switch(body[0]) {
		case 'a': answer = "A"; break;
		case 's': learners.put(session, text); answer = "Y"; break;
		case 'p':
			courses.put(session, text);
			byte[] stored = sst.getOrDefault(learner + "/" + text, new byte[512]);
			byte[] p = Arrays.copyOf(new byte[] {'P'}, 513);
			System.arraycopy(stored, 0, p, 1, 512);
			System.out.println(learner + " p " + text);
			reply(x, 200, frame(p));
			return;
		case 'g': case 'f': sst.put(key, Arrays.copyOfRange(body, 1, body.length)); answer = body[0] == 'g' ? "G" : "F"; text = ""; break;
		case 'n': case 'r': case 'm': log(learner + ".log", (char)body[0] + " " + text); answer = body[0] == 'n' ? "N" : body[0] == 'r' ? "R" : "M"; break;
		case 't': answer = teacherPassword == null ? "T" : "T" + teacherPassword; break;
		case 'b': answer = home == null ? "N" : "J" + home; break;
		case 'e': answer = "E"; break;
		case 'j':
			String code = text.toLowerCase();
			answer = Files.isDirectory(root.resolve("course").resolve(code)) ? "J" + code + "/frame.html" : "N";
			break;
		default: answer = "N";
		}
		System.out.println(learner + " " + (char)body[0] + " " + text + " -> " + answer);
		reply(x, 200, frame(answer.getBytes(SJIS)));
	}

	static byte[] frame(byte[] b) {
		byte[] r = new byte[b.length + 2];
		r[0] = (byte)(b.length >> 8);
		r[1] = (byte)b.length;
		System.arraycopy(b, 0, r, 2, b.length);
		return r;
	}

	static void reply(HttpExchange x, int status, byte[] b) throws IOException {
		x.sendResponseHeaders(status, b.length);
		try(OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	synchronized void log(String file, String line) throws IOException {
		Files.write(data.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		String root = ".", data = "records", pw = null, home = null;
		for(int i = 0; i + 1 < args.length; i += 2) {
			switch(args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--root": root = args[i + 1]; break;
			case "--data": data = args[i + 1]; break;
			case "--teacher-password": pw = args[i + 1]; break;
			case "--home": home = args[i + 1]; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		RecordsServer s = new RecordsServer(port, Paths.get(root), Paths.get(data), pw, home).start();
		System.out.println("records server on http://localhost:" + s.port() + "/ root " + s.root);
	}
}
