package com.jalderia.islgroop.android.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.authentication.SignInTestBase;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** How HefaWebApi2.call turns the server's error envelopes into outcomes. */
public class WebApiEnvelopeTest extends SignInTestBase {

    private static final String TWO_FA = "2022-04-21 ISLGROOP-1255 add support for 2fa android";

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlag() {
        CommonBridge.updateFlagStatus(TWO_FA, true);
    }

    /**
     * An error envelope reaches the error callback with the server's description; only the
     * session errors (here a call without a sid, /webapi/not-logged-in) log the account out.
     */
    @Test
    public void onlySessionErrorsLogOut() throws Exception {
        App.app.initialize(app);
        signedIn();

        WebApi2Error other = call("islgroop/sessions/get/nothing/1");
        assertEquals(WebApi2Error.TYPE_WEBAPI_ERROR, other.type);
        assertEquals("Unknown web API method: islgroop/sessions/get/nothing/1", other.niceMessage);
        assertNotNull(account());

        WebApi2Error session = call("islgroop/sessions/get/list/1");
        assertEquals(WebApi2Error.TYPE_INVALID_SESSION, session.type);
        assertEquals("You are not logged in.", session.niceMessage);
        assertNull(account());
    }

    /** Calls the method and returns the error it ends with. */
    private WebApi2Error call(String method) {
        WebApi2Error[] error = new WebApi2Error[1];
        HefaWebApi2.get().call(method, data -> {
            throw new AssertionError(method + " succeeded");
        }, e -> error[0] = e, app);
        waitFor(method, () -> error[0] != null);
        return error[0];
    }

    /** With the two-factor flag off, an error envelope reaches the error callback once. */
    @Test
    public void anErrorIsReportedOnce() {
        App.app.initialize(app);
        CommonBridge.updateFlagStatus(TWO_FA, false);
        List<WebApi2Error> errors = new ArrayList<>();
        HefaWebApi2.get().call("islgroop/sessions/get/nothing/1", data -> {
            throw new AssertionError("succeeded");
        }, errors::add, app);
        // Calls run one at a time, so this one ends after the first.
        call("islgroop/sessions/get/nothing/2");
        assertEquals(1, errors.size());
    }
}
