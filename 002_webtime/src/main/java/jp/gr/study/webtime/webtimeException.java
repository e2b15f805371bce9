/*
 * Checked exception for this package, with an optional message.
 */
package jp.gr.study.webtime;

public class webtimeException extends Exception {
	public webtimeException() {
		super();
	}
	public webtimeException(String msg) {
		super(msg);
	}
}
