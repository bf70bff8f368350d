/*
 * Static helpers around the app's single AccountManager account, whose type comes from a string
 * resource. Most methods first resolve that account through getAccount(Context) and quietly do
 * nothing, or return null, when no account exists. The user data helpers go through
 * AccountManager. The password is kept in the App keychain under one fixed key, not in
 * AccountManager.
 */
package com.jalderia.islgroop.android.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;

public final class AuthenticationHelper
{
    private static final String LOG_TAG = "ISLGroop/AuthenticationHelper";

    /**
     * Returns the first account of the app's type, or null if none is registered; any further
     * accounts are ignored.
     */
    public static Account getAccount(Context context)
    {
        AccountManager accountManager = AccountManager.get(context);
        String accountType = context.getString(R.string.jalderia_account_type);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        Account account = null;
        if (accounts.length > 0)
        {
            account = accounts[0];
        }
        return account;
    }

    /**
     * Only builds an Account value from the name and the app's type; it does not check that such
     * an account exists.
     */
    public static Account getAccount(Context context, String accountName)
    {
        String accountType = context.getString(R.string.jalderia_account_type);
        return new Account(accountName, accountType);
    }

    public static boolean hasCachedToken(Context context, Account account)
    {
        AccountManager accountManager = AccountManager.get(context);
        String authTokenType = context.getString(R.string.jalderia_auth_token_type);

        // peekAuthToken reads only the cached token and makes no network or authenticator call, so
        // false means that nothing is cached.
        String token = accountManager.peekAuthToken(account, authTokenType);
        if (token == null)
        {
            return false;
        }
        return true;
    }

    public static void setUserData(Context context, String key, String value)
    {
        Account account = getAccount(context);
        if (account == null)
        {
            return;
        }
        AccountManager.get(context).setUserData(account, key, value);
    }

    /**
     * With no account this returns null, not defValue; defValue is used only when the account
     * exists but has no value under the key.
     */
    public static String getUserData(Context context, String key, String defValue)
    {
        Account account = getAccount(context);
        if (account == null)
        {
            return null;
        }
        String result = AccountManager.get(context).getUserData(account, key);
        if (result == null)
        {
            result = defValue;
        }
        return result;
    }

    public static void setPassword(Context context, String password)
    {
        Account account = getAccount(context);
        if (account == null)
        {
            return;
        }
        setPassword(context, account, password);
    }

    /**
     * The account argument is not used: every account shares the "user_password" keychain entry,
     * and a null password leaves the stored one unchanged.
     */
    public static void setPassword(Context context, Account account, String password)
    {
        if (password != null)
        {
            App.getKeychain().put("user_password", password);
        }
    }

    public static String getPassword(Context context)
    {
        Account account = getAccount(context);
        if (account == null)
        {
            return null;
        }
        return getPassword(context, account);
    }

    /**
     * Reads the shared keychain entry whatever account is passed.
     */
    public static String getPassword(Context context, Account account)
    {
        return App.getKeychain().get("user_password");
    }
}
