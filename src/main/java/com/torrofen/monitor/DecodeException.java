/*
 * Checked exception for failed decoding that also carries an isNull flag, which only the (String,
 * boolean) constructor can set; every other constructor sets it false.
 */
package com.torrofen.monitor;

public class DecodeException extends Exception {

	private final boolean m_isNull;
	
	public DecodeException(String message) {
		super(message);
		m_isNull = false;
	}
	
	public DecodeException(String message, Throwable cause) {
		super(message, cause);
		m_isNull = false;
	}
	
	public DecodeException(Throwable cause) {
		super(cause);
		m_isNull = false;
	}
	
	public DecodeException(String message, boolean isNull) {
		super(message);
		m_isNull = isNull;
	}
	
	public DecodeException() {
		m_isNull = false;
	}

	public boolean isNull() {
		return m_isNull;
	}

	private static final long serialVersionUID = 1L;
}
