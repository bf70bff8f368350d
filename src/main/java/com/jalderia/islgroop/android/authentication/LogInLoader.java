/*
 * Calls the web API log-in method with an email and password and turns a successful reply into a
 * session id. Credentials come either straight from the caller or from a stored Account through
 * AuthenticationHelper.getPassword. createRequest builds the JSON body. parseSuccessfullReponse
 * treats a reply without a non-empty sid as a failure.
 */
package com.jalderia.islgroop.android.authentication;

import android.accounts.Account;
import android.accounts.AccountsException;
import android.content.Context;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.WebLoaderResponse;
import com.jalderia.islgroop.android.webapi.WebApi2CallParams;
import com.jalderia.islgroop.android.webapi.WebApi2Loader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loader that logs in into the account associated with an email address.
 */
public final class LogInLoader extends WebApi2Loader<LogInLoader.LogInLoaderResponse> {
    public static final int ID = 1102;

    /**
     * These are package-private so the fragments' onLoadFinished can read back the credentials
     * once the call succeeds.
     */
    final String mEmail;
    final String mPassword;

    public LogInLoader(Context context, Account account) throws AccountsException {
        super(context, LogInLoaderResponse.class, METHOD);
        mEmail = account.name;
        mPassword = AuthenticationHelper.getPassword(context, account);
        // A missing stored password fails construction with AccountsException, so this constructor
        // never yields a loader with a null password.
        if (mPassword == null) {
            throw new AccountsException("No saved password or account missing from AccountManager.");
        }
    }

    public LogInLoader(Context context, String email, String password) {
        super(context, LogInLoaderResponse.class, METHOD);
        mEmail = email;
        mPassword = password;
    }

    public static class LogInLoaderResponse extends WebLoaderResponse {
        public String sid;
    }

    @Override
    protected WebApi2CallParams createRequest() throws JSONException {
        JSONObject request = new JSONObject();
        // With the meeting-registration flag on, credentials are put into the JSON as given.
        // Otherwise each is first passed through unicodeEscape.
        if (flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled()) {
            request.put("user", mEmail);
            request.put("pwd", mPassword);
        } else {
            request.put("user", unicodeEscape(mEmail));
            request.put("pwd", unicodeEscape(mPassword));
        }
        return new WebApi2CallParams(mMethod, request);
    }

    @Override
    protected LogInLoaderResponse parseSuccessfullReponse(JSONObject data) throws JSONException {
        LogInLoaderResponse response = new LogInLoaderResponse();
        // optString returns an empty string when sid is absent, so a missing sid and an empty sid
        // both take the failure branch.
        String sid = data.optString("sid");
        if (sid.isEmpty()) {
            response.success = false;
            response.message = Translations.t("Parsing error.");
            response.niceMessage = Translations.t("");
        } else {
            response.success = true;
            response.sid = sid;
        }
        return response;
    }

    private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration
        = new Flag("2022-03-02 ISLGROOP-1203 add support for meeting registration");

    private static final String METHOD = "utils/login/1";
}
