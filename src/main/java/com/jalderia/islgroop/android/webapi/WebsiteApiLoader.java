/*
 * Loader that calls the website's account API in two requests. The first fetches a link for the
 * API version, and the second sends the method, language and subclass data to that link. The
 * reply's `response.result.code` decides the result: `"OK"` is a success carrying the description,
 * `"USER_ERROR"` shows the server's text, and other codes show a generic connection message. Any
 * exception, including a missing field, becomes a type 0 failure.
 */
package com.jalderia.islgroop.android.webapi;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.WebLoader;
import com.jalderia.islgroop.android.util.WebLoaderResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WebsiteApiLoader extends WebLoader<WebsiteApiLoader.WebsiteApiLoaderResponse> {

	private static final String LOG_TAG = "ISLGroop/WebsiteApiLoader";
	public static final int API_VERSION = 1;

	public static final String STEP_ONE_SERVER_ADDRESS = "https://www.vendor.example";
	public static final String STEP_ONE_SERVER_ADDRESS_TEST = "https://www.vendor-test.example";
	protected static final int ID_WEBSITE = 2000;

	private String mMethod;

	public WebsiteApiLoader(Context context, String method) {
		super(context);
		mMethod = method;
	}

	@Override
	public final WebsiteApiLoaderResponse loadInBackground() {
		try {
			// Uses the test server when `Helpers.isEnilnolsiServerForced` is true.
			String server = Helpers.isEnilnolsiServerForced(getContext()) ? STEP_ONE_SERVER_ADDRESS_TEST : STEP_ONE_SERVER_ADDRESS;
			String apiLinkUrl = server + "/r301/?type=api&api=account&version=" + API_VERSION + "&he=JSON";
			JSONObject response = getRemoteJsonObject(apiLinkUrl, (JSONObject)null);
			// A first reply without `"link"` throws here and ends in the catch below.
			JSONObject reply = getRemoteJsonObject(response.getString("link") + "?method=" + mMethod + "&he=JSON1&hl=" + Translations.getCurrentLanguage(), getRequestData());

			response = reply.getJSONObject("response");
			response = response.getJSONObject("result");
			Log.d(LOG_TAG, "response: "+reply.toString());

			WebsiteApiLoaderResponse result;
			String code = response.optString("code");
			// `getString` makes `"description"` required, so its absence is reported as a type 0
			// exception.
			String description = response.getString("description").trim();
			if (code.equals("OK")) {
				result = new WebsiteApiLoaderResponse();
				result.success = true;
				result.successMessage = description;
			} else {
				String errorMessage = "Signup request failed, code " + code + ", description: " + description;
				// Only `"USER_ERROR"` shows the server's own text to the user, with type 4. Other
				// codes get type 3 and a generic message.
				if (code.equals("USER_ERROR"))
					result = createUnsuccessfulResponse(4, errorMessage, description);
				else {
					if (code.equals("IMPLEMENTATION_ERROR")) {
						// The args are added only to the log message, not to what the user sees.
						JSONArray args = response.optJSONArray("args");
						if (args != null)
							errorMessage += ", args: " + args.toString();
					}

					result = createUnsuccessfulResponse(3, errorMessage, Translations.t(R.string.web_api_response__connection_problem));
				}
			}

			return result;
		} catch (Exception e){
			String errorMessage = "Exception when getting json object: " + e.getClass().getName() + ", message: " + e.getMessage();
			Log.e(LOG_TAG, errorMessage, e);
			return createUnsuccessfulResponse(0, errorMessage, Translations.t(R.string.web_api_response__connection_problem));
		}
	}

	protected WebsiteApiLoaderResponse createUnsuccessfulResponse(int type, String message, String niceMessage) {
		WebsiteApiLoaderResponse result = new WebsiteApiLoaderResponse();

		result.success = false;
		result.errorType = type;
		result.message = message;
		result.niceMessage = niceMessage;

		return result;
	}

	/**
	 * Name/value pairs sent with the second request, such as form fields from the subclass.
	 */
	protected abstract ArrayList<Pair<String, String>> getRequestData() throws Exception;

	public static class WebsiteApiLoaderResponse extends WebLoaderResponse {
		public String successMessage;
	}
}
