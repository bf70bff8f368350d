/*
 * Base for Loaders that make one web-API request on a background thread. If an account was given,
 * its auth token is first sent to the native client as the session. The subclass builds the
 * request and parses the answer. If parsing reports an invalid session, the cached token is
 * invalidated and the whole pass runs once more. Every failure becomes a response object with
 * `success` false, created from the class given to the constructor.
 */
package com.jalderia.islgroop.android.webapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ISLWebLoader;
import com.jalderia.islgroop.android.util.WebLoaderResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IslApiLoader<Response extends WebLoaderResponse> extends ISLWebLoader<Response> {
    private static final String LOG_TAG = "ISLGroop/IslApiLoader";

	protected static final int ID_ISL_API = 1100;

	/**
	 * Created through reflection for failures, so it needs an accessible no-argument constructor.
	 */
	private final Class<Response> mResponseClass;
	/**
	 * Null with the two-argument constructor, in which case no token is fetched and the request
	 * uses whatever session the native client already holds.
	 */
	private Account mAccount;
	private String mSID;

	public IslApiLoader(Context context, Class<Response> responseClass) {
		super(context);

		mResponseClass = responseClass;
	}

	public IslApiLoader(Context context, Class<Response> responseClass, Account account) {
		this(context, responseClass);
		mAccount = account;
	}

	@Override
	public final Response loadInBackground() {
		// At most two passes: the second runs only after a first `SIDInvalidException`.
		mSID = null;
		boolean invalidSidRetries = false;

		boolean completed;
		do {
			completed = true;
			String errorMessage = null;
			String errorNiceMessage = null;
			Exception exception = null;

			if (mAccount != null) {
				AccountManager accountManager = AccountManager.get(getContext());
				try {
					mSID = accountManager.blockingGetAuthToken(mAccount, getContext().getString(R.string.jalderia_auth_token_type), false);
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

				// A null token with no exception is reported as an auth failure, with type 1.
				if (mSID == null && errorMessage == null) {
					errorMessage = "Exception when getting sid";
					errorNiceMessage = Translations.t(R.string.x__auth_error);
				}

				if (errorMessage != null) {
					Log.e(LOG_TAG, errorMessage, exception);
					return createUnsuccessfulResponse(1, errorMessage, errorNiceMessage);
				}

				updateSid();
			}

			try {
				WebApi2CallParams params = createRequest();
				// `callWebApi2` is static, so calling it through `get()` uses the same native
				// client as `HefaWebApi2.call`.
				JSONObject res = HefaWebApi2.get().callWebApi2(params.method, params.params.toString());
				if (res == null) {
					return createUnsuccessfulResponse(0, "Exception when calling webapi: no response", Translations.t(R.string.web_api_response__connection_problem));
				}

				return parseReponse(res);
			} catch (SIDInvalidException e) {
				if (invalidSidRetries) {
					String msg = "Exception when getting json object: Sid not valid even after renewal.";
					Log.e(LOG_TAG, msg, e);
					return createUnsuccessfulResponse(0, msg, Translations.t(R.string.web_api_response__connection_problem));
				}

				// Removing the cached token makes the next `blockingGetAuthToken` ask the
				// authenticator for a new one.
				AccountManager.get(getContext()).invalidateAuthToken(getContext().getString(R.string.jalderia_account_type), mSID);
				mSID = null;
				invalidSidRetries = true;
				completed = false;
				continue;
			} catch (JSONException | HefaWebApi2Exception e) {
				String msg = "Exception when calling webapi: " + e.getMessage();
				Log.e(LOG_TAG, msg, e);
				return createUnsuccessfulResponse(0, msg, Translations.t(R.string.web_api_response__connection_problem));
			}
		} while (!completed);

		return null;
	}

	/**
	 * A null or empty sid leaves the native client's current session in place. The JSON is built
	 * with `JSONObject`, giving for example `{"hs":"abc"}`.
	 */
	private void updateSid() {
		if (mSID == null || mSID.isEmpty())
			return;

		JSONObject data = new JSONObject();
		try {
			data.put("hs", mSID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HefaWebApi2.get().updateWebapi2Client(data.toString());
	}

	protected abstract WebApi2CallParams createRequest() throws JSONException;

	/**
	 * Throws `SIDInvalidException` to request one token renewal and a retry.
	 */
	protected abstract Response parseReponse(JSONObject json) throws JSONException, SIDInvalidException;

	/**
	 * Returns null if the response class can't be instantiated, so callers may get null instead of
	 * a failure response.
	 */
	protected final Response createUnsuccessfulResponse(int type, String message, String niceMessage) {
		Response res;
		try {
			res = mResponseClass.newInstance();
		} catch (InstantiationException e) {
			Log.e(LOG_TAG, "could not create an instance of " + mResponseClass.getName(), e);
			return null;
		} catch (IllegalAccessException e) {
			Log.wtf(LOG_TAG, e);
			return null;
		}

		res.success = false;
		res.errorType = type;
		res.message = message;
		res.niceMessage = niceMessage;

		return res;
	}

	public final Account getAccount() {
		return mAccount;
	}

	public String getSID() {
		return mSID;
	}

	/**
	 * Extends IOException so that `parseReponse` can signal an expired session separately from
	 * JSON errors.
	 */
	static class SIDInvalidException extends IOException {
		private static final long serialVersionUID = -6505841092897495494L;
	}
}
