/*
 * Keeps one shared client for the native web-API layer and runs its requests on one background
 * thread. The connection settings are copied from preferences or setters and pushed to native code
 * through `init()`. `updateSid` and `tryLogin` pass a session id to the native client as a JSON
 * object under `"hs"`. `call` runs a method through the native `callWebApi2` and posts the success
 * or error callback to the main thread. When the server reports an expired session, `call` either
 * logs in again with the stored password and repeats the request, or logs out and removes the
 * account. Which of these happens depends on `Flag` fields.
 */
package com.jalderia.islgroop.android.webapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.authentication.AuthenticationHelper;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.Installation;
import com.jalderia.islgroop.android.util.UnicodeEscape;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HefaWebApi2 {

	public static final String TR_CONTEXT = "Web api response";

	private static final String LOG_TAG = "HefaWebApi2";

	/**
	 * Created on the first `get()`, so every caller shares the same settings and executor.
	 */
	private static HefaWebApi2 instance;
	private String _server;
	private String _port;
	private boolean _http = true;
	private boolean _https = true;
	/**
	 * There is one worker thread, so `updateSid`, `call` and their retries run one at a time in
	 * the order they were submitted. A `logout` started from inside a call is queued behind the
	 * running task.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	Flag flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android = new Flag("2022-04-21 ISLGROOP-1255 add support for 2fa android");
	private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration = new Flag("2022-03-02 ISLGROOP-1203 add support for meeting registration");
	private Flag flag_2022_03_29_ISLGROOP_1243_update_webapi_when_language_changes_in_settings = new Flag("2022-03-29 ISLGROOP-1243 update webapi when language changes in settings");
	private Flag flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android = new Flag("2022-07-01 ISLGROOP-1288 log out user automatically if session has expired android");

	public static HefaWebApi2 get() {
		if (instance == null)
			instance = new HefaWebApi2();

		return instance;
	}

	/**
	 * Copies all four settings first and pushes them to native code once, so native init never
	 * sees a mix of old and new values.
	 */
	public void initFromPreferences() {
		_server = App.getServerAddress();
		_port = App.getServerPort();
		_http = App.getHttpEnabled();
		_https = App.getHttpsEnabled();

		init();
	}

	/**
	 * Each setter re-inits at once, so changing server and port makes two native init calls, and
	 * the first carries the old port.
	 */
	public void setServer(String server) {
		_server = server;
		init();
	}

	public void setPort(String port) {
		_port = port;
		init();
	}

	public void enableHttp(boolean state) {
		_http = state;
		init();
	}

	public void enableHttps(boolean state) {
		_https = state;
		init();
	}

	/**
	 * Sends the unchanged settings to native code again, but only when the language flag is
	 * enabled.
	 */
	public void updateLanguage() {
		if (flag_2022_03_29_ISLGROOP_1243_update_webapi_when_language_changes_in_settings.enabled())
			init();
	}

	private void init() {
		initWebapi2Client(_server, _port, _http, _https);
	}

	/**
	 * Expects JSON text holding the session id under `"hs"`, as built in `updateSid` and
	 * `tryLogin`.
	 */
	public static native void updateWebapi2Client(String sidHash);

	private static native void initWebapi2Client(String address, String port, boolean http, boolean https);

	/**
	 * Gets the account's auth token on the executor with `notifyAuthFailure` set to false, so no
	 * login prompt appears. A token exception becomes a `TYPE_AUTH_ERROR`, and an IOException uses
	 * the connection-problem text. A null token with no exception keeps the default
	 * `TYPE_WEBAPI_ERROR`. On success the native client is updated before `callback` is posted to
	 * the main thread.
	 */
	public void updateSid(Context context, Account account, Runnable callback, WebApi2ErrorCb errorCb) {
		executor.execute(() -> {
			String sid = null;
			Exception exception = null;
			String errorMessage = null;
			String errorNiceMessage = null;

			AccountManager accountManager = AccountManager.get(context);
			try {
				sid = accountManager.blockingGetAuthToken(account, context.getString(R.string.jalderia_auth_token_type), false);
			} catch (OperationCanceledException e) {
				exception = e;
				errorMessage = "Exception when getting sid, operation canceled: " + e.getMessage();
				errorNiceMessage = Translations.t(R.string.x__auth_error);
			} catch (AuthenticatorException e) {
				exception = e;
				errorMessage = "Exception when getting sid, AuthenticatorException: " + e.getMessage();
				errorNiceMessage = Translations.t(R.string.x__auth_error);
			} catch (IOException e) {
				exception = e;
				errorMessage = "Exception when getting sid, IOException: " + e.getMessage();
				errorNiceMessage = Translations.t(R.string.web_api_response__connection_problem);
			}

			Handler handler = new Handler(Looper.getMainLooper());
			if (sid == null && errorMessage == null) {
				Log.e(LOG_TAG, "error while getting SID");
				handler.post(() -> errorCb.execute(new WebApi2Error("Exception when getting sid", Translations.t(R.string.x__auth_error))));
				return;
			}

			if (errorMessage != null) {
				Log.e(LOG_TAG, errorMessage, exception);
				String finalErrorMessage = errorMessage;
				String finalErrorNiceMessage = errorNiceMessage;
				handler.post(() -> errorCb.execute(new WebApi2Error(WebApi2Error.TYPE_AUTH_ERROR, finalErrorMessage, finalErrorNiceMessage)));
				return;
			}

			// Example: sid `abc` gives `{"hs": "abc"}`.
			String sidHash = "{\"hs\": \"" + sid + "\"}";
			updateWebapi2Client(sidHash);
			handler.post(callback);
		});
	}

	/**
	 * A null or empty method returns without running either callback.
	 */
	public void call(String method, String pars, WebApi2SuccessCb successCb, WebApi2ErrorCb errorCb, Context context) {
		if (method == null || method.isEmpty())
			return;

		executor.execute(() -> {
			// Normally runs two attempts, `tryNum` 0 and 1. If the 2fa flag is on, `tryNum` jumps
			// to 100 on the first pass, so only one attempt runs. `tryNum < 1` is then false, so
			// the re-login branch runs only if the session-expiry flag is also on.
			for (int tryNum = 0; tryNum < 2; tryNum++) {
				if (flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android.enabled()) {
					tryNum += 100;
				}
				try {
					JSONObject response = callWebApi2(method, pars);
					JSONObject result = response != null ? response.optJSONObject("result") : null;
					JSONObject data = response != null ? response.optJSONObject("data") : null;

					// No response, or one with no "result" object, moves on to the next attempt;
					// after the last one the error callback runs.
					if (result == null)
						continue;

					Handler handler = new Handler(Looper.getMainLooper());
					String code = result.optString("code");
					// `"OK"` counts as success only together with a `"data"` object. `"OK"`
					// without data falls through to the webapi error with the server's
					// description.
					if (code.equals("OK") && data != null) {
						handler.post(() -> successCb.execute(data));
						return;
					}

					String description = result.optString("description");
					JSONObject errors = result.optJSONObject("errors");
					// a re-login is only attempted on the first try
					if (tryNum < 1 ||
							flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android.enabled()) {
						// An invalid session is recognised by the `"_"` entry of `"errors"`, for
						// example
						// `{"code":"IMPLEMENTATION_ERROR","errors":{"_":"/webapi/not-logged-in"}}`.
						if (code.equals("IMPLEMENTATION_ERROR") && errors != null) {
							String errorPath = errors.optString("_");
							if (errorPath.equals("/webapi/invalid-session") || errorPath.equals("/webapi/not-logged-in")) {
								Log.w(LOG_TAG, "Made request with an invalid session token");
								// The user is logged out, and whichever way the logout ends,
								// `errorCb` gets `TYPE_INVALID_SESSION` after the account has been
								// removed.
								if (flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android.enabled()) {
									WebApi2Error error = new WebApi2Error(WebApi2Error.TYPE_INVALID_SESSION, "Invalid session", description);
									logout(context, logoutData -> errorCb.execute(error), logoutError -> errorCb.execute(error));
									return;
								} else {
									// A successful re-login repeats the same request with the new
									// session. A failed one falls through to the webapi error
									// below.
									if (tryLogin(context))
										continue;
								}
							}
						}
					}

					// `optString` returns `""` for a missing `"description"`, so the nice message
					// can be empty.
					handler.post(() -> errorCb.execute(new WebApi2Error(WebApi2Error.TYPE_WEBAPI_ERROR, "Webapi error", description)));
					return;
				} catch (HefaWebApi2Exception e) {
					// Native failures keep the default TYPE_WEBAPI_ERROR and end the call.
					new Handler(Looper.getMainLooper()).post(() -> errorCb.execute(new WebApi2Error("Webapi error", e.getMessage())));
				}
				return;
			}
			// Every attempt ended without a response holding a "result" object.
			new Handler(Looper.getMainLooper()).post(() -> errorCb.execute(new WebApi2Error("Webapi error", Translations.t(R.string.web_api_response__connection_problem))));
		});
	}

	public void call(String method, WebApi2SuccessCb successCb, WebApi2ErrorCb errorCb, Context ctx) {
		call(method, "{}", successCb, errorCb, ctx);
	}

	public static native JSONObject callWebApi2(String method, String params) throws HefaWebApi2Exception;

	/**
	 * Logs in again synchronously with the stored password, so it must run on a worker thread such
	 * as the executor. It returns true only if the login answers `"OK"` with a non-empty sid,
	 * which is then stored in both the native client and AccountManager.
	 */
	private boolean tryLogin(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.w(LOG_TAG, "tryLogin called from main thread, aborting");
			return false;
		}

		Account account = AuthenticationHelper.getAccount(context);
		String pwd = AuthenticationHelper.getPassword(context, account);
		if (account == null || pwd.isEmpty())
			return false;

		Log.w(LOG_TAG, "tryLogin logging in");

		JSONObject pars = new JSONObject();
		try {
			// With the meeting-registration flag on, the name and password are sent as they are;
			// otherwise they are passed through `UnicodeEscape.escape` first.
			if (flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled()) {
				pars.put("user", account.name);
				pars.put("pwd", pwd);
			} else {
				pars.put("user", UnicodeEscape.escape(account.name));
				pars.put("pwd", UnicodeEscape.escape(pwd));
			}
		} catch (JSONException e) {
			Log.w(LOG_TAG, "tryLogin error writing parameters");
			return false;
		}

		JSONObject response;
		try {
			response = callWebApi2("utils/login/1", pars.toString());
		} catch (HefaWebApi2Exception e) {
			Log.w(LOG_TAG, "tryLogin webapi call failed");
			return false;
		}
		if (response == null)
			return false;

		JSONObject result = response.optJSONObject("result");
		JSONObject data = response.optJSONObject("data");
		if (result == null || data == null)
			return false;

		String code = result.optString("code");
		String sid = data.optString("sid");
		if (!code.equals("OK") || sid.isEmpty())
			return false;

		String sidHash = "{\"hs\": \"" + sid + "\"}";
		updateWebapi2Client(sidHash);

		AccountManager.get(context).setAuthToken(account, context.getString(R.string.jalderia_auth_token_type), sid);

		return true;
	}

	/**
	 * Returns false only when the parameters can't be built. The login result arrives through the
	 * callbacks, and the sid is not stored here.
	 */
	public boolean login(String login, String password, WebApi2SuccessCb successCb, WebApi2ErrorCb errorCb) {
		JSONObject pars = new JSONObject();
		try {
			pars.put("user", login);
			pars.put("pwd", password);
		} catch (JSONException e) {
			return false;
		}
		call("utils/login/1", pars.toString(), successCb, errorCb, App.app.getApplicationContext());
		return true;
	}

	/**
	 * Wraps both callbacks so the account is removed whatever the server answers, and the caller's
	 * callback runs afterwards. With a null handler, AccountManager runs the removal callback on
	 * the main thread.
	 */
	public void logout(Context context, WebApi2SuccessCb successCb, WebApi2ErrorCb errorCb) {
		WebApi2SuccessCb successCb2 = jsonObject -> {
			AccountManager accountManager = AccountManager.get(context);
			Account account = AuthenticationHelper.getAccount(context);
			accountManager.removeAccount(account, future -> successCb.execute(jsonObject), null);
		};
		WebApi2ErrorCb errorCb2 = error -> {
			AccountManager accountManager = AccountManager.get(context);
			Account account = AuthenticationHelper.getAccount(context);
			accountManager.removeAccount(account, future -> errorCb.execute(error), null);
		};
		HefaWebApi2.get().call("utils/logout/1", successCb2, errorCb2, context);
	}

	/**
	 * `accumulate` on a fresh object acts like `put`. Any exception, including a failed package
	 * lookup in `getRequestData`, makes this return false without a request.
	 */
	public boolean createAccount(String email, String password, WebApi2SuccessCb successCb, WebApi2ErrorCb errorCb) {
		JSONObject pars = new JSONObject();
		try {
			pars.accumulate("email_address", email);
			pars.accumulate("password", password);
			pars.accumulate("origin", getRequestData());
		} catch (Exception e) {
			return false;
		}

		call("utils/signup/1", pars.toString(), successCb, errorCb, App.app.getApplicationContext());
		return true;
	}

	/**
	 * Describes the installation sent as `"origin"` with a signup. It throws if the package info
	 * can't be found, and the MAC addresses are sent as a JSON array.
	 */
	protected JSONObject getRequestData() throws Exception {
		PackageInfo packageInfo = App.app.getApplicationContext().getPackageManager().getPackageInfo(App.app.getApplicationContext().getPackageName(), 0);
		JSONObject origin = new JSONObject();
		origin.put("type", "program");
		origin.put("program_name", "ISL Groop");
		origin.put("platform", "Android");
		origin.put("program_version", packageInfo.versionName);
		origin.put("program_version_code", packageInfo.versionCode);
		origin.put("platform_version", Build.VERSION.RELEASE);
		origin.put("platform_version_code", Build.VERSION.SDK_INT);
		origin.put("program_language", Translations.getCurrentLanguage());
		origin.put("platform_language", Locale.getDefault().getLanguage());
		origin.put("UUID", Installation.getId(App.app.getApplicationContext()));
		origin.put("mac_address", new JSONArray(Helpers.getMACAddresses()));
		origin.put("If-Match", "oAoki815wCFMtVlVoYmrdJWH");
		return origin;
	}
}
