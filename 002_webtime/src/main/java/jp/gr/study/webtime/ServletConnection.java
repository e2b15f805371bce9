/*
 * Talks to a study servlet over HTTP POST with a small binary protocol, each frame a two-byte
 * big-endian length followed by the body. The constructor derives the servlet address and the
 * course path from the course URL. start must run before the other calls: it performs a handshake,
 * and its reply sets whether SST data is exchanged (sstFlg) and whether only SST is sent
 * (sstOnlyFlg). The later calls read SST, send SST, send records or change course, and each goes
 * through the static write. write frames one request, opens a fresh connection and returns the
 * reply body, or null on failure; callers retry it five or ten times and branch on the reply's
 * first byte.
 */
package jp.gr.study.webtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class ServletConnection
{
/**
 * Holds the last SST payload sent or received; sstRead, end, sstTransmission and recTransmission
 * all overwrite it.
 */
private byte[] bdata_h2 = null;
private byte[] bdata = new byte[2];
private boolean sstFlg = false;

public static final int TYPE_S = 0;
public static final int TYPE_I = 1;
public static final int TYPE_F = 2;
public static final int TYPE_R = 3;
public static final int TYPE_SST = 4;
public static final int TYPE_RECSST = 5;
public static final int TYPE_E = 6;
public static final int TYPE_P = 7;
public static final int TYPE_G = 8;
public static final int TYPE_REC = 9;
public static final int TYPE_MAIN = 10;
public static final int TYPE_J = 11;

//courseUrl：コースのURL（これを基に接続するサーブレットのURLを組み立てる）
public ServletConnection(URL courseUrl,String userId) throws SecurityException,UnknownHostException,IOException
{
	this.userId = userId;
	String path[];
	// course becomes the segments after the first "course" segment, joined by "/"; for example
	// /app/course/math/1.html gives math/1.html.
	path = divideToken(courseUrl.getFile(),"/");
	course = coursePath(path);
	
	//urlに付けるhost：port
	String urlhost = courseUrl.getHost();
	int urlport = courseUrl.getPort();
	String dir = "";
	// Anything before /course/ is kept as a context prefix: for /app/course/x, len is 4 and dir is
	// /app. A file that starts with /course/ gives len 0 and no prefix.
	int len = courseUrl.getFile().indexOf("/course/");
	if(len > 0)
	{
		dir = courseUrl.getFile().substring(0,len);
	}
	try
	{
		String svpath = "";
		// Port 80 and the unset port (-1) both leave the port out of the address; any other
		// explicit port is kept.
		if(courseUrl.getPort() == 80){
			svpath = (courseUrl.getProtocol()+"://"+urlhost);
		}else if(courseUrl.getPort() < 0){
			svpath = (courseUrl.getProtocol()+"://"+urlhost);
		}else{
			svpath = (courseUrl.getProtocol()+"://"+urlhost+":"+urlport);
		}
		if( dir != "" ) svpath = (svpath + dir);
		svpath = svpath + ("/study/servlet/connectionservlet");
		
		url = new URL(svpath);
	}
	catch
	(Exception e)
	{
		// If this fails, url stays null, so every later write throws inside its try block and
		// returns null.
		e.printStackTrace();
	}
	}

private URL url = null;
private String userId = null;
private String course = null;
/**
 * Set by start on an 'S' reply; recTransmission then skips the record and sends only the SST.
 */
private boolean sstOnlyFlg = false;


public boolean start() throws IOException
{
	byte[] bdata = null;
	byte[]	a	= "a".getBytes();
	for(int i=0;i<5;i++)
	{
		bdata = this.write(ServletConnection.TYPE_S,url,a);

		if(bdata != null && bdata[0] == 'A') break;
	}

	if( bdata == null ) 	return false;
	else if(bdata[0] != 'A')
	{
		System.out.println("not A!!"+bdata[0]);
		throw new IOException("not A!!");
	}
	//SSTフラグ取決め
	//user情報送信
	byte[]id_data = userId.getBytes();
	for(int i=0;i<5;i++)
	{
		bdata = this.write(ServletConnection.TYPE_I,url,id_data);
		if( bdata != null && ((bdata[0] == 'Y') || (bdata[0] == 'S') || (bdata[0] == 'N'))  ) break;
	}

	if( bdata == null ) 	return false;

	// Y turns SST exchange on. S turns it on and also makes recTransmission send only SST. N turns
	// it off.
	if	   (bdata[0] == 'Y')
	{
		sstFlg = true;
	}
	else if (bdata[0] == 'S')
	{
		sstOnlyFlg = true;
		sstFlg = true;
	}
	else if(bdata[0] == 'N')		sstFlg = false;
	else
	{
		System.out.println("not N!!: "+bdata[0]);
		throw new IOException("not N!!");
	}
	return true;
}

//////////
public String coursePath(String[] path)
{
	// Every segment after the first "course" is appended, and a later "course" segment is kept as
	// plain text. If there is no "course" segment, the result is empty.
	String returnpath = "";
	int flg = 0;
	for(int i=0;i<path.length;i++)
	{
		if(flg == 1)
		{
			if(returnpath.equals(""))
			{
				returnpath = path[i];
			}
			else
			{
				returnpath = returnpath + "/" + path[i];
			}
		}
		if(path[i].equals("course"))
		{
			flg = 1;
		}
	}
		return returnpath;
	}
//////////

public SstVariable sstRead()
{
	byte[]bdate_ = new byte[1];	//request
	// When SST is off, an empty SstVariable is returned and nothing is sent. Otherwise the
	// course's SST is requested with a P frame, and the result is null if no reply comes or the
	// reply does not start with 'P'.
	if(sstFlg)
	{
		bdate_ = course.getBytes();
		byte[]b = null;
		for(int i=0;i<5;i++)
		{
			b = write(ServletConnection.TYPE_P,url,bdate_);
			if(b != null && b[0] == 'P') break;
		}
		if(b != null)
			System.out.println("b "+b.length+":"+Byte.toString(b[0]));
		if(b == null)
		{
			System.out.println("sst受信中に通信失敗");
			return null;
		}
		else if(b[0] == 'P')/////////////////OK//////////////////
		{
			// The leading 'P' byte is dropped, so a reply of 1+N bytes gives an N-byte SST
			// payload.
			bdata_h2 = new byte[b.length - 1];	//request
			for(int i=0;i<bdata_h2.length;i++)
				bdata_h2[i] = b[i + 1];

				return new SstVariable(bdata_h2);
		}
		else 					//////////////////NG/////////////////
		{
			System.out.println("sst受信中に通信失敗");
			return null;
		}
	}
	else
	{
		return new SstVariable();
	}
}

/**
 * Sends S-type "t" until any reply arrives. A reply of exactly "T", or no reply at all, keeps
 * oldpass, and an empty oldpass is replaced by "1". Any other reply returns its text after the
 * first character.
 */
public String callTeacher(String oldpass)
{
	byte[]a = "t".getBytes();
	byte[]bd = null;
	for(int i=0;i<5;i++)
	{
		bd = this.write(ServletConnection.TYPE_S,url,a);
		if( bd != null ) break;
	}
	if( bd != null )
	{
		String pw = new String(bd);
		if(pw.equals("T"))
		{
			if(oldpass.length() < 1) return "1";
			else    				return oldpass;
		}
		else	return pw.substring(1);
	}
	else
	{
		if(oldpass.length() < 1) return "1";
		else    				return oldpass;
	}
}
//SSTを送信してからコース移動を要求する
public String courseJump(String course_no,SstVariable sst)
{
	// The SST is sent first as a G frame; the jump request is then "j" plus the course number,
	// sent as a J frame.
	this.sstTransmission(sst);
	byte[] bdata = new byte[course_no.length() + 1];
	for( int k = 0; k < 5; k++ )
	{
		bdata = ("j" + course_no).getBytes();
		for(int i=0;i<5;i++)
		{
			byte[] bd = this.write(ServletConnection.TYPE_J,url,bdata);
			if( bd != null )
			{
				bdata = bd;
				break;
			}
		}
		// If all five attempts fail, bdata still holds the request, whose first byte is 'j', so
		// the result is "NULL". A 'J' reply is returned whole, leading 'J' included, decoded as
		// Shift_JIS.
		if ( bdata[0] == 'J' )
		{
			String message;
			try
			{
				message = new String(bdata,0,bdata.length,"Shift_JIS");
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				return "NULL";
			}
			return 	message;
		}
		else	return "NULL";
	}
	return "NULL";
}
/*********************************/
public String returnHome()
{
	byte[] bdata = new byte[1];
	for( int k = 0; k < 5; k++ )
	{
		// Sends S-type "b"; the reply is handled as in courseJump, and a total failure leaves 'b'
		// in bdata, which gives "NULL".
		bdata[0] = 'b';
		for(int i=0;i<5;i++)
		{
			byte[] bd = this.write(ServletConnection.TYPE_S,url,bdata);
			if( bd != null )
			{
				bdata = bd;
				break;
			}
		}
		if ( bdata[0] == 'J' )
		{
			String message;
			try
			{
				message = new String(bdata,0,bdata.length,"Shift_JIS");
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				return "NULL";
			}
			return 	message;
		}
		else	return "NULL";
	}
	return "NULL";
}
/*********************************/
public void end(SstVariable sst)
{
	System.out.println("終了通信処理");
	byte bdata[] = new byte[1];
	for( int k=0;k<5;k++)
	{
		// Up to 5×5 attempts are made until a reply starts with 'E'. On a failed attempt bdata
		// keeps 'e', so the outer loop goes round again.
		bdata[0] = 'e';								//最終通信
		for(int i=0;i<5;i++)
		{
			byte[] bd = this.write(ServletConnection.TYPE_S,url,bdata);
			if( bd != null )
			{
				bdata = bd;
				break;
			}
		}
		if( bdata[0] == 'E' ) break;
	}
	if( sst != null )			//sst情報送信
	{
		System.out.println("ok2:");
		// If given, the SST is sent as a fixed 515-byte SST frame with up to five tries; the reply
		// is not examined.
		bdata_h2 = sst.getBytes();	//0x data
		for(int i=0;i<5;i++)
		{
			bdata = this.write(ServletConnection.TYPE_SST,url,bdata_h2);
			if(bdata != null) break;
		}
	}
}
/******************************/
public void sstTransmission(SstVariable sst)
{
	try
	{
	// Any exception here, including one from a null sst, is caught and ignored, so the caller
	// cannot tell whether the G frame reached the server.
	byte[] bdata = new byte[1];					//0x data
	System.out.println("ok3:");
	bdata_h2 = sst.getBytes();	//0x data
	for(int i=0;i<5;i++)
	{
		bdata = this.write(ServletConnection.TYPE_G,url,bdata_h2);

		if(bdata != null && bdata[0] == 'G') break;
	}
	}catch(Exception e){}
}
/******************************/
public int recTransmission(String itn,String rec,SstVariable sst)
{
	try
	{
		// Returns -1 for a 'Z' reply, 1 for 'I', 2 when ten attempts fail or an exception occurs,
		// and 0 otherwise.
		byte[] bdata;
		//MainMenuData送信
		if( itn != null )
		{
			bdata = itn.getBytes("SHIFT_JIS");

			if(sst != null)
			{
				if(sst.mainMenuDataF)//mainMenuDate送信する！！！
				{
					for(int i=0;i<10;i++)
					{
						byte[] bd = this.write(ServletConnection.TYPE_MAIN,url,bdata);
						if( bd != null )
						{
							bdata = bd;
							break;
						}
						// This check runs inside the loop, so the tenth failure returns before the
						// old request bytes in bdata could be read as a reply.
						if(i == 9) return 2;	//送れなかった
					}

					if (bdata[0] == 'Z') return -1;
					else if(bdata[0] == 'I') return 1;
				}
			}
		}
		bdata = rec.getBytes("SHIFT_JIS");

		if(sst == null)
		{
			// Without SST, SST-only mode sends nothing; otherwise the record goes as a REC frame.
			if(sstOnlyFlg)		return 0;
			for(int i=0;i<10;i++)
			{
				byte[] bd = this.write(ServletConnection.TYPE_REC,url,bdata);
				if( bd != null )
				{
					bdata = bd;
					break;
				}
				if(i == 9) return 2;	//送れなかった
			}
			if (bdata[0] == 'Z') 		return -1;
			else if(bdata[0] == 'I')	return 1;
			return 0;
		}

		if(!sstOnlyFlg)
		{
			for(int i=0;i<10;i++)
			{
				byte[] bd = this.write(ServletConnection.TYPE_RECSST,url,bdata);
				if( bd != null )
				{
					bdata = bd;
					break;
				}
				if(i == 9) return 2;	//送れなかった
			}
		}
		else
		{
			// Overwriting the first byte of the encoded record lets the SST step below run as if
			// the server had answered 'N'.
			bdata[0] = 'N';	//RECの送信を省略してSSTのみ送る
		}

		// An 'N' reply to the REC+SST frame calls for the SST, which is sent as a G frame; the G
		// reply then decides the return value.
		if(bdata[0] == 'N')
		{
			System.out.println("ok3:");
			bdata_h2 = sst.getBytes();	//0x data
			for(int i=0;i<10;i++)
			{
				byte[] bd = this.write(ServletConnection.TYPE_G,url,bdata_h2);
				if( bd != null )
				{
					bdata = bd;
					break;
				}
				if(i == 9) return 2;	//送れなかった
			}
		}

		if(bdata[0] == 'Z') 		return -1;
		else if(bdata[0] == 'I')	return 1;
		return 0;
	}
	catch(Exception e)
	{
		System.out.println("REC送信Err");
		e.printStackTrace();
		return 2;
	}
}


/**
 * 種別に応じた電文をサーブレットへ送信し、サーブレットからの返信を受け取る<br>
 * 電文・返信とも先頭2バイトが後続データの大きさ
 * @param	type:送信種別 url:サーブレットのURL data:送信データ
 * @return	受信データ（通信失敗時はnull）
 */
public static final byte[] write(int type, URL url, byte[] data)
{
	// bsize is the whole request: a two-byte big-endian length followed by the body. Types F, R
	// and E build no frame, so the stream write below throws and the call returns null.
	byte[] bsize = null;

	switch(type)
	{
	case TYPE_S:		//S
			bsize = new byte[3];
			int d_size = 1;
			// The length is 1 for the single command byte, so the header bytes are 0 and 1; only
			// data[0] is used.
			bsize[0] = (byte)(d_size / 256);
			bsize[1] = (byte)(d_size % 256);
			bsize[2] = data[0];
		break;
	case TYPE_I:		//I ident
		{
			bsize = new byte[3 + data.length];
			// The body is 's' followed by the id; a 5-byte id gives length 6 and header bytes 0
			// and 6.
			d_size = 1 + data.length;
			bsize[0] = (byte)(d_size / 256);
			bsize[1] = (byte)(d_size % 256);
			bsize[2] = "s".getBytes()[0];

			int i=3;
			for( int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}
		}
		break;
	case TYPE_F:		//F
		break;
	case TYPE_R:		//R
		break;
	case TYPE_SST:		//SST
		{
			// Fixed 515-byte frame: header 2,1 means 2*256+1 = 513, the 'f' byte plus 512 SST
			// bytes. Shorter data leaves the remaining bytes zero.
			bsize = new byte[515];
			//[0]-[1]:データの大きさ
			//[2]:f
			//[3]-[514]:SST data;
			bsize[0] = 2;
			bsize[1] = 1;
			bsize[2] = "f".getBytes()[0];

			int i=3;

			for( int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}
		}
		break;
	case TYPE_RECSST:		//recsst
		{
			bsize = new byte[3 + data.length];
			int size = data.length+1;
			// The same big-endian split, done by shifting: size 300 gives bytes 1 and 44.
			bsize[1] = (byte)(size);
			bsize[0] = (byte)(size>>8);
			bsize[2] = (byte)'n';

			int i=3;

			for( int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}

		}
		break;
		case TYPE_E:		//E
			break;
		case TYPE_P:		//P main
		{
			bsize = new byte[3 + data.length];
			d_size = 1 + data.length;
			bsize[0] = (byte)(d_size / 256);
			bsize[1] = (byte)(d_size % 256);
			// Body is 'p' followed by the course path bytes.
			bsize[2] = "p".getBytes()[0];

			int i=3;
			for(int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}
		}
		break;
	case TYPE_G:		//G
		{
			// Same fixed 513-byte layout as TYPE_SST, but with the command byte 'g'.
			bsize = new byte[515];
			//[0]-[1]:データの大きさ
			//[2]:g
			//[3]-[514]:SST data;
			bsize[0] = 2;
			bsize[1] = 1;
			bsize[2] = "g".getBytes()[0];

			int i=3;
			for( int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}
		}
		break;
	case TYPE_REC:		//REC
		{
			bsize = new byte[3 + data.length];
			int size = data.length + 1;
			bsize[1] = (byte)(size);
			bsize[0] = (byte)(size>>8);
			// Body is 'r' followed by the record bytes.
			bsize[2] = (byte)'r';

			int i=3;
			for( int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}
		}
		break;

		case TYPE_MAIN:		//MainMenuData送信
			int size;
			bsize = new byte[3 + data.length];
			size = data.length+1;
			bsize[1] = (byte)(size);
			bsize[0] = (byte)(size>>8);
			// Body is 'm' followed by the main menu bytes.
			bsize[2] = (byte)'m';

			int i=3;
			for( int j=0;j<data.length;j++)
			{
				bsize[i] = data[j];
				i++;
			}
			break;

		case TYPE_J:		//J コース移動
			{
				// No command byte is added here; the caller's data already begins with 'j', so the
				// length equals data.length.
				bsize = new byte[2+data.length];
				int j_size = data.length;
				bsize[0] = (byte)(j_size / 256);
				bsize[1] = (byte)(j_size % 256);
				int j=2;
				for( int k=0;k<data.length;k++)
				{
					bsize[j] = data[k];
					j++;
				}
			}
			break;
	}
	byte[] rsize  = new byte[2];	//大きさ
	byte rsize_[] = null;
	DataOutputStream dos = null;
	DataInputStream dis = null;
	//送信
	try
	{
		// Each call opens its own connection. The output stream is closed before the input is
		// opened, so the whole request body is sent before the reply is read.
		URLConnection ucon = url.openConnection();
		ucon.setDoOutput(true);		//オプション
		ucon.setDoInput(true);		//オプション
		ucon.setUseCaches(false);	//キャッシュしない
		ucon.setRequestProperty("Content-type", "application/octet-stream");

		dos = new DataOutputStream(ucon.getOutputStream());
			dos.write(bsize);
			dos.flush();
		dos.close();

		//受信
			dis = new DataInputStream(ucon.getInputStream());
			dis.readFully(rsize);

			// The reply length is the two header bytes read as unsigned big-endian; for example
			// 0x01,0x2C gives 300, and exactly that many bytes are then read.
			int size_ = (rsize[0] & 0xff)<<8;
			int size__= rsize[1] & 0xff;

			rsize_ = new byte[size_ + size__];

		dis.readFully(rsize_);
		dis.close();

		return rsize_;
	}
	catch	(Exception e)
	{
		// Any failure, including a reply shorter than its header says (readFully throws
		// EOFException), closes the streams and returns null.
		e.printStackTrace();
		try { if(dos != null) dos.close(); if(dis != null) dis.close(); } catch(IOException ce) { }
		return null;
			}
	}


//++++++++++++++++++++++++++++++++++++++++++++++++++++++//
//++++++++++　　　　 サブルーチン　　　  　++++++++++//
//++++++++++++++++++++++++++++++++++++++++++++++++++++++//
//--------------------------------------------------------------------------------
//　 機　　能 String 型のトークン を分割する
//　戻 り 値　 String配列:トークンを分割した配列
//　引 き 数　 String:スプリットさせる文字列、String:スプリットさせるトークン
public static String[] divideToken(String src,String token)
{
	// Empty or delimiter-only input gives null, not an empty array; consecutive delimiters produce
	// no empty tokens.
	StringTokenizer st = new StringTokenizer(src,token);
	String[] ret;
	int size = st.countTokens();
	if(size == 0)
		return null;
	else
	{
		ret = new String[size];
		for(int i = 0;i < size;i++)
			ret[i] = st.nextToken();
	}
	return ret;
	}
}
