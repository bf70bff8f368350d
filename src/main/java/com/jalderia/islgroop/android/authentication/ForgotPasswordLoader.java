/*
 * Builds the form parameters for the website API method that starts password recovery. Only the
 * email is sent, under the key email_address, and the WebsiteApiLoader base performs the call.
 */
package com.jalderia.islgroop.android.authentication;

import android.content.Context;
import android.util.Pair;

import com.jalderia.islgroop.android.webapi.WebsiteApiLoader;

import java.util.ArrayList;

/**
 * A loader that requests password recovery for the account identified by email address.
 */
public final class ForgotPasswordLoader extends WebsiteApiLoader {
    /**
     * ForgotPasswordFragment uses this id to register the request with its LoaderManager.
     */
    public static final int ID = 2001;

    final String mEmail;

    public ForgotPasswordLoader(Context context, String email) {
        super(context, METHOD);
        mEmail = email;
    }

    @Override
    protected ArrayList<Pair<String, String>> getRequestData() throws Exception {
        final int CAPACITY = 3;

        ArrayList<Pair<String, String>> request = new ArrayList<Pair<String,String>>(CAPACITY);

        request.add(new Pair<String, String>("email_address", mEmail));
        return request;
    }

    private static final String METHOD = "account/password/forgot/1";
}
