/*
 * Account authenticator for the app's one account type. addAccount enforces a single account and
 * returns an intent for AuthenticatorActivity. getAuthToken, confirmCredentials and
 * updateCredentials all go through login. When both an email and a password are available and a
 * server request is allowed, login checks them with LogInLoader on a new thread and reports
 * through the response: a session id as token on success, or the activity intent on failure.
 * Otherwise it returns that intent at once, so the user is asked for credentials.
 */
package com.jalderia.islgroop.android.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.widget.TToast;

public class Authenticator extends AbstractAccountAuthenticator
{
    /**
     * When enabled, this flag lets addAccount pass the caller's param_skip_join_session option on
     * to the login activity.
     */
    private Flag flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android = new Flag("2022-07-01 ISLGROOP-1288 log out user automatically if session has expired android");

    private final Context mContext;

    public Authenticator(Context context)
    {
        super(context);
        mContext = context; 
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options) throws NetworkErrorException 
    {
        final String authTokenType_def = mContext.getString(R.string.jalderia_auth_token_type);
        // For addAccount a null token type is accepted and the app's own type is used instead.
        if (authTokenType != null && !authTokenType.equals(authTokenType_def)) 
        {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authTokenType");
            return result;
        }

        Account account = AuthenticationHelper.getAccount(mContext);

        if (account != null) 
        {
            // The toast is posted to the main handler so it is shown from the main thread,
            // whatever thread runs this callback.
            App.app.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    TToast.makeText(Authenticator.this.mContext, R.string.x__only_one_account_is_allowed, Toast.LENGTH_SHORT).show();
                }
            });
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one account is allowed");
            return result;
        }

        // Returning KEY_INTENT makes AccountManager launch AuthenticatorActivity, which finishes
        // the add through the response extra.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("param_auth_token_type", authTokenType_def);
        // request type 0: add account
        intent.putExtra("param_request_type", AuthenticatorActivity.REQUEST_TYPE_ADD_ACCOUNT);

        if (flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android.enabled())
        {
            boolean skipJoinSession = options.getBoolean("param_skip_join_session", false);
            intent.putExtra("param_skip_join_session", skipJoinSession);
        }

        // this should start the AuthenticatorActivity
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) 
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, String authTokenType, Bundle options)
            throws NetworkErrorException 
    {
        final String authTokenType_def = mContext.getString(R.string.jalderia_auth_token_type);
        if (!authTokenType.equals(authTokenType_def)) 
        {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authTokenType");
            return result;
        }

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, mContext.getString(R.string.jalderia_account_type));

        // The password comes from the shared keychain entry; if none is stored, login skips the
        // server and returns the login intent.
        String password = AuthenticationHelper.getPassword(mContext, account);
        return login(response, AuthenticatorActivity.REQUEST_TYPE_GET_AUTH_TOKEN, result, account.name, password, false);
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, Bundle options) 
            throws NetworkErrorException 
    {
        final Bundle result = new Bundle();
        // Confirmation always ends at the login screen, because login gets a null password; the
        // true boolean result is used only if a server login succeeds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        // request type 2: confirm credentials
        return login(response, AuthenticatorActivity.REQUEST_TYPE_CONFIRM_CREDENTIALS, result, account.name, null, false);
    }

    /**
     * successResult is filled in and sent only after a successful server login; every other path
     * leads to onFailIntent.
     */
    private Bundle login(final AccountAuthenticatorResponse response, int requestType, final Bundle successResult, final String email, final String password, final boolean noServerReq)
    {
        final Intent onFailIntent = new Intent(mContext, AuthenticatorActivity.class);
        onFailIntent.putExtra("param_auth_token_type", mContext.getString(R.string.jalderia_auth_token_type));
        onFailIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        onFailIntent.putExtra("param_request_type", requestType);
        onFailIntent.putExtra("param_account_email", email);
        onFailIntent.putExtra("param_no_server_req", noServerReq);
        // The stored password is not forwarded when confirming credentials, so the user must type
        // it again.
        if (requestType != AuthenticatorActivity.REQUEST_TYPE_CONFIRM_CREDENTIALS)
        {
            onFailIntent.putExtra("password", password);
        }

        // For example, updateCredentials with a password and noServerReq false starts a background
        // login, while a null password or noServerReq true returns the intent at once.
        if (!noServerReq && email != null && password != null)
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    LogInLoader.LogInLoaderResponse loginResponse;
                    LogInLoader loader = new LogInLoader(mContext, email, password);
                    // loadInBackground runs synchronously here, on the new thread, not through a
                    // loader manager.
                    loginResponse = loader.loadInBackground();

                    Bundle result;
                    if (loginResponse.success)
                    {
                        result = successResult;
                        // The session id from the server becomes the auth token that
                        // AccountManager hands to the caller.
                        result.putString(AccountManager.KEY_AUTHTOKEN, loginResponse.sid);

                    }
                    else
                    {
                        result = new Bundle();
                        result.putParcelable(AccountManager.KEY_INTENT, onFailIntent);
                    }
                    // A null return from login tells AccountManager that the result will come
                    // later through response.onResult.
                    response.onResult(result);
                }
            };
            new Thread(r).start();
            return null;
        }
        else
        {
            final Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, onFailIntent);
            return result;
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) 
    {
        final String authTokenType_def = mContext.getString(R.string.jalderia_auth_token_type);
        if (authTokenType.equals(authTokenType_def))
            return mContext.getString(R.string.app_name);

        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException 
    {
        final Bundle result = new Bundle();
        // No features are supported, so any feature query answers false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, String authTokenType, Bundle options)
            throws NetworkErrorException
    {
        final String authTokenType_def = mContext.getString(R.string.jalderia_auth_token_type);
        if (!authTokenType.equals(authTokenType_def))
        {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authTokenType");
            return result;
        }

        // The password and the server-skip flag come only from the caller's options; with no
        // options, login returns the login intent.
        String password = options != null ? options.getString("password") : null;
        boolean noServerReq = options != null ? options.getBoolean("param_no_server_req") : false;

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, mContext.getString(R.string.jalderia_account_type));
        // request type 3: update credentials
        return login(response, AuthenticatorActivity.REQUEST_TYPE_UPDATE_CREDENTIALS, result, account.name, password, noServerReq);
    }
}
