/*
 * Bound service that hands out the Authenticator's binder, through which the system AccountManager
 * reaches this app's account logic.
 */
package com.jalderia.islgroop.android.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.jalderia.islgroop.android.App;

public class AuthenticationService extends Service 
{
    private static final String LOG_TAG = "ISLGroop/AuthenticationService";

    private Authenticator authenticator;

    @Override
    public void onCreate() 
    {
        Log.d(LOG_TAG, "Authentication Service started.");
        authenticator = new Authenticator(this);
        // The App is initialized here as well, since the system can start this service without any
        // activity running.
        App.app.initialize(this);
    }   

    @Override
    public void onDestroy() 
    {
        Log.d(LOG_TAG, "Authentication Service stopped.");
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        Log.v(LOG_TAG, "Returning the Authenticator binder for intent " + intent);
        // All binds return the same binder, created once in onCreate.
        return authenticator.getIBinder();
    }
}
