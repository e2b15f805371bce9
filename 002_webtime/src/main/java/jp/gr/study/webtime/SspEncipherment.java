/*
 * Turns a string or byte array into Base64-style text that carries a checksum and a pad count, and
 * decodes that text back after checking the sum. encode puts two hex digits in front of the data,
 * holding the unsigned byte sum modulo 256, and pads the data to whole three-byte groups. It then
 * maps each three bytes to four table characters and appends the pad count as one digit. decode
 * reverses these steps, checks the sum with userSamChk, and strips the checksum and the padding.
 */
package jp.gr.study.webtime;

public class SspEncipherment
{
byte[]Tbl;
/**
 * Standard Base64 alphabet: each character's index is its 6-bit value, used by indexOf in decode
 * and by Tbl in encode.
 */
String Tbs = new String(//Table
							 "ABCDEFGHIJKLMNOPQRSTUVWXYZ"		//base64
                       + "abcdefghijklmnopqrstuvwxyz" 		//表
							 + "0123456789+/" );
public SspEncipherment()
{
	try
	{
		Tbl=Tbs.getBytes("SHIFT_JIS");	//得られたStrinng型⇒ byte[]型へ
	}
	catch(Exception e)
	{
	}
}
//userデータﾁｪｯｸ
public boolean userSamChk(String user)
{
	try
	{
		byte[]d = user.getBytes("SHIFT_JIS");
		int sam = 0;
		// Bytes from index 2 on are summed as unsigned modulo 256 and compared with the first two
		// characters read as hex; for "c3ab", 97+98 = 195 = 0xc3, so the result is true. Any
		// exception, such as a short string or non-hex digits, gives false.
		for(int i = 2;i < d.length;i++)
		{
			int n;
			if(d[i] < 0)
				n = (256 + d[i]);
			else
				n = d[i];
			sam += n;
			sam &= 0xff;
		}
		int ab = Integer.decode("#" + user.substring(0,2));
		if(sam != ab)
			return false;
		return true;
	}
	catch(Exception e)
	{
		return false;
	}
}

//userデータﾁｪｯｸ
public boolean userSamChk(byte[]user)
{
	try
	{
		byte[]d = user;
		int sam = 0;
		for(int i = 2;i < d.length;i++)
		{
			int n;
			if(d[i] < 0)
				n = (256 + d[i]);
			else
				n = d[i];
			sam += n;
			sam &= 0xff;
		}
		// The sum is the same as above, but the two hex digits come from the bytes decoded as
		// Shift_JIS.
		String u = new String(user,"SHIFT_JIS");
		int ab = Integer.decode("#" + u.substring(0,2));
		if(sam != ab)
			return false;
		return true;
	}
	catch(Exception e)
	{
		return false;
	}
}

//暗号コード⇒byte列 へ解読
public byte[] decode(String code)	//if err return null
{
	int padLen;									//空き　バイト数
	try
	{
		// parseInt reads the single pad digit that encode appends; it is always 0 to 3, so decimal
		// and hex agree.
		padLen=Integer.parseInt(code.substring(code.length() - 1));		//最終の16進数１桁を(10進数)数字化
		//１文字づつ状態情報キーを照らし合わせ数値読みだし
		byte[]d = code.substring(0,code.length() - 1).getBytes("SHIFT_JIS");
		// Four characters per group plus one pad digit, for example 4k+1 characters, gives exactly
		// 3k bytes.
		byte[]decoded = new byte[code.length() / 4 * 3];
		int dn = 0;
		for(int i=0;i < d.length;i+=4)
		{
			int a1;
			int a2;
			// Four 6-bit indices become three bytes, split as 6+2, 4+4 and 2+6 bits.
			a1=Tbs.indexOf(String.valueOf((char)d[i + 0])) << 2;
			a2=Tbs.indexOf(String.valueOf((char)d[i + 1])) >> 4;
			decoded[dn++] = (byte)((a1 + a2) & 0xff);

			a1=Tbs.indexOf(String.valueOf((char)d[i + 1])) << 4;
			a2=Tbs.indexOf(String.valueOf((char)d[i + 2])) >> 2;
			decoded[dn++] = (byte)((a1 + a2) & 0xff);

			a1=Tbs.indexOf(String.valueOf((char)d[i + 2])) << 6;
			a2=Tbs.indexOf(String.valueOf((char)d[i + 3]));
			decoded[dn++] = (byte)((a1 + a2) & 0xff);
		}
		if(!userSamChk(decoded)) return null;
		// The two checksum bytes and the padding are removed: 9 decoded bytes with pad 1 leave 6.
		byte[]dd = new byte[decoded.length - padLen - 2];
		for(int i=0;i < dd.length;i++)
			dd[i] = decoded[i + 2];
		return dd;
	}
	catch(Exception e)
	{
		return null;
	}
}


//文字列を暗号コードに
public String encode(String code)
{
	byte[]w;
	String buf = code.toString();
	int padLen=0;
	try
	{
		w	= buf.getBytes("SHIFT_JIS");
		// Padding with spaces makes the two checksum digits plus the data fill whole 3-byte
		// groups: 4 bytes give (4+2)%3 = 0, so no padding; 5 bytes give padLen 2.
		if(((w.length + 2) % 3) != 0)
		{
			padLen = 3 - ((w.length + 2) % 3);
			for(int i=0;i<padLen;i++)
				buf = buf + " ";
		}
	}
	catch(Exception e)
	{
		return null;
	}
//SAMチェックサム作成
	int checkSum = 0;
	try
	{
		// The checksum covers the data and the padding spaces, but not the two hex digits.
		byte[]d	= buf.getBytes("SHIFT_JIS");
		for(int i=0;i<d.length;i++)
		{
			int n;
			if(d[i] < 0)		n = (256 + d[i]);
			else				n = d[i];
			checkSum += n;
			checkSum &= 0xff;
		}
	}
	catch(Exception e){return null;}

	String st = buf.toString();
	if(checkSum < 16) buf = ("0" + Integer.toHexString(checkSum) + st);
	else              buf = (Integer.toHexString(checkSum) + st);

	try
	{
		String r = new String();
		byte d[] = buf.getBytes("SHIFT_JIS");
		for(int i=0;i < d.length;i+=3)
		{
			int b0;
			int b1;										//３ｂｙｔｙ
			int b2;
			int n;
			if(d[i] < 0) b0 = 256+d[i];				//０
			else         b0 = d[i];
			if(d[i+1] < 0) b1 = 256+d[i+1];			//１
			else           b1 = d[i+1];
			if(d[i+2] < 0) b2 = 256+d[i+2];			//２
			else           b2 = d[i+2];



			// Standard Base64 bit split: three bytes become four 6-bit indices into Tbl.
			n = b0 >> 2;
			r = r + (char)Tbl[n];

			n = ((b0 & 0x3) << 4) + (b1 >> 4);
			r = r + (char)Tbl[n];

			n = ((b1 & 0xf) << 2) + (b2 >> 6);
			r = r + (char)Tbl[n];

			n = (b2 & 0x3f);
			r = r + (char)Tbl[n];
		}
		return r = r + Integer.toHexString(padLen);		//添加文字数を末尾に付ける
	}
	catch(Exception e)
	{
		return null;
	}
}

public String encode(byte[]code)
{
	// For 4 bytes, (4+2)%3 = 0 gives padLen 3 here; 5 bytes give 2.
	int padLen = 3 - ((code.length + 2) % 3);

//SAMチェックサム作成
	int checkSum = 0;
	try
	{
		byte[]d = new byte[code.length + padLen];
		for(int i = 0;i < d.length;i++)
		{
			int n;
			// Padding positions count as zero in the checksum.
			if(code.length <= i)
				n = 0;
			else
			{
				d[i] = code[i];
				if(d[i] < 0)
					n = (256 + d[i]);
				else
					n = d[i];
			}
			checkSum += n;
			checkSum &= 0xff;
		}
	}
	catch(Exception e){return null;}

	String buf;
	if(checkSum < 16) buf = "0" + Integer.toHexString(checkSum);
	else              buf = Integer.toHexString(checkSum);

	try
	{
		// The layout is two checksum characters, then the data, then zero bytes, and the total is
		// always a multiple of three.
		byte[]d = new byte[code.length + padLen + 2];
		byte[]h = buf.getBytes("SHIFT_JIS");
		d[0] = h[0];
		d[1] = h[1];
		for(int ii = 0;ii < code.length;ii++)
		{
			d[ii + 2] = code[ii];
		}
		String r = new String();

		for(int i=0;i < d.length;i+=3)
		{
			int b0;
			int b1;										//３ｂｙｔｙ
			int b2;
			int n;
			if(d[i] < 0) b0 = 256 + d[i];				//０
			else         b0 = d[i];
			if(d[i+1] < 0) b1 = 256 + d[i + 1];			//１
			else           b1 = d[i + 1];
			if(d[i+2] < 0) b2 = 256 + d[i + 2];			//２
			else           b2 = d[i + 2];



			n = b0 >> 2;
			r = r + (char)Tbl[n];

			n = ((b0 & 0x3) << 4) + (b1 >> 4);
			r = r + (char)Tbl[n];

			n = ((b1 & 0xf) << 2) + (b2 >> 6);
			r = r + (char)Tbl[n];

			n = (b2 & 0x3f);
			r = r + (char)Tbl[n];
		}
		return r + Integer.toHexString(padLen);		//添加文字数を末尾に付ける
	}
	catch(Exception e)
	{
		e.printStackTrace();
		return null;
	}
}
}
