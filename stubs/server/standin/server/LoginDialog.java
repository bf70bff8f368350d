// Stand-in server: the server-driven login dialog (utils/login/dialog/1) that the app renders.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The steps of the login dialog. Each reply is either a challenge (a form the app draws from its
 * "interface" elements and answers with the entered values in "args", together with the
 * challenge's "state") or, once the user is through, a sid.
 *
 * <p>Steps: with an empty state, the username and password form (state "credentials"). A submitted
 * form with a wrong password gets the form again with the error on top. A right password ends the
 * dialog with a sid, or for an account with a second factor opens a code step: the server makes a
 * six-digit code for this attempt (the admin side reads it) and the challenge's state names the
 * attempt. A wrong code shows the code step again with the error; "Cancel" starts over.
 */
final class LoginDialog {

    private static final String FORM_STATE = "credentials";

    private final ServerState state;

    LoginDialog(ServerState state) {
        this.state = state;
    }

    /**
     * Answers one round. params holds "args" (a JSON object encoded in a string, with the values
     * the user entered) and "state" (the state of the challenge being answered, or "").
     */
    Map<String, Object> step(Map<String, Object> params) {
        Map<String, Object> args;
        try {
            args = Json.parseObject(Json.string(params, "args"));
        } catch (Json.ParseException e) {
            args = Json.object();
        }
        String stateToken = Json.string(params, "state");

        if (stateToken.isEmpty())
            return challenge(credentialsForm(null, ""));

        if (stateToken.equals(FORM_STATE)) {
            String username = Json.string(args, "username").trim();
            String password = Json.string(args, "password");
            if (username.isEmpty() || password.isEmpty())
                return challenge(credentialsForm("Please enter your email and password.", username));
            ServerState.Account account = state.checkPassword(username, password);
            if (account == null)
                return challenge(credentialsForm("Wrong email or password.", username));
            if (account.secondFactor)
                return challenge(codeForm(state.startSecondFactor(account), null));
            return Json.object("sid", state.newSid(account));
        }

        ServerState.PendingLogin pending = state.pendingLogin(stateToken);
        if (pending == null)
            return challenge(credentialsForm("This login attempt has expired. Please log in again.", ""));
        if (!Json.string(args, "code").trim().equals(pending.code))
            return challenge(codeForm(stateToken, "Wrong code. Please try again."));
        state.finishSecondFactor(stateToken);
        return Json.object("sid", state.newSid(state.account(pending.email)));
    }

    private static Map<String, Object> challenge(Map<String, Object> challenge) {
        return Json.object("challenge", challenge);
    }

    /** The username and password form, with an error on top when one is given. */
    private static Map<String, Object> credentialsForm(String error, String username) {
        List<Object> items = new ArrayList<>();
        items.add(Json.object("type", "title", "text", "Log in"));
        if (error != null)
            items.add(Json.object("type", "text", "style", "error", "text", html(error)));
        items.add(Json.object("type", "input", "name", "username", "description", "Email",
                "default", html(username), "style", "normal"));
        items.add(Json.object("type", "input", "name", "password", "description", "Password",
                "default", "", "style", "password"));
        items.add(Json.object("type", "buttonrow", "buttons", List.of(
                Json.object("action", "submit", "text", "Log in", "styleHighlight", "1"))));
        // "system-login-dialog" marks the form as the system login form (the app may remember the
        // credentials); "show-signup" shows the app's sign-up link under it.
        return Json.object("state", FORM_STATE,
                "hints", Json.object("show-signup", 1, "system-login-dialog", "1"),
                "interface", items);
    }

    /** The second-factor code step of the attempt named by stateToken. */
    private static Map<String, Object> codeForm(String stateToken, String error) {
        List<Object> items = new ArrayList<>();
        items.add(Json.object("type", "title", "text", "Two-step verification"));
        items.add(Json.object("type", "text", "style", "normal",
                "text", "Enter the 6-digit verification code for this login."));
        if (error != null)
            items.add(Json.object("type", "text", "style", "error", "text", html(error)));
        items.add(Json.object("type", "input", "name", "code", "description", "Verification code",
                "default", "", "style", "normal"));
        items.add(Json.object("type", "buttonrow", "buttons", List.of(
                Json.object("action", "submit", "text", "Verify", "styleHighlight", "1"),
                Json.object("action", "cancel", "text", "Cancel", "styleLink", "1"))));
        return Json.object("state", stateToken, "interface", items);
    }

    /** The app shows texts and defaults as HTML, so plain text is escaped. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
