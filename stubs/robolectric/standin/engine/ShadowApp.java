/*
 * Stand-in for the native method of App that starts the engine (App.startSessionCore). A Robolectric
 * shadow; it extends ShadowApplication because App is the Application and Robolectric's own shadow
 * methods of Application must keep working on it.
 */
package standin.engine;

import com.jalderia.islgroop.android.App;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(App.class)
public class ShadowApp extends ShadowApplication {

    /**
     * Builds the one native session core of this app run. App.initialize calls it once.
     */
    @Implementation
    protected void startSessionCore() {
        Engine.start();
    }
}
