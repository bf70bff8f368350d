package com.jalderia.islgroop.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.widget.ParticipantImageView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: process-wide state and helpers. It starts the translations, the web API client
 * and the session core once, offers the main and background threads, reads the server settings and
 * forwards changes of the default preferences to the listeners registered here.
 */
public class App extends Application implements OnSharedPreferenceChangeListener {

    /**
     * The running application, set in onCreate before any activity or service is created.
     */
    public static App app;

    /**
     * Handler on the main looper, for getting from native or worker threads onto the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The holder of the floating camera overlay window in classroom mode, and the participant
     * view inside it. They outlive the fragments that create them; null until first created.
     */
    public FrameLayout floatingCameraSurfaceHolder;
    public ParticipantImageView floatingClassroomCameraSurface;

    private boolean initialized;
    private Handler backgroundHandler;
    private View localCameraView;

    /**
     * Listeners are held strongly here, unlike SharedPreferences which holds them weakly. A
     * listener registered twice is kept once, as SharedPreferences does.
     */
    private final CopyOnWriteArrayList<OnSharedPreferenceChangeListener> preferenceListeners =
            new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        HandlerThread backgroundThread = new HandlerThread("AppBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called by every activity and by the authentication service; only the first call does the
     * work. The language preference gets its "system" value before Translations reads it.
     */
    public synchronized void initialize(Context ctx) {
        if (initialized) {
            return;
        }
        initialized = true;

        CommonBridge.init(ctx.getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String languageKey = getString(R.string.pref_key_language);
        if (prefs.getString(languageKey, null) == null) {
            prefs.edit().putString(languageKey, getString(R.string.pref_value_language_system)).commit();
        }

        Translations.init(this);
        HefaWebApi2.get().initFromPreferences();
        startSessionCore();
    }

    /**
     * Starts the native session core, which creates the session manager.
     */
    private native void startSessionCore();

    /**
     * Runs r at once when called on the main thread, otherwise posts it to the main looper.
     */
    public void runOnUIThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Runs r on the one background thread, after the tasks queued before it.
     */
    public void runInBackground(Runnable r) {
        backgroundHandler.post(r);
    }

    /**
     * Runs r on the background thread after delayMs milliseconds.
     */
    public void runInBackground(Runnable r, long delayMs) {
        backgroundHandler.postDelayed(r, delayMs);
    }

    public static String getServerAddress() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(
                app.getString(R.string.pref_key_server_address),
                app.getString(R.string.default_server_address));
    }

    /**
     * The port as stored by the settings screen, a decimal string.
     */
    public static String getServerPort() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(
                app.getString(R.string.pref_key_server_port),
                String.valueOf(app.getResources().getInteger(R.integer.default_server_port)));
    }

    public static boolean getHttpEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(
                app.getString(R.string.pref_key_server_http), true);
    }

    public static boolean getHttpsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(
                app.getString(R.string.pref_key_server_https), true);
    }

    public static Keychain getKeychain() {
        return new Keychain(app);
    }

    /**
     * The one view that shows the local camera preview. Tiles move it between their
     * local_video_stream frames, so it is built once with the application context.
     */
    public View getLocalCameraView() {
        if (localCameraView == null) {
            localCameraView = new FrameLayout(getApplicationContext());
        }
        return localCameraView;
    }

    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferenceListeners.addIfAbsent(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferenceListeners.remove(listener);
    }

    /**
     * Hands a changed server setting to the web API client, then forwards the change to the
     * registered listeners. Before initialize the client is left alone, since initialize reads all
     * server settings itself.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (initialized) {
            updateWebApiServer(key);
        }

        for (OnSharedPreferenceChangeListener listener : preferenceListeners) {
            listener.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    private void updateWebApiServer(String key) {
        if (getString(R.string.pref_key_server_address).equals(key)) {
            HefaWebApi2.get().setServer(getServerAddress());
        } else if (getString(R.string.pref_key_server_port).equals(key)) {
            HefaWebApi2.get().setPort(getServerPort());
        } else if (getString(R.string.pref_key_server_http).equals(key)) {
            HefaWebApi2.get().enableHttp(getHttpEnabled());
        } else if (getString(R.string.pref_key_server_https).equals(key)) {
            HefaWebApi2.get().enableHttps(getHttpsEnabled());
        }
    }

    /**
     * Key to string store for credentials, kept in the private preferences "keychain".
     */
    public static class Keychain {
        private final SharedPreferences prefs;

        Keychain(Context context) {
            prefs = context.getSharedPreferences("keychain", Context.MODE_PRIVATE);
        }

        /**
         * A null value removes the key.
         */
        public void put(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        /**
         * Returns null when the key is absent.
         */
        public String get(String key) {
            return prefs.getString(key, null);
        }

        public void remove(String key) {
            prefs.edit().remove(key).apply();
        }
    }
}
