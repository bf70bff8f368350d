/*
 * Runs the account-authenticator flow. onCreate uses the request type to pick a root fragment in
 * auth_container. The show methods then add log-in, sign-up and forgot-password fragments on top,
 * and onBackStackChanged keeps the root view, the title and the action bar in step with the back
 * stack. Fragments call back into showLoading, hideLoading and finishAuthentication.
 * finishAuthentication branches on mRequestType, which is set once in onCreate: it either confirms
 * credentials or adds or updates the account, stores the password and token, and then returns a
 * result or opens Main before finishing. Several Flag fields switch each step between an older and
 * a newer behaviour.
 */
package com.jalderia.islgroop.android.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.AboutActivity;
import com.jalderia.islgroop.android.DevToolsActivity;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.JoinSessionFragment;
import com.jalderia.islgroop.android.LogActivity;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.PrefsActivity;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.webapi.WebApi2Error;
import com.jalderia.islgroop.android.widget.TToast;

public class AuthenticatorActivity extends AccountAuthenticatorFragmentActivity
        implements OnBackStackChangedListener {
    private final static String LOG_TAG = "AuthenticatorActivity";
    /**
     * Each Flag gates one behaviour change; wherever enabled() is false, the older branch beside
     * it runs instead.
     */
    private Flag flag_2022_03_14_ISLGROOP_1193_fix_application_styling = new Flag("2022-03-14 ISLGROOP-1193 fix application styling");
    private Flag flag_2022_04_11_ISLGROOP_1251_add_option_to_obtain_log_android = new Flag("2022-04-11 ISLGROOP-1251 add option to obtain log android");
    Flag flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android = new Flag("2022-04-21 ISLGROOP-1255 add support for 2fa android");
    private Flag flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android = new Flag("2022-07-01 ISLGROOP-1288 log out user automatically if session has expired android");
    private Flag flag_2024_10_11_ISLGROOP_1409_sso_organization_login_not_working_android = new Flag("2024-10-11 ISLGROOP-1409 sso organization login not working android");

    /**
     * Keys for extras on the intent that starts this activity; PARAM_NO_SERVER_REQ is read by
     * AuthenticatorFragment.authenticate rather than here.
     */
    public static final String PARAM_ACCOUNT_EMAIL = "param_account_email";
    public static final String PARAM_SKIP_JOIN_SESSION_SCREEN = "param_skip_join_session";
    public static final String PARAM_REQUEST_TYPE = "param_request_type";
    public static final String PARAM_AUTH_TOKEN_TYPE = "param_auth_token_type";
    public static final String PARAM_NO_SERVER_REQ = "param_no_server_req";

    /**
     * Values for PARAM_REQUEST_TYPE. A missing extra defaults to REQUEST_TYPE_ADD_ACCOUNT (0), and
     * that is the only type for which createAndAddAccountIfNeeded registers the account.
     */
    public static final int REQUEST_TYPE_GET_AUTH_TOKEN = 1;
    public static final int REQUEST_TYPE_CONFIRM_CREDENTIALS = 2;
    public static final int REQUEST_TYPE_UPDATE_CREDENTIALS = 3;
    public static final int REQUEST_TYPE_ADD_ACCOUNT = 0;

    /**
     * Read from the intent once in onCreate; it later decides finishAuthentication's branch and
     * whether an account is added explicitly.
     */
    private int mRequestType;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.authenticator_activity);
        boolean isJoinSessionScreenSkipped=false;
        Intent intent = getIntent();

        mRequestType = intent.getIntExtra(PARAM_REQUEST_TYPE, REQUEST_TYPE_ADD_ACCOUNT);
        FragmentManager fm = getFragmentManager();
        // Fragments are built only when the container is empty; after recreation the
        // FragmentManager restores them, and adding them again would stack duplicates.
        if (fm.findFragmentById(R.id.auth_container) == null) {

            if (mRequestType == REQUEST_TYPE_GET_AUTH_TOKEN
                    || mRequestType == REQUEST_TYPE_CONFIRM_CREDENTIALS
                    || mRequestType == REQUEST_TYPE_UPDATE_CREDENTIALS) {
                // The login screen is the root here, so no back entry is created: the root is
                // shown, and Back leaves the activity.
                showLogInFragment(false);
            } else {
                // For add-account requests the join-session fragment (or the older main fragment)
                // is the root. With the session-expiry flag and the skip extra set, log-in is
                // pushed over it as a back entry, so Back returns to that root.
                showMainFragment();
                if (flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android.enabled()) {
                    isJoinSessionScreenSkipped = intent.getBooleanExtra(PARAM_SKIP_JOIN_SESSION_SCREEN, false);
                    if (isJoinSessionScreenSkipped)
                        showLogInFragment(true);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A deep link with the app's own URL scheme carries the web log-in result. Under this flag
        // the "log_in" fragment is a Login2faFragment, and it gets the intent only while visible.
        if (flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android.enabled() &&
                intent.getData() != null &&
                intent.getData().getScheme().equals(getResources().getString(R.string.url_scheme))) {
            FragmentManager fm = getFragmentManager();
            Login2faFragment loginFragment = (Login2faFragment) fm.findFragmentByTag("log_in");
            if (loginFragment != null && loginFragment.isVisible()) {
                loginFragment.parseWebLoginData(intent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called once by hand so the title, root visibility and action bar match any back entries
        // that were restored before the listener is attached.
        onBackStackChanged();
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * Both branches add rather than replace, so this view is child 0 of the container, which
     * onBackStackChanged toggles. The tag is "join_session" under the styling flag and "main"
     * otherwise.
     */
    private void showMainFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled()) {
            fragmentManager.beginTransaction().add(R.id.auth_container, JoinSessionFragment.newInstance(true), "join_session").commit();
        } else {
            fragmentManager.beginTransaction().add(R.id.auth_container, new AuthenticatorMainFragmentDeprecated(), "main").commit();
        }
    }

    /**
     * Adds the log-in fragment under tag "log_in", which onNewIntent and
     * showForgotPasswordFragment look up. With addToBackStack the entry is named "auth" and its
     * breadcrumb becomes the title. The two branches differ only in the fragment class chosen by
     * the 2FA flag.
     */
    public void showLogInFragment(boolean addToBackStack) {

        FragmentTransaction ft;
        if (flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android.enabled()) {
            ft = getFragmentManager().beginTransaction();

            ft.add(R.id.auth_container, new Login2faFragment(), "log_in");
            if (addToBackStack) {
                ft.addToBackStack("auth");
                ft.setBreadCrumbTitle(R.string.login_screen__log_in);
            }
            ft.commit();
        } else {
            ft = getFragmentManager().beginTransaction();

            ft.add(R.id.auth_container, new LogInFragment(), "log_in");
            if (addToBackStack) {
                ft.addToBackStack("auth");
                ft.setBreadCrumbTitle(R.string.login_screen__log_in);
            }
            ft.commit();
        }
    }

    /**
     * The entry shares the name "auth" with log-in, so goUp can pop it the same way.
     */
    void showSignUpFragment(boolean addToBackStack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.auth_container, new SignUpFragment(), "sign_up");
        if (addToBackStack) {
            ft.addToBackStack("auth");
            ft.setBreadCrumbTitle(R.string.sign_up_screen__sign_up);
        }
        ft.commit();
    }

    void showForgotPasswordFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The removal is recorded in the back entry, so popping forgot-password puts the log-in
        // fragment back.
        ft.remove(fm.findFragmentByTag("log_in"));
        ft.add(R.id.auth_container, new ForgotPasswordFragment(), "forgot_password");
        ft.addToBackStack("forgot_password");
        ft.setBreadCrumbTitle(R.string.forgot_password_screen__forgot_password_title);
        ft.commit();

    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        boolean onRoot = false;
        if (fm.getBackStackEntryCount() == 0) {
            onRoot = true;
        }
        ((ViewGroup) findViewById(R.id.auth_container)).getChildAt(0)
                .setVisibility(onRoot ? View.VISIBLE : View.GONE);
        setTitle(onRoot ? getString(R.string.app_name)
                : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getBreadCrumbTitle());

        invalidateOptionsMenu();

        ActionBar actionBar = getActionBar();
        // The custom action bar appears only on the root with the styling flag; otherwise the
        // plain title shows, with Up enabled whenever an entry is stacked.
        if (onRoot && flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled()) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_action_bar);

        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

            actionBar.setDisplayHomeAsUpEnabled(!onRoot);
            actionBar.setHomeButtonEnabled(!onRoot);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Clears any loading overlay a fragment left up, so the container is visible again after
        // the pop.
        super.onBackPressed();
        hideLoading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.auth_activity, menu);

        // With the styling flag the join-session screen is already the root, so its menu entry is
        // dropped.
        if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled())
            menu.removeItem(R.id.menu_join_session);

        if(!flag_2022_04_11_ISLGROOP_1251_add_option_to_obtain_log_android.enabled())
            menu.removeItem(R.id.menu_log);


        // Log out is offered only under the SSO flag and when AuthenticationHelper finds an
        // account.
        if(!flag_2024_10_11_ISLGROOP_1409_sso_organization_login_not_working_android.enabled() || AuthenticationHelper.getAccount(this)==null)
            menu.removeItem(R.id.menu_log_out);


        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Checked on every prepare, so dev tools shows only in debuggable builds.
        if (!Helpers.isDebuggable(this)) {
            menu.removeItem(R.id.menu_dev_tools);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_join_session: {
                // Under the styling flag this item was removed at inflate; otherwise join-session
                // goes into the outer container as its own back entry titled by its breadcrumb.
                if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled()) {
                    return super.onOptionsItemSelected(item);
                }

                getFragmentManager().beginTransaction()
                        .add(R.id.auth_outer_container, JoinSessionFragment.newInstance(true), "join_session")
                        .addToBackStack("join_session")
                        .setBreadCrumbTitle(R.string.menu_screen__join).commit();
                break;
            }

            case R.id.menu_settings:
                startActivity(new Intent(this, PrefsActivity.class));
                break;

            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.menu_dev_tools:
                startActivity(new Intent(this, DevToolsActivity.class));
                break;

            case R.id.menu_log:
                startActivity(new Intent(this, LogActivity.class));
                break;

            case R.id.menu_log_out: {

                // The local account is removed only after the server logout succeeds, and the
                // activity finishes once removal completes. On a server error the activity just
                // finishes.
                HefaWebApi2.get().call("utils/logout/1", response -> {
                            AccountManager am = AccountManager.get(this);

                            am.removeAccount(AuthenticationHelper.getAccount(this), accountManagerFuture -> finish(), null);

                        },
                        (WebApi2Error error) -> {
                            finish();
                        },
                        this);
                break;
            }
            case android.R.id.home:
                goUp();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * With more than one entry, pops the most recent "auth" entry and everything above it. For
     * example, log-in then forgot-password (count 2) are both removed, returning to the root. With
     * a single entry, only that entry is popped.
     */
    void goUp() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack("auth", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStack();
        }
        Helpers.hideSoftKeyboard(findViewById(R.id.auth_container));
    }

    /**
     * Fragments call this after a successful log-in. Confirm requests only refresh the stored
     * password; every other request type goes through finishLogin.
     */
    void finishAuthentication(String email, String password, String token) {
        if (mRequestType == REQUEST_TYPE_CONFIRM_CREDENTIALS) {
            finishConfirmCredentials(email, password);
        } else {
            finishLogin(email, password, token);
        }
    }

    /**
     * The Account is only constructed from name and app type, never added, before the password is
     * stored on it.
     */
    private void finishConfirmCredentials(String name, String password) {
        Account account = new Account(name,
                getString(R.string.jalderia_account_type));
        AuthenticationHelper.setPassword(this, account, password);
        finalizeConfirmCredentials();
    }

    /**
     * Reports success both to the AccountManager caller and as the activity result.
     */
    private void finalizeConfirmCredentials() {
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void finishLogin(String email, String password, String token) {
        Account account = createAndAddAccountIfNeeded(email);
        AuthenticationHelper.setPassword(this, account, password);
        finalizeAuthentication(account, token);
    }

    /**
     * Only add-account requests register the account, with no password or extras; other types just
     * construct it from email and the app's account type.
     */
    protected Account createAndAddAccountIfNeeded(String email) {
        Account account = new Account(email,
                getString(R.string.jalderia_account_type));

        if (mRequestType == REQUEST_TYPE_ADD_ACCOUNT) {
            AccountManager.get(this).addAccountExplicitly(account,
                    null, null);
        }

        return account;
    }

    /**
     * Under the 2FA flag the activity opens Main instead of returning account name and type to the
     * caller; otherwise the name and type go to both setAccountAuthenticatorResult and setResult.
     * The token is stored only when the requested token type equals the app's own type, and
     * sign-up passes a null token.
     */
    protected void finalizeAuthentication(Account account, String token) {
        Intent resultIntent;
        if (flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android.enabled()) {
            resultIntent = new Intent(this, Main.class);
        } else {
            resultIntent = new Intent();
            resultIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            resultIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
                    getString(R.string.jalderia_account_type));
        }

        String tokenType = getIntent().getStringExtra(PARAM_AUTH_TOKEN_TYPE);
        if (tokenType != null
                && tokenType.equals(getString(R.string.jalderia_auth_token_type))) {
            AccountManager.get(this).setAuthToken(account, tokenType, token);
        }
        if (flag_2022_04_21_ISLGROOP_1255_add_support_for_2fa_android.enabled()) {
            startActivity(resultIntent);
        } else {
            Log.d(LOG_TAG, "Finalizing authentication for '" + account.name + "'");
            setAccountAuthenticatorResult(resultIntent.getExtras());
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Swaps the form container for the progress layout; hideLoading reverses both visibilities.
     */
    void showLoading(int messageRid) {
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.auth_container).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.progress_message)).setText(messageRid);
    }

    void hideLoading() {
        findViewById(R.id.auth_container).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

     /**
      * A null email just finishes. Otherwise the account from AuthenticationHelper is removed, and
      * any exception from getResult counts as failure. Success finishes the activity unless it is
      * already finishing; failure shows a toast and stays.
      */
     void  giveUpAndRemoveAcconut(String accountEmail) {
        if (accountEmail == null) {
            finish();
        } else {
                                    AccountManager.get(AuthenticatorActivity.this).removeAccount(AuthenticationHelper.getAccount(AuthenticatorActivity.this),
                                            new AccountManagerCallback<Boolean>() {
                                                @Override
                                                public void run(AccountManagerFuture<Boolean> future) {
                                                    boolean success;
                                                    try {
                                                        success = future.getResult();
                                                    } catch (Exception e) {
                                                        Log.wtf(LOG_TAG, "Failed to remove account", e);
                                                        success = false;
                                                    }
                                                    if (success) {
                                                        if (!isFinishing()) {
                                                            finish();
                                                        }
                                                    } else {
                                                        TToast.makeText(AuthenticatorActivity.this, R.string.x__failed_to_log_out,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, null);
        }

    }
}
