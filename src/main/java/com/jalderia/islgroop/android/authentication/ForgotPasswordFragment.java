/*
 * Sends a password-recovery request for the authenticator screens. getLoaderId and
 * getLoaderCallbacks supply the id and callbacks for a ForgotPasswordLoader. onCreateLoader shows
 * the loading state and builds the loader from the email in the args. onLoadFinished reports the
 * outcome in a toast, hides the loading state and destroys the loader, so the next request starts
 * fresh.
 */
package com.jalderia.islgroop.android.authentication;

import android.app.LoaderManager.LoaderCallbacks;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.webapi.WebsiteApiLoader.WebsiteApiLoaderResponse;

public class ForgotPasswordFragment extends AuthenticatorFragment<WebsiteApiLoaderResponse> {

    private static final String LOG_TAG = "ISLGroop/ForgotPasswordFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authenticator_forgot_password, parent, false);
    }

    @Override
    protected LoaderCallbacks<WebsiteApiLoaderResponse> getLoaderCallbacks() {
        return forgotPasswordLoaderCallbacks;
    }

    LoaderCallbacks<WebsiteApiLoaderResponse> forgotPasswordLoaderCallbacks = new LoaderCallbacks<WebsiteApiLoaderResponse>() {
        @Override
        public Loader<WebsiteApiLoaderResponse> onCreateLoader(int id, Bundle args) {
            showLoading();
            // The email is read from the args bundle under the key "email". When args is null, no
            // loader is built and null is returned.
            if (args != null) {
                String email = args.getString("email");
                return new ForgotPasswordLoader(getActivity(), email);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<WebsiteApiLoaderResponse> loader, WebsiteApiLoaderResponse response) {
            int loaderId = loader.getId();

            // A null response ends the callback here, before hideLoading and destroyLoader run.
            if (response == null) {
                return;
            }

            final AuthenticatorActivity activity = (AuthenticatorActivity) getActivity();

            if (response.success) {
                Toast.makeText(activity, response.successMessage, Toast.LENGTH_LONG).show();
                activity.hideLoading();

                // If we have proceeded to Forgot Password fragment, we need to navigate back
                // to where we have come from.
                if (getFragmentManager().findFragmentByTag("forgot_password") != null) {
                    // The back-stack pop is posted through a Handler, so it runs after
                    // onLoadFinished has returned and outside the loader callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            getFragmentManager().popBackStack();
                        }
                    });
                }
            } else {
                Log.d(LOG_TAG, "Forgot password loader failed: " + response.niceMessage + " (" + response.message + ")");
                // The server's niceMessage is preferred. The translated generic error is used only
                // when niceMessage is null.
                String errorMessage = response.niceMessage != null ?
                        response.niceMessage :
                        Translations.t(R.string.x__forgot_password_error);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                activity.hideLoading();
            }

            // Destroying the loader means a later request with the same id creates a new
            // ForgotPasswordLoader instead of redelivering this result.
            getLoaderManager().destroyLoader(loaderId);
        }

        public void onLoaderReset(Loader<WebsiteApiLoaderResponse> loader) {
        }
    };

    @Override
    protected int getLoaderId() {
        return ForgotPasswordLoader.ID;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.login_screen_forgot_password_hosted_recovery__recovering_password;
    }
}
