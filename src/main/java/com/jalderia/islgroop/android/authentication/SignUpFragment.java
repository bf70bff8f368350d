/*
 * Runs the sign-up form, which adds a repeat-password field to the base AuthenticatorFragment's
 * email and password. canEnableAuthButton and checkAuthParameters extend the base checks: the
 * button needs the repeat field filled, and submission needs both passwords to match. A
 * SignUpLoader sends the request. On success, the email and password go to
 * AuthenticatorActivity.finishLogin; on failure, a toast is shown. On any server other than the
 * default, onStart sends the user back up.
 */
package com.jalderia.islgroop.android.authentication;

import android.app.LoaderManager.LoaderCallbacks;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.webapi.WebsiteApiLoader.WebsiteApiLoaderResponse;
import com.jalderia.islgroop.android.widget.TToast;

public class SignUpFragment extends AuthenticatorFragment<WebsiteApiLoaderResponse> {

    private static final String LOG_TAG = "ISLGroop/SignUpFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View view = inflater.inflate(R.layout.authenticator_sign_up, parent, false);
        // The repeat field is looked up here because onActivityCreated, canEnableAuthButton,
        // checkAuthParameters and onDestroy all read it later.
        repeatPassword = (EditText)view.findViewById(R.id.repeat_password).findViewById(R.id.edit_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaches the inherited textWatcher to the repeat field, and onDestroy detaches it again.
        repeatPassword.addTextChangedListener(textWatcher);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The server is checked on every start, so returning here while a non-default server is
        // selected leaves through goUp.
        if (!Helpers.isDefaultServer(getActivity())) {
            ((AuthenticatorActivity)getActivity()).goUp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        repeatPassword.removeTextChangedListener(textWatcher);
    }

    @Override
    protected LoaderCallbacks<WebsiteApiLoaderResponse> getLoaderCallbacks() {
        return signupLoaderCallbacks;
    }

    @Override
    protected boolean canEnableAuthButton() {
        // Both the base condition and a non-empty repeat field are needed. For example, email and
        // password filled but repeat empty yields false.
        return super.canEnableAuthButton() &&
               !TextUtils.isEmpty(repeatPassword.getText().toString());
    }

    @Override
    protected boolean checkAuthParameters(String email, String password) {
        // Base validation runs first, and the mismatch toast appears only if it passes. For
        // example, "abc" against "abd" returns false.
        if (super.checkAuthParameters(email, password)) {
            String repeatedPassword = repeatPassword.getText().toString();
            if (!password.equals(repeatedPassword)) {
                TToast.makeText(getActivity(),
                                R.string.sign_up_screen_password_mismatch__passwords_do_not_match,
                                Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    LoaderCallbacks<WebsiteApiLoaderResponse> signupLoaderCallbacks = new LoaderCallbacks<WebsiteApiLoaderResponse>() {
        public Loader<WebsiteApiLoaderResponse> onCreateLoader(int id, Bundle args) {
            showLoading();
            if (args != null) {
                String email = args.getString("email");
                String password = args.getString("password");
                return new SignUpLoader(getActivity(), email, password);
            }
            return null;
        }

        public void onLoadFinished(Loader<WebsiteApiLoaderResponse> loader, WebsiteApiLoaderResponse response) {
            int loaderId = loader.getId();

            if (response == null) {
                return;
            }

            final AuthenticatorActivity activity = (AuthenticatorActivity) getActivity();

            if (response.success) {
                SignUpLoader signUpLoader = (SignUpLoader)loader;
                // Credentials come from the loader that made the request. The third argument is
                // null here, where LogInFragment passes a sid.
                activity.finishLogin(signUpLoader.mEmail, signUpLoader.mPassword, null);
            } else {
                Log.d(LOG_TAG, "Failed to sign up: " + response.niceMessage + " (" + response.message + ")");
                String errorMessage = response.niceMessage != null ?
                        response.niceMessage :
                        Translations.t(R.string.x__signup_error);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                activity.hideLoading();
            }
            // Destroying the loader lets another attempt with the same id create a new
            // SignUpLoader.
            getLoaderManager().destroyLoader(loaderId);
        }

        public void onLoaderReset(Loader<WebsiteApiLoaderResponse> loader) {
        }
    };

    @Override
    protected int getLoaderId() {
        return SignUpLoader.ID;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.sign_up_screen__signing_up;
    }

    private EditText repeatPassword;
}
