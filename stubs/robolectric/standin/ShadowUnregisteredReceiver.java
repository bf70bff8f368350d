/*
 * Stand-in for the system's delivery of a broadcast to a receiver that a context registered: a
 * broadcast still on its way when the receiver is unregistered is dropped, as Android drops it
 * (Robolectric would deliver it all the same). The app relies on this when it stops screen
 * sharing: the capture service announces its stop while the screen unregisters its receiver.
 * A Robolectric shadow.
 */
package standin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers a broadcast only to a receiver that is registered when it arrives.
 */
@Implements(BroadcastReceiver.class)
public class ShadowUnregisteredReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : ((ShadowApplication) Shadow.extract(app)).getRegisteredReceivers())
            if (wrapper.broadcastReceiver == real) {
                super.onReceive(context, intent, abort);
                return;
            }
        if (real.getPendingResult() != null)
            real.getPendingResult().finish();
    }
}
