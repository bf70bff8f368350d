package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.IActivityClientController;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.authentication.SessionRegistrationActivity;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.translations.Translations;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.Peer;

public class MeetingActivityTest extends MeetingTestBase {

    /**
     * The name under which CommonBridge keeps the feature flag that the early-close test turns
     * off.
     */
    private static final String ICON_FIX = "2022-06-27 ISLGROOP-1280 fix screen sharing stopping but icon remaining green";

    @After
    public void restoreFlag() {
        // Runs after every test, not only the one that changed the flag, so no test inherits the
        // flag switched off.
        CommonBridge.updateFlagStatus(ICON_FIX, true);
    }

    private Intent link(String url) {
        // A VIEW intent with the URL as its data, aimed explicitly at MeetingActivity, as a tapped
        // link would arrive.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MeetingActivity.class);
    }

    /** The labels of the action bar's tabs, in order. */
    private static List<String> tabs(Activity activity) {
        // The tabs use custom views, so each label is read from the tab_text view inside the tab's
        // custom view.
        ActionBar bar = activity.getActionBar();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++)
            labels.add(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        return labels;
    }

    /** Job 3: a join link opens the meeting; a malformed one is refused with a toast. */
    @Test
    public void joinLinkJoinsAndAMalformedLinkIsRefused() {
        MeetingActivity meeting = join(link("https://www.vendor.example:" + server.port() + "/join/" + code));
        assertEquals("Weekly review", meeting.getTitle().toString());
        leave(meeting);

        // This link has no port and a word where the code goes; the activity finishes itself
        // instead of joining.
        MeetingActivity refused = open(link("https://www.vendor.example/join/weekly"));
        assertTrue(refused.isFinishing());
        assertEquals(app.getString(R.string.x__invalid_join_link), latestToast());
    }

    /** Job 9: a meeting that needs registration shows the form, then joins with the join uid. */
    @Test
    public void registrationFormLetsTheGuestIn() {
        // Replaces the default session with a new webinar session created with the last argument
        // set to true, which this test expects to bring up the registration form.
        code = server.createSession(OWNER, "Product webinar", "webinar", true);
        MeetingActivity meeting = open(codeIntent(code));
        // The meeting asks for registration by starting an activity for a result, so the test
        // waits until such a start is recorded.
        waitFor("the registration form", () -> shadowOf(meeting).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult form = shadowOf(meeting).getNextStartedActivityForResult();

        // Starts the form from the captured intent so it gets the same extras the meeting sent.
        SessionRegistrationActivity registration = start(SessionRegistrationActivity.class, form.intent);
        ((EditText) registration.findViewById(R.id.registration_user_name).findViewById(R.id.edit_text)).setText("Ann Lee");
        ((EditText) registration.findViewById(R.id.registration_user_additional).findViewById(R.id.edit_text))
                .setText("ann@example.com");
        registration.findViewById(R.id.register).performClick();
        // Robolectric does not pass a result between separately built activities, so the form's
        // result intent is handed back to the meeting by hand.
        shadowOf(meeting).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());

        waitUntilInMeeting(meeting);
        assertEquals("Product webinar", meeting.getTitle().toString());
        // The server records how the guest got in; "join_uid" shows the join used the uid from the
        // registration.
        assertEquals("join_uid", onServer("Ann Lee").get("auth"));
    }

    /**
     * Job 18: the host opens breakout rooms in a classroom: the guest's title becomes its room and
     * its tabs Screens / Videos / Chat, its public chat stays in the room, an announcement mutes the
     * microphone and restores it, closing returns to the meeting's title and tabs.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void breakoutRoomsTakeTheGuestInAndBack() {
        // A classroom session, so the guest's tabs before any breakout are Meeting and Chat.
        code = server.createSession(OWNER, "Weekly review", "classroom", false);
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        assertEquals(List.of("Meeting", "Chat"), tabs(meeting));
        String me = host.participantId(NICKNAME, TIMEOUT_MS);
        // The microphone is switched on first, so the announcement can be seen turning it off and
        // then back on.
        shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_mic);
        assertTrue(SessionManager.sm.isLocalAudioCaptureEnabled());

        List<String> rooms = (List<String>) host.op("breakout_open", "rooms", List.of("Blue", ""),
                "assign", Map.of(me, 1)).get("rooms");
        waitFor("the room's title", () -> meeting.getTitle().toString().equals("Blue"));
        assertEquals(List.of("Screens", "Videos", "Chat"), tabs(meeting));

        ChatFragment chat = chatOf(meeting);
        ((Spinner) chat.getView().findViewById(R.id.recipient_chooser)).setSelection(1);
        sendChat(chat, "Blue team here");
        Map<String, Object> message = host.await("chat", m -> "Blue team here".equals(m.get("text")), TIMEOUT_MS);
        assertEquals(rooms.get(0), message.get("room"));

        // While an announcement is active the microphone goes off and the title shows the
        // announcement text; ending it restores both.
        host.op("breakout_announcement", "active", true);
        waitFor("the microphone to go off", () -> !SessionManager.sm.isLocalAudioCaptureEnabled());
        assertEquals(Translations.t(R.string.breakout_announcement), meeting.getTitle().toString());
        host.op("breakout_announcement", "active", false);
        waitFor("the microphone to come back", () -> SessionManager.sm.isLocalAudioCaptureEnabled());

        host.op("breakout_close");
        waitFor("the meeting's title", () -> meeting.getTitle().toString().equals("Weekly review"));
        assertEquals(List.of("Meeting", "Chat"), tabs(meeting));
    }

    /** A server lost while in the meeting ends it with the disconnected message. */
    @Test
    public void serverDropEndsTheMeeting() {
        MeetingActivity meeting = joinAsGuest();
        // Stopping the server mid-meeting makes the activity finish with the disconnected toast.
        server.stop();
        waitFor("the meeting screen to close", meeting::isFinishing);
        assertEquals(app.getString(R.string.client_error__meeting_error_disconnected), latestToast());
    }

