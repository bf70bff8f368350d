/*
 * Callback run with a successful answer's `"data"` object.
 */
package com.jalderia.islgroop.android.webapi;

import org.json.JSONObject;

public interface WebApi2SuccessCb {
	void execute(JSONObject data);
}
