/*
 * Stand-in for the system's screen capture: the answer of its consent screen, which hands the app
 * a media projection. Robolectric has neither the consent screen nor screen capture. This
 * projection starts and stops as the system's does, and the app makes its virtual display with it
 * through Robolectric's display manager; nothing draws the screen into that display, so no frame
 * ever comes. Runs under Robolectric.
 */
package standin.engine;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's side of one media projection, behind the token that the consent screen's result
 * carries (MediaProjectionManager.getMediaProjection turns it into the app's MediaProjection).
 */
public final class ScreenCapture implements InvocationHandler {

    private final Binder token = new Binder();
    /** The projection's callbacks; start gives the first. Guarded by this. */
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    private boolean running;

    private ScreenCapture() {
    }

    /**
     * The result data of the consent screen (MediaProjectionManager.createScreenCaptureIntent)
     * when the user allows the capture: it holds a new projection's token.
     */
    public static Intent allowed() {
        ScreenCapture capture = new ScreenCapture();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, capture);
        capture.token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, capture.token);
        return new Intent().putExtras(extras);
    }

    /** The projection's calls: start, stop and the callbacks, and what the display asks of it. */
    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
        switch (method.getName()) {
            case "asBinder":
                return token;
            case "start":
                running = true;
                callbacks.add((IMediaProjectionCallback) args[0]);
                return null;
            case "registerCallback":
                callbacks.add((IMediaProjectionCallback) args[0]);
                return null;
            case "unregisterCallback":
                callbacks.remove(args[0]);
                return null;
            case "stop":
                if (running) {
                    running = false;
                    for (IMediaProjectionCallback callback : new ArrayList<>(callbacks))
                        callback.onStop();
                }
                return null;
            case "isValid":
                return running;
            case "canProjectVideo":
                return true;
            case "canProjectAudio":
            case "canProjectSecureVideo":
                return false;
            case "applyVirtualDisplayFlags":
                return args[0];
            case "getTaskId":
                return -1;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "stand-in media projection";
            default:
                // getLaunchCookie, setLaunchCookie, setTaskId, notifyVirtualDisplayCreated
                return null;
        }
    }
}
