package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;

import org.junit.After;
import org.junit.Test;

import standin.server.StandInServer;

public class PrefsActivityTest extends AppScreensTestBase {

    private StandInServer server;

    @After
    public void stopServer() {
        // The server is set only once the test body starts it, so this guard covers a test that
        // never got that far.
        if (server != null)
            server.stop();
    }

    /**
     * Job 10: the settings open from the sign-in menu with all their entries; a server port typed
     * there is used by the web API at once, so the log-in form then loads from that server.
     */
    @Test
    public void serverPortSetInSettingsReachesTheWebApi() {
        // Port 0 lets the server take a free port, which is read back through server.port() and
        // typed into the settings.
        server = StandInServer.start(0);
        AuthenticatorActivity signIn = signInScreen();
        tapMenu(signIn, R.id.menu_settings);
        PrefsActivity prefs = follow(signIn, PrefsActivity.class);
        waitForTexts(prefs, "Settings", "Profile", "Nickname", "Connection", "Server address", "Server port",
                "Enable HTTP", "Enable HTTPS", "Additional", "Language", "Flags", "Feature flags");
        assertEquals("443", ((EditTextPreference) settings(prefs)
                .findPreference(app.getString(R.string.pref_key_server_port))).getText());

        enterSetting(prefs, R.string.pref_key_server_port, String.valueOf(server.port()));
        back();
        signIn.findViewById(R.id.login).performClick();
        // The count reaches 2 once the form's email and password fields exist and are shown.
        waitFor("the log-in form from the server",
                () -> count(signIn.findViewById(R.id.linear_layout_placeholder)) == 2);
    }

    /**
     * Walks the view tree depth first and counts each EditText that is shown, so hidden fields add
     * 0. A placeholder holding a layout with two shown fields gives 0 + 1 + 1 = 2.
     */
    private static int count(View view) {
        int n = view instanceof EditText && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += count(((ViewGroup) view).getChildAt(i));
        return n;
    }
}
