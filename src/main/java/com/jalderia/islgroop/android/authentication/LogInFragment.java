/*
 * Runs the log-in form of the authenticator. onActivityCreated adapts the form to the launching
 * intent. With an account email, it locks the email field, may prefill the password and shows a
 * cancel button. Without one, it shows or hides the sign-up link. getLoaderId and
 * getLoaderCallbacks supply the LogInLoader request. On success, the email, password and returned
 * sid go to AuthenticatorActivity.finishAuthentication; on failure, a toast is shown.
 * Forgot-password opens the recovery screen only on the default server.
 */
package com.jalderia.islgroop.android.authentication;

import android.app.Activity;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.authentication.LogInLoader.LogInLoaderResponse;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.widget.TToast;

public class LogInFragment extends AuthenticatorFragment<LogInLoaderResponse> {

    private static final String LOG_TAG = "ISLGroop/LogInFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authenticator_log_in, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View contentView = getView();
        // Email and password are composite widgets, and the real EditText is the child with id
        // edit_text inside each.
        EditText emailEditText = (EditText)contentView.findViewById(R.id.email).findViewById(R.id.edit_text);
        EditText passwordEditText = (EditText)contentView.findViewById(R.id.password).findViewById(R.id.edit_text);
        View logInButton = contentView.findViewById(R.id.log_in);
        Intent intent = getActivity().getIntent();

        // A non-empty param_account_email switches to the fixed-account branch below.
        // TextUtils.isEmpty treats null and empty alike.
        final String originalEmail = intent.getStringExtra("param_account_email");
        String password = intent.getStringExtra("password");
        if (TextUtils.isEmpty(originalEmail)) {
            TextView signUpLink = (TextView)contentView.findViewById(R.id.signup_link);

            // The sign-up link works only when the styling flag is on and the default server is in
            // use. In every other case, both the link and the no-account text are hidden.
            if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled() && Helpers.isDefaultServer(getActivity())) {
                signUpLink.setOnClickListener(v -> {
                    // The current back-stack entry is popped before the activity is asked to show
                    // sign-up.
                    getActivity().getFragmentManager().popBackStack();
                    ((AuthenticatorActivity)getActivity()).showSignUpFragment(true);
                });
            } else {
                signUpLink.setVisibility(View.GONE);
                contentView.findViewById(R.id.no_account_text).setVisibility(View.GONE);
            }
        } else {
            emailEditText.setText(originalEmail);
            emailEditText.setEnabled(false);

            // The log-in button is enabled here only when a password was prefilled. With no
            // password, it keeps its current state.
            if (!TextUtils.isEmpty(password)) {
                passwordEditText.setText(password);
                logInButton.setEnabled(true);
            }

            contentView.findViewById(R.id.no_account_text).setVisibility(View.GONE);
            contentView.findViewById(R.id.signup_link).setVisibility(View.GONE);

            View cancelButton = contentView.findViewById(R.id.cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With param_no_server_req, cancel only closes the activity. Otherwise the
                    // original email is handed to giveUpAndRemoveAcconut.
                    if (getActivity().getIntent().getBooleanExtra("param_no_server_req", false)) {
                        getActivity().finish();
                    } else {
                        ((AuthenticatorActivity) getActivity()).giveUpAndRemoveAcconut(originalEmail);
                    }
                }
            });
            // Focus goes to the password because the email is already fixed and disabled.
            passwordEditText.requestFocus();
        }

        contentView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before forgotPassword swaps fragments or shows a toast.
                Helpers.hideSoftKeyboard(v);
                forgotPassword();
            }
        });
    }

    @Override
    protected LoaderCallbacks<LogInLoaderResponse> getLoaderCallbacks() {
        return loginLoaderCallbacks;
    }

    LoaderCallbacks<LogInLoaderResponse> loginLoaderCallbacks = new LoaderCallbacks<LogInLoaderResponse>() {
        public Loader<LogInLoaderResponse> onCreateLoader(int id, Bundle args) {
            showLoading();
            if (args != null) {
                String email = args.getString("email");
                String password = args.getString("password");
                return new LogInLoader(getActivity(), email, password);
            }
            return null;
        }

        public void onLoadFinished(Loader<LogInLoaderResponse> loader, LogInLoaderResponse response) {
            int loaderId = loader.getId();

            // A null response returns before hideLoading and destroyLoader run.
            if (response == null) {
                return;
            }

            final AuthenticatorActivity activity = (AuthenticatorActivity) getActivity();

            if (response.success) {
                // Credentials are read back from the finished loader, not from the form, so they
                // match exactly what was sent.
                LogInLoader loginLoader = (LogInLoader)loader;
                activity.finishAuthentication(loginLoader.mEmail, loginLoader.mPassword, response.sid);
            } else {
                Log.d(LOG_TAG, "Failed to log in: " + response.niceMessage + " (" + response.message + ")");
                String errorMessage = response.niceMessage != null ?
                        response.niceMessage :
                        Translations.t(R.string.x__login_error);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                activity.hideLoading();
            }
            // Destroying the loader lets a retry with the same id build a fresh LogInLoader with
            // the new credentials.
            getLoaderManager().destroyLoader(loaderId);
        }

        public void onLoaderReset(Loader<LogInLoaderResponse> loader) {
        }
    };

    private void forgotPassword() {
        Activity activity = getActivity();
        if (Helpers.isDefaultServer(activity)) {
            ((AuthenticatorActivity)activity).showForgotPasswordFragment();
        } else {
            TToast.makeText(activity, R.string.login_screen_forgot_password_server_info__to_recover_contact_admin,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected int getLoaderId() {
        return LogInLoader.ID;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.login_screen__logging_in;
    }

    /**
     * Feature flag checked in onActivityCreated to decide whether the sign-up link is usable.
     */
    private Flag flag_2022_03_14_ISLGROOP_1193_fix_application_styling = new Flag("2022-03-14 ISLGROOP-1193 fix application styling");
}
