/*
 * Timer thread that calls notify on itself every interval milliseconds, waking one thread blocked
 * in waitTimer, so waitTimer returns at the next tick.
 */
package jp.gr.study.webtime;

//ＣＡＩ用のタイマｰスレッド
public class CaiTimer extends Thread {
  int interval;

  public CaiTimer(int i) {
     interval	= i;
  }

  public void run(){
     while(true) {
        try {
           Thread.sleep(interval);
           synchronized(this) {
              notify();
           }
        } catch( Exception e ) {
           System.out.println("Error: " +e);
        }
     }
  }
  synchronized public void waitTimer() throws Exception {
     try {
        wait();
     } catch( Exception e ) {
        throw e;
     }
  }
}
