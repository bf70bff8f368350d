/*
 * Checked exception for failures of the native web-API call, with an optional integer error type
 * that stays 0 unless the `(int, String)` constructor is used.
 */
package com.jalderia.islgroop.android.webapi;

public class HefaWebApi2Exception extends Exception {

	private int _errorType = 0;

	public HefaWebApi2Exception() {
		super();
	}
	public HefaWebApi2Exception(String message) {
		super(message);
	}
	public HefaWebApi2Exception(String message, Throwable cause) {
		super(message, cause);
	}
	public HefaWebApi2Exception(Throwable cause) {
		super(cause);
	}

	public HefaWebApi2Exception(int errorType, String message) {
		super(message);
		_errorType = errorType;
	}

	public int getErrorType() {
		return _errorType;
	}
}
