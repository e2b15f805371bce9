/*
 * Loads a numbered message table from a URL: the constructor opens the connection, and
 * setFrameMessage reads its lines into a 256-slot array.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

// メッセージ

public class MessageControl {
    BufferedReader	 frKrm;
    int 		 max	= 0;
    String[]	 msg;

    
    public MessageControl(String nm) {
	
		try {
		    URL url = new URL(nm);
		    URLConnection urlc = url.openConnection();
		    urlc.setUseCaches(false);
		    frKrm= new BufferedReader(new InputStreamReader(urlc.getInputStream()), 4096);
		} catch(Exception e) {
	    	return;
		}
	
		msg		= new String[256];
		for(int i=0; i<256; i++) msg[i] = null;
    }


    public void setFrameMessage() {
		try {
		    max	= 0;
		    for( ; ; ) {
				String	 buf= frKrm.readLine();
				// Reading stops at end of input or at the first line shorter than eight
				// characters.
				if(buf == null || buf.length() < 8) break;
				String nn=new String(buf.getBytes("SHIFT_JIS"),0,8);
				int no = Integer.parseInt(nn);
				// Line numbers are 1-based, so 00000001 fills msg[0], and the text starts at byte
				// 10. max counts the lines read, not the highest number.
				no--;
				// A line with a number and no text gives an empty message.
				msg[no]= buf.getBytes().length > 10 ? new String(buf.getBytes(),10,buf.getBytes().length-10) : new String();
		    	max++;
		    }
		    frKrm.close();
		} catch( Exception e ) {
		    System.out.println("Exception: "+e);
		    try { frKrm.close(); } catch( Exception ce ) { }
		}
    }
}
