/*
 * Base class for the authenticator form fragments. onActivityCreated wires up the email field, an
 * optional password field and a button found by tag; the button stays enabled only while input is
 * present, and a click or keyboard action submits. Submission calls the web API directly (login or
 * signUp, under a flag) or runs a subclass loader keyed by getLoaderId. Either path ends in the
 * host AuthenticatorActivity's showLoading/hideLoading and its finish methods. Subclasses supply
 * the loading message, loader id and loader callbacks, and onStart reattaches to a loader still
 * running after recreation.
 */
package com.jalderia.islgroop.android.authentication;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.WebLoaderResponse;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.webapi.WebApi2Error;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthenticatorFragment<LoaderResponse extends WebLoaderResponse> extends ISLTrackedFragment {

    protected EditText emailField;
    protected EditText passwordField;
    /**
     * Found by view tag in onActivityCreated; its enabled state follows canEnableAuthButton.
     */
    View authButton = null;
    @SuppressWarnings("CanBeFinal")
    protected TextWatcher textWatcher;
    /**
     * Set only when the button is found by the "authenticate_log_in" tag; a button tagged
     * "authenticate" leaves it false, which routes submits to signUp under the sign-up flag.
     */
    boolean logIn; //true - log in, false - sign up. Need whet tap on join for authenticate or sign up



    private Flag flag_2022_03_23_ISLGROOP_1204_fix_user_sign_up_android = new Flag("2022-03-23 ISLGROOP-1204 fix user sign up android");
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View fragmentView = getView();
        emailField = (EditText) fragmentView.findViewById(R.id.email)
                .findViewById(R.id.edit_text);

            // Layouts without a password view leave passwordField null, and every later use checks
            // for that.
            View passwordView = fragmentView.findViewById(R.id.password);
            passwordField = passwordView != null ? (EditText) passwordView.findViewById(R.id.edit_text) : null;

        // The "authenticate" tag is tried first; logIn is set only when the fallback tag is used.
        authButton = fragmentView.findViewWithTag("authenticate");
        if(authButton==null)
        {
            authButton = fragmentView.findViewWithTag("authenticate_log_in");
            logIn=true;
        }
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit in either field, so the button tracks both inputs.
                authButton.setEnabled(canEnableAuthButton());
            }
        };
        emailField.addTextChangedListener(textWatcher);
        if (passwordField != null) {
            passwordField.addTextChangedListener(textWatcher);
        }

        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                if (passwordField != null) {
                    String password = passwordField.getText().toString();

                    // The same rule as canEnableAuthButton is checked again at click time, since
                    // performClick from the keyboard skips the enabled state.
                    if (!checkAuthParameters(email, password)) {
                        return;
                    }
                    Helpers.hideSoftKeyboard(v);
                    // With the sign-up flag, logIn chooses a direct API call; without it, both
                    // paths go through the loader-based authenticate.
                    if(flag_2022_03_23_ISLGROOP_1204_fix_user_sign_up_android.enabled())
                    {
                        if(logIn)
                            login(email, password);
                        else
                            signUp(email, password);

                    }
                    else
                        authenticate(email, password, true /*showLoadingImage*/);
                } else {
                    if (!checkAuthParameters(email, null))
                        return;
                    Helpers.hideSoftKeyboard(v);
                    if(flag_2022_03_23_ISLGROOP_1204_fix_user_sign_up_android.enabled()) {
                        if (logIn)
                            login(email, null);
                        else
                            signUp(email, null);
                    }
                    else
                        authenticate(email, null, true /*showLoadingImage*/);
                }
            }
        });

        (passwordField != null ? passwordField : emailField).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // A hardware Enter reports both its key down and key up; only the down
                        // submits.
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            // performClick runs the same checks and submit path as a tap.
                            authButton.performClick();
                        }
                        return true;
                    }
                });

    }

    /**
     * Shows the host's overlay, then calls the web API. A success response with a non-empty "sid"
     * finishes authentication, with the sid as token. A missing "sid" throws JSONException into
     * the catch. An empty sid, an API error, or login returning false (the call was not started)
     * each show a toast and hide loading.
     */
    private void login(String userName, String password)
    {
        AuthenticatorActivity parentActivity = (AuthenticatorActivity) getActivity();
        parentActivity.showLoading(getLoadingMessage());
        if(!HefaWebApi2.get().login(userName, password, (JSONObject response) ->
        {

            try {
                String sid = response.getString("sid");
                if(sid!=null && sid.length()!=0)
                {
                    parentActivity.hideLoading();
                    parentActivity.finishAuthentication(userName, password, sid);
                    IslLog.e(TAG, "Login api call result OK");
                }
                else
                {

                    Toast.makeText(parentActivity, Translations.t(R.string.x__login_error),Toast.LENGTH_LONG).show();
                    parentActivity.hideLoading();
                    IslLog.e(TAG, "Login api call result OK, but sid missing - fail");
                }
            } catch (JSONException e) {
                IslLog.e(TAG,"Error in login: " +e.getMessage());
                Toast.makeText(parentActivity, Translations.t(R.string.x__login_error),Toast.LENGTH_LONG).show();
                parentActivity.hideLoading();
            }



        },(WebApi2Error error) -> {
            // The server's niceMessage is preferred; the translated generic error is used when it
            // is null.
            Toast.makeText(parentActivity, error.niceMessage!=null ? error.niceMessage:  Translations.t(R.string.x__login_error),Toast.LENGTH_LONG).show();
            IslLog.e(TAG,"Login api call failed: " +error.niceMessage);
            parentActivity.hideLoading();
        }))
        {
            IslLog.e(TAG, "Login internal error - result false");
            Toast.makeText(parentActivity, Translations.t(R.string.x__login_error),Toast.LENGTH_LONG).show();
            parentActivity.hideLoading();
        }
    }

    /**
     * No token comes back, so finishLogin gets null and none is stored. Calling finishLogin
     * directly skips finishAuthentication's confirm-credentials branch.
     */
    private void signUp(String userName, String password)
    {

        AuthenticatorActivity parentActivity = (AuthenticatorActivity) getActivity();
        parentActivity.showLoading(getLoadingMessage());

        if(!HefaWebApi2.get().createAccount(userName, password, (resultOK) ->
        {
                parentActivity.hideLoading();
                parentActivity.finishLogin(userName, password, null);
                IslLog.e(TAG, "Login api call result OK");

        },(WebApi2Error error) -> {
            Toast.makeText(parentActivity, error.niceMessage!=null ? error.niceMessage:  Translations.t(R.string.x__signup_error),Toast.LENGTH_LONG).show();
            parentActivity.hideLoading();
            IslLog.e(TAG,"Login api call result fail: " +error.niceMessage);
        }))
        {
            Toast.makeText(parentActivity, Translations.t(R.string.x__signup_error),Toast.LENGTH_LONG).show();
            parentActivity.hideLoading();
            IslLog.e(TAG, "Sign up internal error - result false");
        }
    }

    private final static String TAG = "Authenticator Fragment";

    @Override
    public void onStart() {
        super.onStart();
        LoaderManager lm = getLoaderManager();
        // A loader that is still started means a request was in flight when the fragment was
        // recreated. The overlay is shown again, and authenticate with false calls initLoader,
        // which reattaches instead of starting a new request.
        Loader<LoaderResponse> authenticatorLoader = lm.getLoader(getLoaderId());
        if (authenticatorLoader != null && authenticatorLoader.isStarted()) {
            showLoading();
            String email = emailField.getText().toString();
            String password = passwordField != null ? passwordField.getText().toString() : null;
            authenticate(email, password, false/*showLoadingImage*/);

        } else if (emailField.isEnabled()) {
            emailField.requestFocus();
            Helpers.showSoftKeyboard(emailField);
        } else if (passwordField != null) {
            passwordField.requestFocus();
            Helpers.showSoftKeyboard(passwordField);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (emailField != null) {
            emailField.removeTextChangedListener(textWatcher);
        }
        if (passwordField != null) {
            passwordField.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Email is trimmed but password is not: an email of "  " disables the button, while a password
     * of " " counts as present.
     */
    protected boolean canEnableAuthButton() {
        return emailField.getText().toString().trim().length() > 0
                && (passwordField == null || passwordField.length() > 0);
    }

    /**
     * Like canEnableAuthButton, the email is trimmed here.
     */
    protected boolean checkAuthParameters(String email, String password) {
        // This tests whether passwordField exists, not the argument, so a null password passes
        // only for layouts without a password field.
        return !TextUtils.isEmpty(email.trim()) && (passwordField == null || !TextUtils.isEmpty(password));
    }

    /**
     * With PARAM_NO_SERVER_REQ the typed credentials finish directly with a null token. Otherwise
     * they go in a Bundle to the loader: restartLoader drops any earlier result and runs a new
     * request, while initLoader reuses an existing loader with its old arguments.
     */
    protected void authenticate(String email, String password, boolean showLoadingImage) {
        AuthenticatorActivity parentActivity = (AuthenticatorActivity) getActivity();
        if (parentActivity.getIntent().getBooleanExtra(AuthenticatorActivity.PARAM_NO_SERVER_REQ, false)) {
            parentActivity.finishAuthentication(email, password, null);
        } else {
            Bundle data = new Bundle();
            data.putString("email", email);
            data.putString("password", password);
            LoaderManager lm = getLoaderManager();
            if (showLoadingImage) {
                lm.restartLoader(getLoaderId(), data, getLoaderCallbacks());
            } else {
                lm.initLoader(getLoaderId(), data, getLoaderCallbacks());
            }
        }
    }

    /**
     * The keyboard is hidden via the email view before the host swaps the form for the progress
     * layout.
     */
    protected void showLoading() {
        Helpers.hideSoftKeyboard(getView().findViewById(R.id.email));
        ((AuthenticatorActivity) getActivity()).showLoading(getLoadingMessage());
    }

    /**
     * Hooks each subclass supplies: the string resource for the overlay, the loader id shared by
     * onStart and authenticate, and the callbacks that handle the loader result.
     */
    protected abstract int getLoadingMessage();
    protected abstract int getLoaderId();

    protected abstract LoaderManager.LoaderCallbacks<LoaderResponse> getLoaderCallbacks();
}
