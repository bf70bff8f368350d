/*
 * Pairs a web-API method name with its JSON parameters for `IslApiLoader.createRequest`.
 */
package com.jalderia.islgroop.android.webapi;

import org.json.JSONObject;

public class WebApi2CallParams {

	public String method;
	public JSONObject params;

	public WebApi2CallParams(String method, JSONObject params) {
		this.method = method;
		this.params = params;
	}
}
