/*
 * Reads a 512-byte control-variable block from a URL and turns a block into encoded strings for
 * the end notice and for local storage. sstReadId opens the stream named at construction, holds it
 * in frWk and closes it itself. sstRead only reads a stream already held in frWk, so the two
 * methods share that one field. Any read failure yields a default SstVariable instead of an
 * exception.
 */
package jp.gr.study.webtime;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * 制御変数ファイルの読み出しと、制御変数の符号化文字列の生成を行う。
 */
public class StandaloneConnection extends Component {

	private int iTextField = 0;

	private boolean sstFlg = false;
	// 制御変数ファイル名
	private String sstfile;

	private String userId = null;
	private String course = null;
	/**
	 * Stream shared by sstReadId and sstRead; both set it back to null after use or on failure, so
	 * a later sstRead falls through to the default value.
	 */
	BufferedInputStream frWk = null;

	/**
	 * @param sn 制御変数ファイル名（URL）
	 */
	public StandaloneConnection(String sn)
		throws SecurityException, UnknownHostException, IOException {
		super();
		sstfile = sn;
		System.out.println("StandaloneConnection:" + sstfile);
		frWk = null;
	}

	public boolean start() throws IOException {
		return true;
	}

	/**
	 * 開かれている制御変数ストリームから512バイトを読み出す。<br>
	 * 読み出せない場合は初期値の制御変数を返す。
	 * @return SSTパラメータ
	 */
	public SstVariable sstRead() {
		byte[] sbCommand = new byte[512];
		SstVariable sst = null;
		if (frWk != null) {
			try {
				// A single read may return fewer than 512 bytes, and any unfilled tail of
				// sbCommand stays zero.
				frWk.read(sbCommand, 0, 512);
				frWk.close();
				frWk = null;
				sst = new SstVariable(sbCommand);
				sbCommand = null;
				return sst;
			} catch (Exception e) {
				if (frWk != null)
					frWk = null;
			}
		}
		return new SstVariable();
	}

	/**
	 * Opens the URL and wraps its input in a 4096-byte buffer; any exception, such as a malformed
	 * URL or a failed connection, is printed and turned into null, which callers treat as nothing
	 * to read.
	 */
	public BufferedInputStream openWorkSst(String work) {
		try {
			// URLの作成
			URL url = new URL(work);
			// URLConnectionの取得
			URLConnection urlc = url.openConnection();
			// BufferedInputStreamの取得
			return new BufferedInputStream(urlc.getInputStream(), 4096);
		} catch (Exception e) {
			System.out.println("openConnection()Exception: " + e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 制御変数ファイルを開き、512バイトの制御変数と、
	 * それに続く1桁の長さ付きIDを読み出す。<br>
	 * 読み出せない場合は初期値の制御変数を返す。
	 * @return SSTパラメータ
	 */
	public SstVariable sstReadId() {
		frWk = openWorkSst(sstfile);
		byte[] sbCommand = new byte[512];
		SstVariable sst = null;
		if (frWk != null) {
			try {
				// readNBytes blocks until 512 bytes arrive or the stream ends, so a short file
				// still yields a block padded with zeros.
				frWk.readNBytes(sbCommand, 0, 512);

				byte[] sz = new byte[1];
				frWk.read(sz, 0, 1);
				String in = new String(sz);
				// The length prefix is one ASCII digit, so an id is at most 9 bytes and 0 means no
				// id; a non-digit makes Integer.valueOf throw, which leads to the catch and the
				// default SstVariable.
				int i = Integer.valueOf(in);
				if (i > 0) {
					byte[] id = new byte[i];
					frWk.read(id, 0, i);
					new String(id);

				}

				frWk.close();
				frWk = null;
				sst = new SstVariable(sbCommand);
				sbCommand = null;
				return sst;
			} catch (Exception e) {
				if (frWk != null) {
					try { frWk.close(); } catch (IOException ce) { }
					frWk = null;
				}
			}
		}
		return new SstVariable();
	}
	/**
	 * 制御変数を符号化し、終了通知の文字列を返す。
	 */
	public String end(SstVariable sst) {
		try {
			byte[] bdata_ = sst.getBytes();
			SspEncipherment enc = new SspEncipherment();
			String st = enc.encode(bdata_);
			return "insdy:s_end" + st;

		} catch (Exception e) {
			e.printStackTrace();
			// On failure the prefix is still returned, with no payload after it.
			return "insdy:s_end";
		}
	}

	public void disconnect() {
	}

	/**
	 * 制御変数の56、57バイト目のビット順を反転させた上で符号化し、
	 * 先頭に "#" を付けた文字列を返す。
	 */
	public String getLocalSST(SstVariable sst) {
		try {
			byte[] bdata_ = sst.getBytes();
			byte b1 = 0;
			int i = 0;
			// Reverses the bit order of byte 56, moving bit i to bit 7-i, so 0x01 becomes 0x80 and
			// 0x03 becomes 0xC0; byte 57 gets the same treatment below.
			for (i = 0; i < 8; i++) {
				int iv = bdata_[56];
				iv &= 0xff;
				if ((iv & 1 << i) != 0) {
					b1 |= 0xff & 128 >> i;
				}
			}
			bdata_[56] = (byte) (b1 & 0xff);
			b1 = 0;
			for (i = 0; i < 8; i++) {
				int iv = bdata_[57];
				iv &= 0xff;
				if ((iv & 1 << i) != 0) {
					b1 |= 0xff & 128 >> i;
				}
			}
			bdata_[57] = (byte) (b1 & 0xff);
			SspEncipherment enc = new SspEncipherment();
			String st = enc.encode(bdata_);
			return "#" + st;
		} catch (Exception e) {
			System.out.println("Write Error:" + sstfile);
			e.printStackTrace();
		}
		// Null tells the caller that the bytes could not be read or encoded.
		return null;
	}

	public void sstTransmission(SstVariable sst) {
	}

	public void recTransmission(String rec, SstVariable sst) {
	}

	final public static void write(int type, OutputStream out, byte[] data) {
	}

	/**
	 * 文字列を指定された文字で分割する。
	 */
	public static String[] divideToken(String src, String token) {
		// Every character of token is a delimiter, and runs of delimiters give no empty entries; a
		// string with no tokens gives null rather than an empty array, so callers must check for
		// null.
		StringTokenizer st = new StringTokenizer(src, token);
		int size = st.countTokens();
		if (size == 0)
			return null;
		String ret[] = new String[size];
		for (int i = 0; i < size; i++) {
			ret[i] = st.nextToken();
		}
		return ret;
	}
}