    /** Tabs added after all were removed and shown with no current tab set get their action bar tabs and pages. */
    @Test
    public void tabsShownWithoutACurrentTabGetTheirActionBarTabs() {
        MeetingActivity meeting = joinAsGuest();
        Class<?> tabsActivity = com.jalderia.islgroop.android.activity.TabsAndSwipeActivity.class;
        // These TabsAndSwipeActivity methods are not reachable from here, so they are called by
        // reflection on the meeting.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(tabsActivity, meeting, "removeAllTabs");
        // Re-adds Meeting and Chat tabs with their fragment classes and a null argument bundle,
        // leaving no current tab selected.
        for (int title : new int[] {R.string.meeting_video__meeting, R.string.meeting_chat__chat})
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(tabsActivity, meeting, "addTab",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, title),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Class.class,
                            title == R.string.meeting_chat__chat ? ChatFragment.class : MeetingFragment.class),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(tabsActivity, meeting, "showTabs");
        android.support.v4.view.ViewPager pager = meeting.findViewById(R.id.pager);
        // The pager creating a child view shows that the tabs got pages even though no current tab
        // was set.
        waitFor("the first page", () -> pager.getChildCount() > 0);
        assertEquals(List.of("Meeting", "Chat"), tabs(meeting));
        assertEquals(2, pager.getAdapter().getCount());
    }

    /** Hiding and showing the tabs keeps their pages; only pages of tabs gone are made anew. */
    @Test
    public void hidingAndShowingTheTabsKeepsTheirPages() {
        MeetingActivity meeting = joinAsGuest();
        MeetingFragment page = fragmentOf(meeting, MeetingFragment.class);
        Class<?> tabsActivity = com.jalderia.islgroop.android.activity.TabsAndSwipeActivity.class;
        // Hides then shows the tabs; the same MeetingFragment instance must come back, so pages of
        // tabs still present are not rebuilt.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(tabsActivity, meeting, "hideTabs");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(tabsActivity, meeting, "showTabs");
        // The default "meeting" session has three tabs; waiting for all three means showTabs has
        // finished.
        waitFor("the tabs", () -> meeting.getActionBar().getTabCount() == 3);
        org.junit.Assert.assertSame(page, fragmentOf(meeting, MeetingFragment.class));
    }

    /** Leaving with Up navigates up to the main screen, also when the screen resumed before leaving ended. */
    @Test
    public void upLeavesToTheMainScreenAfterAResume() throws RemoteException {
        AtomicReference<Intent> up = new AtomicReference<>();
        // Wraps the real activity client controller in a proxy that records the intent passed to
        // navigateUpTo (its second argument) and forwards every call unchanged.
        IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo"))
                        up.set((Intent) args[1]);
                    return method.invoke(system, args);
                }));
        // Built here rather than through the base's start, so this test must destroy the
        // controller itself in the finally block.
        ActivityController<MeetingActivity> controller = Robolectric.buildActivity(MeetingActivity.class, codeIntent(code)).setup();
        MeetingActivity meeting = controller.get();
        try {
            waitUntilInMeeting(meeting);
            shadowOf(meeting).clickMenuItem(android.R.id.home);
            // Idling shows the exit dialog; the pause and resume that follow happen before the
            // dialog is answered, which is the case under test.
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().resume();
            answerDialog(true);
            waitFor("the way up to the main screen", () -> up.get() != null);
            assertEquals(Main.class.getName(), up.get().getComponent().getClassName());
        } finally {
            // Puts back the default controller so later tests do not go through the proxy.
            ActivityClient.setActivityClientController(null);
            meeting.finish();
            controller.pause().stop().destroy();
        }
    }

    /** A meeting screen closed before its guest joined leaves nothing behind for the next meeting's join. */
    @Test
    public void aScreenClosedBeforeJoiningKeepsOutOfTheNextMeeting() {
        // An unknown code, so this screen is refused before any guest joins.
        MeetingActivity early = open(codeIntent("123456789"));
        // Turned off for this test only; restoreFlag turns it back on afterwards.
        CommonBridge.updateFlagStatus(ICON_FIX, false);
        waitFor("the unknown code to be refused", early::isFinishing);
        close(early);
        joinAsGuest();
        shadowOf(Looper.getMainLooper()).idle();
        // After the real join, the early screen still has no tabs, so the new meeting's setup did
        // not reach it.
        assertEquals(0, early.getActionBar().getTabCount());
    }
}
