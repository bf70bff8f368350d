/*
 * Error passed to `WebApi2ErrorCb`, with a log `message` and a user-facing `niceMessage`. Its type
 * defaults to `TYPE_WEBAPI_ERROR` when the two-argument constructor is used.
 */
package com.jalderia.islgroop.android.webapi;

public class WebApi2Error {

	public static final int TYPE_WEBAPI_ERROR = 0;
	public static final int TYPE_AUTH_ERROR = 1;
	public static final int TYPE_INVALID_SESSION = 5;

	public int type = TYPE_WEBAPI_ERROR;
	public String message;
	public String niceMessage;

	public WebApi2Error(String message, String niceMessage) {
		this.message = message;
		this.niceMessage = niceMessage;
	}

	public WebApi2Error(int type, String message, String niceMessage) {
		this.type = type;
		this.message = message;
		this.niceMessage = niceMessage;
	}

}
