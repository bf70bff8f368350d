/*
 * Stores a web-API method name for subclasses and splits the answer on `result.code`. `"OK"`
 * passes the `"data"` object to `parseSuccessfullReponse`. Any other code becomes a type 3 failure
 * whose message is the code and whose nice message is the server's description.
 */
package com.jalderia.islgroop.android.webapi;

import android.accounts.Account;
import android.content.Context;

import com.jalderia.islgroop.android.util.WebLoaderResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebApi2Loader<Response extends WebLoaderResponse> extends IslApiLoader<Response> {

	protected String mMethod;

	public WebApi2Loader(Context context, Class<Response> responseClass, String method) {
		super(context, responseClass);

		mMethod = method;
	}

	public WebApi2Loader(Context context, Class<Response> responseClass, Account account, String method) {
		super(context, responseClass, account);

		mMethod = method;
	}

	@Override
	protected Response parseReponse(JSONObject json) throws JSONException, SIDInvalidException {
		// A missing `"result"`, `"data"` on `"OK"`, or `"description"` on failure throws
		// JSONException. The base loader reports that as a type 0 connection problem.
		JSONObject result = json.getJSONObject("result");
		String code = result.optString("code");
		if (code.equals("OK"))
			return parseSuccessfullReponse(json.getJSONObject("data"));
		else
			return createUnsuccessfulResponse(3, code, result.getString("description"));
	}

	protected abstract Response parseSuccessfullReponse(JSONObject data) throws JSONException;

}
