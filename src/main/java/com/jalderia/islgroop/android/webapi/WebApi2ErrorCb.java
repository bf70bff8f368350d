/*
 * Callback run with a `WebApi2Error` when a `HefaWebApi2` request fails.
 */
package com.jalderia.islgroop.android.webapi;

public interface WebApi2ErrorCb {
	void execute(WebApi2Error error);
}
