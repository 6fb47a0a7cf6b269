package com.evrovio.ninjatest.data;

/**
 * Checked exception for failures when fetching or reading target, realm or Explain data.
 */
public class DataAccessException extends Exception {

	private static final long serialVersionUID = 4410378276117342231L;

	public DataAccessException(String msg) {
		super(msg);
	}

	public DataAccessException(String msg, Throwable t) {
		super(msg, t);
	}
}
