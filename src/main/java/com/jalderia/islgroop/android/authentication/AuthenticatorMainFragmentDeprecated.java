/*
 * Shows the older authenticator start screen with log-in and sign-up buttons and passes each tap
 * to the hosting AuthenticatorActivity. The sign-up button is shown only while
 * Helpers.isDefaultServer reports the default server.
 */
package com.jalderia.islgroop.android.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;

@Deprecated
public class AuthenticatorMainFragmentDeprecated extends ISLTrackedFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle bundle) {
        View view = inflater.inflate(R.layout.authenticator_main_deprecated, parent, false);

        // One listener serves both buttons. Any click whose id is not log_in is treated as
        // sign-up, and the host must be an AuthenticatorActivity or the cast throws.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.log_in) {
                    ((AuthenticatorActivity) getActivity()).showLogInFragment(true);
                } else {
                    ((AuthenticatorActivity) getActivity()).showSignUpFragment(true);
                }
            }
        };

        view.findViewById(R.id.log_in).setOnClickListener(onClickListener);
        view.findViewById(R.id.sign_up).setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Visibility is re-evaluated on every start, not just at creation.
        View view = getView();
        view.findViewById(R.id.sign_up).setVisibility(
                Helpers.isDefaultServer(getActivity()) ? View.VISIBLE : View.GONE);
    }
}
