/*
 * Checked exception that carries a message and an optional cause for request errors in this
 * package.
 */
package com.evrovio.ninjatest.mp;

public class MpRequestException extends Exception {
	
	private static final long serialVersionUID = -9031154758582558372L;

	public MpRequestException(String msg) {
		super(msg);
	}
	
	public MpRequestException(String msg, Throwable t) {
		super(msg, t);
	}
}
