/*
 * Stand-in for the system's account service (AccountManagerService) as the app's AccountManager
 * calls see it. A Robolectric shadow of AccountManager: Robolectric's own ShadowAccountManager keeps
 * the accounts, passwords, user data and cached tokens but runs no authenticator; this shadow adds
 * the system's part for the requests that need the app's authenticator.
 */
package standin.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * addAccount, updateCredentials and blockingGetAuthToken without a cached token bind the
 * app's authenticator service and call its authenticator with a response whose answer completes the
 * returned future. An answer holding KEY_INTENT is started from the caller's activity when there is
 * one (the future then waits for the activity to answer through the same response); without an
 * activity the future completes with that intent. Everything else is Robolectric's.
 */
@Implements(AccountManager.class)
public class ShadowSystemAccountManager extends ShadowAccountManager {

    private AbstractAccountAuthenticator authenticator;

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(activity, callback, handler, null, null);
        // The system hands the authenticator a copy of the options with the caller's package.
        Bundle options = new Bundle();
        if (addAccountOptions != null) {
            options.putAll(addAccountOptions);
        }
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        request.run(a -> a.addAccount(request.response, accountType, authTokenType, requiredFeatures, options));
        return request;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        Request request = new Request(activity, callback, handler, null, null);
        request.run(a -> a.updateCredentials(request.response, account, authTokenType, options));
        return request;
    }

    /**
     * The framework's blocking call: the token, or null when the authenticator answered without
     * one (for example with an intent to sign in again); notifyAuthFailure would post a notification
     * with that intent, and there is none here. The inherited shadow signature declares no
     * exceptions, but the framework method throws OperationCanceledException, IOException and
     * AuthenticatorException, and callers catch them; they pass through unchanged.
     */
    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (authTokenType == null) {
            throw new IllegalArgumentException("authTokenType is null");
        }
        Bundle bundle;
        try {
            bundle = requestAuthToken(account, authTokenType).getResult();
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            throw ShadowSystemAccountManager.<RuntimeException>passThrough(e);
        }
        return bundle != null ? bundle.getString(AccountManager.KEY_AUTHTOKEN) : null;
    }

    /**
     * A cached token answers at once, as the system does; otherwise the authenticator is asked and
     * the token it returns is cached.
     */
    private Request requestAuthToken(Account account, String authTokenType) {
        Request request = new Request(null, null, null, account, authTokenType);
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            request.complete(result, null, false);
            return request;
        }
        Bundle optionsIn = new Bundle();
        optionsIn.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        request.run(a -> a.getAuthToken(request.response, account, authTokenType, optionsIn));
        return request;
    }

    /**
     * The app's authenticator, bound once: the service that handles AccountManager's
     * ACTION_AUTHENTICATOR_INTENT in the app's manifest is created and bound, and its binder, the
     * authenticator's transport, leads to the authenticator.
     */
    private synchronized AbstractAccountAuthenticator authenticator() throws AuthenticatorException {
        if (authenticator != null) {
            return authenticator;
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) {
            throw new AuthenticatorException("No authenticator service in the app's manifest");
        }
        ServiceInfo info = found.get(0).serviceInfo;
        intent.setClassName(info.packageName, info.name);
        Service service;
        try {
            service = (Service) ReflectionHelpers.callConstructor(app.getClassLoader().loadClass(info.name));
        } catch (ClassNotFoundException e) {
            throw new AuthenticatorException("Authenticator service class missing: " + info.name, e);
        }
        // Attached like a started service; onCreate and onBind are called here, on this thread,
        // because a bind may come from a background thread.
        ServiceController.of(service, intent);
        service.onCreate();
        IBinder binder = service.onBind(intent);
        // The transport is an inner class of AbstractAccountAuthenticator; calling the
        // authenticator directly skips the transport's binder permission check.
        authenticator = (AbstractAccountAuthenticator) ReflectionHelpers.getField(binder, "this$0");
        return authenticator;
    }

    /** One call into the authenticator. */
    private interface AuthenticatorCall {
        Bundle call(AbstractAccountAuthenticator authenticator) throws NetworkErrorException;
    }

    /**
     * The future of one request, completed through its response like the framework's AmsTask:
     * getResult blocks until the authenticator (or its activity) answers, and the callback runs on
     * the given handler or the main looper.
     */
    private final class Request implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /** For token requests: where a returned token is cached. */
        private final Account tokenAccount;
        private final String tokenType;

        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private Exception error;
        private boolean cancelled;

        final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(
                new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle bundle) {
                        answer(bundle);
                    }

                    @Override
                    public void onRequestContinued() {
                        // The system only counts these; the caller sees nothing.
                    }

                    @Override
                    public void onError(int code, String message) {
                        fail(code, message);
                    }
                });

        Request(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler,
                Account tokenAccount, String tokenType) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
            this.tokenAccount = tokenAccount;
            this.tokenType = tokenType;
        }

        /**
         * Calls the authenticator on this thread, as the transport would: a returned bundle is the
         * answer, null means the answer comes later through the response, and an exception is an
         * error.
         */
        void run(AuthenticatorCall call) {
            Bundle bundle;
            try {
                bundle = call.call(authenticator());
            } catch (NetworkErrorException e) {
                fail(AccountManager.ERROR_CODE_NETWORK_ERROR, e.getMessage());
                return;
            } catch (AuthenticatorException | RuntimeException e) {
                fail(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
                return;
            }
            if (bundle != null) {
                answer(bundle);
            }
        }

        private void answer(Bundle bundle) {
            if (bundle == null) {
                fail(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                return;
            }
            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            if (tokenAccount != null && token != null) {
                setAuthToken(tokenAccount, tokenType, token);
            }
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                // The future keeps waiting for the activity's answer through the same response.
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
                return;
            }
            complete(bundle, null, false);
        }

        private void fail(int code, String message) {
            if (code == AccountManager.ERROR_CODE_CANCELED) {
                complete(null, null, true);
            } else if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) {
                complete(null, new IOException(message), false);
            } else {
                complete(null, new AuthenticatorException(message), false);
            }
        }

        /** The first answer wins; later ones are ignored. */
        boolean complete(Bundle bundle, Exception exception, boolean cancel) {
            synchronized (this) {
                if (done.getCount() == 0) {
                    return false;
                }
                result = bundle;
                error = exception;
                cancelled = cancel;
                done.countDown();
            }
            if (callback != null) {
                Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
                target.post(() -> callback.run(this));
            }
            return true;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return complete(null, null, true);
        }

        @Override
        public synchronized boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            ensureNotOnMainThread();
            try {
                done.await();
            } catch (InterruptedException e) {
                cancel(true);
            }
            return report();
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            ensureNotOnMainThread();
            try {
                if (!done.await(timeout, unit)) {
                    cancel(true);
                }
            } catch (InterruptedException e) {
                cancel(true);
            }
            return report();
        }

        /** As in the framework: waiting on the main thread would never see the answer. */
        private void ensureNotOnMainThread() {
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("calling this from your main thread can lead to deadlock");
            }
        }

        private synchronized Bundle report() throws OperationCanceledException, IOException, AuthenticatorException {
            if (cancelled) {
                throw new OperationCanceledException();
            }
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            if (error instanceof AuthenticatorException) {
                throw (AuthenticatorException) error;
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E passThrough(Exception e) throws E {
        throw (E) e;
    }
}
