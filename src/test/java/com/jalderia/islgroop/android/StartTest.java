package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start job: Main with no account opens sign-in with the join-session form at its root. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutAccountOpensJoinFormWithLogInLink() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = null;
        // The account service starts sign-in from a background thread; wait for it.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).getNextStartedActivity();
            SystemClock.sleep(10);
        }
        assertNotNull(next);
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());

        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
        EditText code = auth.findViewById(R.id.session_code);
        View join = auth.findViewById(R.id.join);
        assertFalse(join.isEnabled());
        code.setText("123456789");
        assertEquals("123-456-789", code.getText().toString());
        assertTrue(join.isEnabled());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.login).getVisibility());
    }
}
