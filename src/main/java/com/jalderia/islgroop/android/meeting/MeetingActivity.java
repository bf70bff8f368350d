/*
 * Runs the screen for one live session. It builds a Meeting from the launch intent, using either a
 * join link or a session code. It follows the meeting's state signal to switch between a progress
 * view, an error view and the tabbed session UI. The library, video and chat tabs are rebuilt from
 * the local participant's role and breakout-room membership; the listeners that deliver these are
 * registered in setup on creation and on every resume, and removed in onDestroy. Two fatal errors
 * lead to side flows that come back through onActivityResult to restart or reconnect the meeting:
 * invalid credentials open an account-manager credential update, and a missing invite opens a
 * registration form. Leaving goes through onExit and then the exited state, which either finishes
 * the activity or navigates up to the main screen.
 */
package com.jalderia.islgroop.android.meeting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.OnClearFromRecentService;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.activity.TabsAndSwipeActivity;
import com.jalderia.islgroop.android.authentication.AuthenticationHelper;
import com.jalderia.islgroop.android.authentication.SessionRegistrationActivity;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoom;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.ChatManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.session.types.SessionPermissions;
import com.jalderia.islgroop.android.session.types.SessionTypeEnum;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.widget.TToast;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Extends the tab-and-swipe base, which supplies the meeting field, the tab helpers and the exit
 * dialog used here, and receives meeting state changes through onValueChanged.
 */
public class MeetingActivity extends TabsAndSwipeActivity {

    /**
     * Intent extra key holding the session code used when the activity is not opened from a join
     * link; the same key is passed on to the registration activity.
     */
    public static final String INTENT_PARAMETER_SESSION_CODE = "session_code";
    /**
     * Intent extra key that lets a caller allow anonymous joining; a join link allows it
     * regardless of this extra.
     */
    public static final String INTENT_PARAMETER_ALLOW_ANONYMOUS = "allow_anonymous";

    /**
     * Base request code. The result code below is derived from it as 42 + 1 = 43 and is sent back
     * to the caller when credentials cannot be fixed.
     */
    public static final int REQUEST_CODE = 42;
    public static final int RESULT_CODE_INVALID_CREDENTIALS = REQUEST_CODE + 1;
    public static final String LOG_TAG = "MeetingActivity";
    /**
     * Works out to 42 * 10 + 3 = 423 and marks the result of the credential-update intent in
     * onActivityResult.
     */
    public static final int UPDATE_CREDENTIALS_REQUEST_CODE = REQUEST_CODE * 10 + 3;
    /**
     * Indices for the three-tab layout: library, meeting, chat. The two-tab guest classroom layout
     * has no library tab, so these indices do not match it, and flag-guarded code selects tabs by
     * their title id instead.
     */
    public static final int TAB_LIBRARY = 0;
    public static final int TAB_MEETING = 1;
    public static final int TAB_CHAT = 2;

    /**
     * Set when the user leaves through the home button. The exited state then navigates up to the
     * main screen instead of just finishing. The value is kept across recreation through the saved
     * state.
     */
    private boolean goingUp;
    /**
     * Guards the invalid-credentials branch so that only one credential update runs at a time; it
     * is reset when that update's result arrives.
     */
    private boolean updatingCredentials;

    /**
     * Each feature flag below switches one behaviour between an old branch and a new branch in the
     * methods that follow.
     */
    private Flag flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom
            = new Flag("2022-03-02 ISLGROOP-1212 disable library tab for students in classroom");

    private Flag flag_2022_05_26_ISLGROOP_1265_fix_invalid_characters_shown_before_room_name
            = new Flag("2022-05-26 ISLGROOP-1265 fix invalid characters shown before room name");

    private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration
            = new Flag("2022-03-02 ISLGROOP-1203 add support for meeting registration");

    Flag flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only
                = new Flag("2022-03-01 ISLGROOP-1216 android groop classroom show podium video only");

    private Flag flag_2022_03_07_ISLGROOP_1221_android_groop_stop_session_on_app_remove_from_recent
                = new Flag("2022-03-07 ISLGROOP-1221 android groop stop session on app remove from recent");

    private Flag flag_2022_03_21_ISLGROOP_1227_implement_meeting_ready_check
                = new Flag("2022-03-21 ISLGROOP-1227 implement meeting ready check");

    private Flag flag_2022_03_23_ISLGROOP_1228_change_session_join_text
                = new Flag("2022-03-23 ISLGROOP-1228 change session join text");

    private Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android
                = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");

    private Flag flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android
                = new Flag("2022-05-30 ISLGROOP-1268 fix chat missing feature to write to public chat android");

    private Flag flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android
                = new Flag("2022-06-15 ISLGROOP-1272 implement desktop sharing android");

    private Flag flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green
            = new Flag("2022-06-27 ISLGROOP-1280 fix screen sharing stopping but icon remaining green");

    private Flag flag_2022_07_11_ISLGROOP_1299_screen_sharing_showing_incorrect_state_after_rotation_android
            = new Flag("2022-07-11 ISLGROOP-1299 screen sharing showing incorrect state after rotation android");

    /**
     * Ensures automatic screen sharing is tried at most once per meeting view. It is saved and
     * restored so a rotation does not start sharing a second time.
     */
    private boolean autoScreenShareStarted = false;

    /**
     * Tab index kept from the last pause or resume so setTabs can keep the user on the same tab
     * when it rebuilds the tab set; -1 means none is known yet.
     */
    private int currentTab = -1;

    /**
     * The tab set depends on breakout membership, so opening or closing rooms rebuilds the tabs.
     * It also stops screen sharing when rooms open and the local user lacks the permission to
     * share during them.
     */
    private final ValueSignalSingle.SignalListener<Boolean> breakoutRoomsActiveChanged = (active) -> {
        // on breakout room open / close we need to re-setup tabs
        SessionManager sm = SessionManager.sm;
        SessionParticipant local = sm.getLocalParticipant();
        if (local != null) {
            setTabs(local);
        }
        // check if need to stop screen sharing session
        if (flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled()
                && active && !sm.hasPermission(SessionPermissions.Permission.ScreenShareOnBreakoutRoomsOpen)) {
            stopDesktopStreaming();
        }
    };


    /**
     * Shows the local breakout room's label as the title; if the participant has no room, the
     * title is left unchanged.
     */
    private final ValueSignal.SignalListener breakoutRoomsChanged = () -> {
        BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();
        BreakoutRoom localRoom = breakoutRoomManager.getLocalRoom();
        if (localRoom != null) {
            setTitle( localRoom.getLabel() );
        }
    };


    /**
     * During an announcement, sets the title to the announcement text and tints the action bar.
     * Afterwards, it restores the room label or the session name and resets the bar to the theme's
     * primary colour.
     */
    private final ValueSignalSingle.SignalListener<Boolean> announcementActiveChanged = (active) -> {
        ActionBar ab = getActionBar();
        if (active) {
            setTitle( Translations.t( R.string.breakout_announcement ) );
            ab.setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.announcement_bg_color)) );
        } else {
            BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();
            setTitle(breakoutRoomManager.isParticipantInBreakoutRoom() ?
                    breakoutRoomManager.getLocalRoom().getLabel()
                    : SessionManager.sm.getSessionName()
            );
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            // Passing true resolves references, so resourceId points at the colour resource that
            // getColor can load.
            theme.resolveAttribute( android.R.attr.colorPrimary, typedValue, true);

            ab.setBackgroundDrawable( new ColorDrawable(getResources().getColor( typedValue.resourceId )) );
        }
    };


    /**
     * Shows a default title until the session name is known. With the breakout UI flag on, it
     * hides the up arrow so the title area can hold the room label.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.meeting_activity );

        setTitle(R.string.meeting_video__meeting);

        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the visible tab before setup so a later tab rebuild can restore it.
        currentTab = getCurrentTab();

        // Bundle.EMPTY is non-null, so setup takes its restore branch here. goingUp keeps its
        // value and the default jump to the meeting tab is skipped on every resume.
        setup( Bundle.EMPTY );

        // Applies the announcement title and colour directly when an announcement is already
        // active, without waiting for a change signal.
        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            boolean announcementActive = BreakoutRoomManager.getInstance().isAnnouncementActive();
            if (announcementActive) announcementActiveChanged.onValueChanged( true );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the visible tab so the next rebuild can return to it.
        currentTab = getCurrentTab();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Restores the auto-share guard before setup, so a recreated activity does not share the
        // screen again.
        if (savedInstanceState != null && flag_2022_07_11_ISLGROOP_1299_screen_sharing_showing_incorrect_state_after_rotation_android.enabled()) {
            autoScreenShareStarted
                    = savedInstanceState.getBoolean("autoScreenShareStarted", false);
        }

        // The saved state is null on a first launch, which lets setup pick the default meeting
        // tab; after recreation it restores goingUp instead.
        setup( savedInstanceState );

        if (flag_2022_03_07_ISLGROOP_1221_android_groop_stop_session_on_app_remove_from_recent.enabled()) {
            // Starts a service tied to removal of the app from the recent-apps list.
            startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        }
    }


    /**
     * Called from onPostCreate and from every onResume. The savedInstanceState argument decides
     * only whether goingUp is restored or the default tab is chosen.
     */
    private void setup(Bundle savedInstanceState){
        SessionManager sm = SessionManager.sm;

        // With this flag on, tabs wait until the local participant is known, because the tab set
        // depends on its role. If the local participant already exists, the join signal has
        // already fired, so the listener is called directly. setup runs on create and on every
        // resume, so listeners are removed before they are added and stay registered once.
        if( flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom.enabled() ) {
            sm.participantJoint.removeListener( participantJoinedListener );
            sm.participantJoint.addListener( participantJoinedListener );

            SessionParticipant local = sm.getLocalParticipant();

            if (local != null) {
                participantJoinedListener.onValueChanged( local );
            }
        } else {
            // Without the role-based flag, the three tabs are added at once, in the order matched
            // by TAB_LIBRARY, TAB_MEETING and TAB_CHAT.
            addTab( R.string.meeting_library__library, LibraryFragment.class, null );
            addTab( R.string.meeting_video__meeting, MeetingFragment.class, null );
            addTab( R.string.meeting_chat__chat, ChatFragment.class,null);
        }


        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();

            if (flag_2022_05_26_ISLGROOP_1265_fix_invalid_characters_shown_before_room_name.enabled()) {
                // Each listener is removed and then added so that repeated setup calls keep a
                // single registration.
                breakoutRoomManager.breakoutRoomsChanged.removeListener( breakoutRoomsChanged );
                breakoutRoomManager.breakoutRoomsChanged.addListener( breakoutRoomsChanged );
            }
            breakoutRoomManager.breakoutRoomsActiveChanged.removeListener( breakoutRoomsActiveChanged );
            breakoutRoomManager.breakoutRoomsActiveChanged.addListener( breakoutRoomsActiveChanged );
            breakoutRoomManager.announcementActiveChanged.removeListener( announcementActiveChanged );
            breakoutRoomManager.announcementActiveChanged.addListener ( announcementActiveChanged );
        }

        // The key matches the one written in onSaveInstanceState. The current goingUp serves as
        // the default when the key is missing, as with Bundle.EMPTY.
        if( savedInstanceState != null ) {
            goingUp = savedInstanceState.getBoolean( "going_up", goingUp );
        } else {
            if( !flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom.enabled() )
                setCurrentTab(TAB_MEETING);
        }
    }


    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putBoolean( "going_up", goingUp );
        outState.putBoolean( "autoScreenShareStarted", autoScreenShareStarted);
    }


    /**
     * Rebuilds the tab set for the local participant and sets the title for the current breakout
     * or announcement state. It is synchronized because both the join listener and the
     * breakout-active listener call it.
     */
    private synchronized void setTabs(SessionParticipant local) {
        SessionManager sm = SessionManager.sm;
        BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();

        if( flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled() ) {
            if( breakoutRoomManager.isParticipantInBreakoutRoom() ) {
                boolean announcementActive = breakoutRoomManager.isAnnouncementActive();
                setTitle( announcementActive ? Translations.t( R.string.breakout_announcement ) : breakoutRoomManager.getLocalRoom().getLabel() );
            } else {
                setTitle( sm.getSessionName() );
            }
        }


        // Existing tabs are cleared first so a rebuild never leaves duplicate tabs.
        removeAllTabs();

        // Guests in a classroom get a reduced layout. Inside a breakout room they get screens,
        // videos and chat; otherwise they get only meeting and chat.
        if( local.isGuest() && sm.isClassroom() ) {
            if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled() &&
                    local.isGuest() && breakoutRoomManager.isParticipantInBreakoutRoom()) {
                addTab( R.string.meeting_library__screens, LibraryFragment.class, null );
                addTab( R.string.meeting_video__videos, MeetingFragment.class, null );
                addTab( R.string.meeting_chat__chat, ChatFragment.class, null );
                // Keeps the saved tab when it fits the three tabs (0 to 2) and otherwise falls
                // back to the meeting tab, index 1.
                setCurrentTab( currentTab >= 0 && currentTab < 3 ? currentTab : TAB_MEETING );
            } else {
                addTab( R.string.meeting_video__meeting, MeetingFragment.class, null );
                addTab( R.string.meeting_chat__chat, ChatFragment.class, null );
                // In the two-tab layout, index 0 is the meeting tab. For example, a saved index of
                // 2 (chat in the three-tab layout) is out of range here, so the view falls back to
                // 0 and shows the meeting.
                setCurrentTab( currentTab >= 0 && currentTab < 2 ? currentTab : 0 );
            }
        } else {
            addTab( R.string.meeting_library__library, LibraryFragment.class, null );
            addTab( R.string.meeting_video__meeting, MeetingFragment.class, null );
            addTab( R.string.meeting_chat__chat, ChatFragment.class,null);
            if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                setCurrentTab( currentTab >= 0 && currentTab < 3 ? currentTab : TAB_MEETING );
            } else {
                setCurrentTab( TAB_MEETING );
            }
        }

        // The rebuilt chat tab starts without a badge, so the badge is set from the current unseen
        // count.
        if( flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() ) {
            ChatManager chatManager = sm.getChatManager();
            if( chatManager != null ) {
                int count = chatManager.getUnseenMessagesCount();
                setTabBadgeShownById( R.string.meeting_chat__chat, count != 0 );
            }
        }

        showTabs();
    }


    /**
     * Builds and starts the meeting from the launch intent. It returns null and finishes the
     * activity when a join link cannot be parsed.
     */
    @Override
    protected Meeting initMeeting() {
        Intent intent = getIntent();

        String action = intent.getAction();

        // A VIEW action means the activity was opened from a join link in the intent data rather
        // than from a session code extra.
        boolean startedFromUrl = Intent.ACTION_VIEW.equals( action );

        MeetingParameters meetingParameters;

        if( startedFromUrl ) {
            String joinLink = intent.getDataString();
            try {
                meetingParameters = MeetingParameters.fromJoinLink( this, joinLink );
            } catch( IllegalArgumentException e ) {
                Log.w( LOG_TAG, "Invalid join link: " + joinLink, e );
                TToast.makeText( this, R.string.x__invalid_join_link, Toast.LENGTH_SHORT ).show();
                finish();
                return null;
            }
        } else {
            meetingParameters = MeetingParameters.forSessionCode(
                    this, intent.getStringExtra( INTENT_PARAMETER_SESSION_CODE ) );
        }

        // anonymous join is allowed when started from a join link or when requested by the caller
        Meeting meeting = Meeting.getOrCreate( meetingParameters,
                startedFromUrl || intent.getBooleanExtra( INTENT_PARAMETER_ALLOW_ANONYMOUS, false ) );
        // The meeting may already exist, because getOrCreate is keyed on the parameters; start is
        // called in both cases.
        meeting.start();

        return meeting;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Removes every listener that setup and showMeetingInterface registered, so the manager
        // singletons do not keep calling this destroyed activity.
        SessionManager sm = SessionManager.sm;
        ChatManager chatManager = sm.getChatManager();
        if( chatManager != null ) {
            chatManager.unseenCountChanged.removeListener( unseenCountChanged );
        }

        if( flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom.enabled() ) {
            sm.participantJoint.removeListener( participantJoinedListener );
        }

        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();

            breakoutRoomManager.breakoutRoomsActiveChanged.removeListener( breakoutRoomsActiveChanged );
            breakoutRoomManager.announcementActiveChanged.removeListener( announcementActiveChanged );

            if (flag_2022_05_26_ISLGROOP_1265_fix_invalid_characters_shown_before_room_name.enabled()) {
                breakoutRoomManager.breakoutRoomsChanged.removeListener( breakoutRoomsChanged );
            }
        }

        // The meeting is stopped only when the activity is really finishing. On a configuration
        // change such as rotation, isFinishing is false and the meeting stays alive for the new
        // instance.
        if( isFinishing() && mMeeting != null )
            mMeeting.stopAndClear();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, final Intent data ) {
        if (flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled() &&
                requestCode == SessionRegistrationActivity.REGISTRATION_REQUEST_CODE) {
            // A cancelled registration can return no data; the null then makes performRegistration
            // leave the meeting.
            String registration = data != null ? data.getStringExtra( "registration") : null;
            performRegistration( registration );
            return;
        }

        if( requestCode == UPDATE_CREDENTIALS_REQUEST_CODE ) {
            // Cleared first so that a later invalid-credentials error can start a new update.
            updatingCredentials = false;
            if( resultCode != RESULT_OK ) {
                setResult( RESULT_CODE_INVALID_CREDENTIALS );
                finish();
                return;
            }

            // After a successful credential update, the meeting is rebuilt from the original
            // launch intent.
            mMeeting = initMeeting();
        } else {
        // A slides screen asked for the presentation: switch to the meeting tab, then open the
        // presentation screen with request code 0.
        if( resultCode == SlidesPagerActivity.RESULT_CODE_OPEN_PRESENTATION )
        {
            if( flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom.enabled() ) {
                setCurrentTabById(R.string.meeting_video__meeting);
            } else {
                setCurrentTab(TAB_MEETING);
            }
            startActivityForResult( new Intent(this, PresentationActivity.class), 0);
        }
        else {
            super.onActivityResult( requestCode, resultCode, data );
        }
        }
    }


    /**
     * Shows the session UI only once the meeting is ready. The flagged branch waits on the
     * meeting's ready callback. The older branch polls the session type every 10 ms on a
     * background thread and gives up after 20,000 ms, for about 2,000 checks, with an error toast
     * and the task removed.
     */
    private void showMeetingInterfaceWhenReady() {
        if( flag_2022_03_21_ISLGROOP_1227_implement_meeting_ready_check.enabled() ) {
            if (mMeeting != null) {
                mMeeting.waitUntilMeetingReady(() -> {
                    IslLog.i(LOG_TAG, "Loading meeting_container fragment, session type = " + SessionManager.sm.getSessionType());
                    // Opens the options menu to updates and rebuilds it now that the session type
                    // is known.
                    allowedOptionsMenuUpdate = true;
                    invalidateOptionsMenu();
                    showMeetingInterface();

                    if (flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled() &&
                            !autoScreenShareStarted) {

                        // The guard is set before the classroom and permission check, so even when
                        // no sharing starts the check does not run again for this meeting view.
                        autoScreenShareStarted = true;

                        if( SessionManager.sm.isClassroom() &&
                                SessionManager.sm.hasPermission( SessionPermissions.Permission.AutoScreenShare ) ) {
                            startDesktopStreaming();
                        }
                    }
                });
                return;
            } else {
                IslLog.e(LOG_TAG, "Unable to load meeting_container fragment, meeting is invalid");
                Toast.makeText(
                        App.app,
                        Translations.t(R.string.client_error__meeting_error_connection_failed),
                        Toast.LENGTH_LONG
                ).show();

                // Without a meeting there is nothing to wait for, so the task is closed after the
                // toast.
                finishAndRemoveTask();
            }
        } else {
            Executors.newSingleThreadExecutor().execute(() -> {
                long start = System.currentTimeMillis();

                IslLog.i(LOG_TAG,
                        SessionManager.sm.getSessionType() == SessionTypeEnum.Invalid
                                ?
                                "Starting check loop until session type is set" : "Session type is valid");

                while (SessionManager.sm.getSessionType() == SessionTypeEnum.Invalid) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                    // Uses wall-clock time since the loop began; once the gap passes 20,000 ms,
                    // the error is shown on the UI thread and the background task ends.
                    if (System.currentTimeMillis() - start > 20_000) {
                        App.app.runOnUIThread(() -> {
                            IslLog.e(LOG_TAG, "Unable to obtain valid session type within 20000 ms");
                            Toast.makeText(
                                    App.app,
                                    Translations.t(
                                            R.string.client_error__meeting_error_connection_failed
                                    ),
                                    Toast.LENGTH_LONG
                            ).show();

                            finishAndRemoveTask();
                        });

                        return;
                    }
                }

                IslLog.i( LOG_TAG, "Loading meeting_container fragment, session type = " + SessionManager.sm.getSessionType() );

                // Menu and view changes must run on the UI thread, so they are posted there from
                // the polling thread.
                App.app.runOnUIThread( () -> {
                    allowedOptionsMenuUpdate = true;
                    invalidateOptionsMenu();
                    showMeetingInterface();
                });
            });
        }
    }


    /**
     * Hides the progress and error views and shows the session UI. It also starts tracking unseen
     * chat messages, which removeMeetingInterface stops again.
     */
    private void showMeetingInterface() {
        findViewById( R.id.progress_layout ).setVisibility( View.GONE );
        findViewById( R.id.error_layout ).setVisibility( View.GONE );
        findViewById( R.id.retry_button ).setOnClickListener( null );

        // With the role-based flag on, setTabs shows the tabs once the local participant is known,
        // so they are not shown here.
        if( !flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom.enabled() )
            showTabs();

        invalidateOptionsMenu();
        SessionManager sm = SessionManager.sm;

        ChatManager chatManager = sm.getChatManager();
        if( chatManager != null ) {
            // This registration is undone in removeMeetingInterface and onDestroy. The current
            // count is applied right away because the listener reports only later changes.
            chatManager.unseenCountChanged.addListener( unseenCountChanged );

            int count = chatManager.getUnseenMessagesCount();
            setUnseenChatMessagesCount( count );
        }

        if( !flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled() ) {
            String name = sm.getSessionName();
            // If the name is not yet available, the title is tried once more after 3000 ms; if the
            // name is still empty then, setTitle is called with it anyway.
            if (!TextUtils.isEmpty(name))
                setTitle(name);
            else {
                App.app.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(SessionManager.sm.getSessionName());
                    }
                }, 3000);
            }
        }
    }


    /**
     * Undoes showMeetingInterface whenever progress or an error replaces the session UI.
     */
    private void removeMeetingInterface() {
        hideTabs();
        SessionManager sm = SessionManager.sm;

        ChatManager chatManager = sm.getChatManager();
        if( chatManager != null ) {
            chatManager.unseenCountChanged.removeListener( unseenCountChanged );
        }
    }


    private ValueSignalSingle.SignalListener<Integer> unseenCountChanged = new ValueSignalSingle.SignalListener<Integer>() {
        @Override
        public void onValueChanged( Integer value ) {
            setUnseenChatMessagesCount( value );
        }
    };

    /**
     * The newer branch shows only a badge while any message is unseen. The older branches write
     * the count as the chat tab subtitle: a count of 5 shows "5", and 0 clears the subtitle.
     */
    private void setUnseenChatMessagesCount(int count) {
        if( flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() ) {
            setTabBadgeShownById( R.string.meeting_chat__chat, count != 0 );
        } else {
            // Selects the chat tab by title id, since its index depends on whether the library tab
            // exists.
            if (flag_2022_03_02_ISLGROOP_1212_disable_library_tab_for_students_in_classroom.enabled()) {
                setTabSubtitleById(R.string.meeting_chat__chat, count > 0 ? String.valueOf(count) : null);
            } else {
                setTabSubtitle(TAB_CHAT, count > 0 ? String.valueOf(count) : null);
            }
        }
    }


    /**
     * Builds the tabs once the local participant is known. Other participants' joins are ignored.
     */
    final ValueSignalSingle.SignalListener< SessionParticipant > participantJoinedListener = new ValueSignalSingle.SignalListener< SessionParticipant >() {
        @Override
        public void onValueChanged( SessionParticipant participant ) {
            if( !participant.isLocal() ) return;

            // Posts setTabs to the main looper so the tab changes run on the UI thread whatever
            // thread the signal fires on.
            new Handler( Looper.getMainLooper() ).post( () -> setTabs( participant ) );
            // After handling the local participant, the listener removes itself from a separate
            // thread rather than inside its own callback. The next setup call registers it again.
            Executors.newSingleThreadExecutor().execute( () -> SessionManager.sm.participantJoint.removeListener( this ) );
        }
    };


    /**
     * Replaces the session UI with the progress view and the given message, and clears any retry
     * action left from an earlier error.
     */
    private void showProgress( int messageResId ) {
        removeMeetingInterface();
        findViewById( R.id.error_layout ).setVisibility( View.GONE );
        findViewById( R.id.retry_button ).setOnClickListener( null );
        findViewById( R.id.progress_layout ).setVisibility( View.VISIBLE );
        ( (TextView) findViewById( R.id.progress_message ) ).setText( messageResId );
    }

    /**
     * Shows an error message with a retry button that asks the meeting to reconnect.
     */
    private void showError( String message ) {
        removeMeetingInterface();
        findViewById( R.id.progress_layout ).setVisibility( View.GONE );
        findViewById( R.id.error_layout ).setVisibility( View.VISIBLE );
        ( (TextView) findViewById( R.id.error_message ) ).setText( message );
        findViewById( R.id.retry_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mMeeting.reconnect();
            }
        } );
    }


    /**
     * Handles meeting state changes and drives the screen between progress, session UI, error and
     * leaving.
     */
    @Override
    public void onValueChanged( Integer state ) {
        switch( state ) {
            case Meeting.STATE_CONNECTING:
                if( flag_2022_03_23_ISLGROOP_1228_change_session_join_text.enabled() ) {
                    showProgress(R.string.meeting_list_connecting__meetings_list_connecting__connecting_to_session);
                } else {
                    showProgress(R.string.meeting_list_connecting__meetings_list_connecting__connecting_to_meeting);
                }
                invalidateOptionsMenu();
                break;
            case Meeting.STATE_CONNECTED:
                // With the flag on, a connected meeting first shows progress and reveals the UI
                // only once the meeting is ready.
                if( flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled() ) {
                    showProgress( R.string.x__client_error_invalid_type );
                    showMeetingInterfaceWhenReady();
                    invalidateOptionsMenu();
                } else {
                    showMeetingInterface();
                }
                break;
            case Meeting.STATE_DISCONNECTING:
            case Meeting.STATE_EXITING:
                showProgress( R.string.x__leaving_meeting );
                invalidateOptionsMenu();
                break;
            case Meeting.STATE_EXITED:
                // goingUp is set by the home button, so leaving that way returns to the main
                // screen, while other exits simply finish.
                if( goingUp )
                    goUp();
                else
                    finish();
                break;
            case Meeting.STATE_ERROR:
                showError( mMeeting.getTranslatedErrorMessage() );
                break;
            case Meeting.STATE_FATAL_ERROR:
                String message = mMeeting.getTranslatedErrorMessage();
                switch( mMeeting.getErrorType() ) {
                    case SessionManager.ERROR_INVALID_CREDENTIALS:
                        // An update is already running, so repeated invalid-credential errors are
                        // ignored until its result arrives.
                        if( updatingCredentials )
                            break;
                        updatingCredentials = true;
                        Account account = AuthenticationHelper.getAccount( this );
                        // With no stored account there are no credentials to update, so the caller
                        // gets result code 43 and the activity closes.
                        if( account == null ) {
                            setResult( RESULT_CODE_INVALID_CREDENTIALS );
                            finish();
                            break;
                        }
                        mMeeting.stopAndClear();
                        Toast.makeText( this,
                                message == null
                                        ? Translations.t( R.string.x__auth_error_please_confirm_credentials )
                                        : message,
                                Toast.LENGTH_LONG
                        ).show();
                        // The activity, callback and handler passed to updateCredentials are null.
                        // The account manager therefore returns the authenticator's intent in the
                        // result bundle rather than launching it.
                        Bundle options = new Bundle();
                        options.putBoolean( "param_no_server_req", true );
                        final AccountManagerFuture res = AccountManager.get( this ).updateCredentials(
                                account,
                                getString( R.string.jalderia_auth_token_type ),
                                options,
                                null, null, null
                        );
                        // getResult blocks until the account manager answers, so it runs on its
                        // own thread. Every failure ends with result code 43.
                        new Thread() {
                            @Override
                            public void run() {
                                Bundle bundle;
                                try {
                                    bundle = (Bundle)res.getResult();
                                } catch( OperationCanceledException e ) {
                                    Log.w( LOG_TAG, "Update createntials canceled.", e );
                                    setResult( RESULT_CODE_INVALID_CREDENTIALS );
                                    finish();
                                    return;
                                } catch( AuthenticatorException e ) {
                                    Log.w( LOG_TAG, "Update createntials failed.", e );
                                    setResult( RESULT_CODE_INVALID_CREDENTIALS );
                                    finish();
                                    return;
                                } catch( IOException e ) {
                                    Log.w( LOG_TAG, "Update createntials failed.", e );
                                    setResult( RESULT_CODE_INVALID_CREDENTIALS );
                                    finish();
                                    return;
                                }

                                Intent intent = bundle.getParcelable( AccountManager.KEY_INTENT );
                                // The credential screen's result comes back as request code 423
                                // and is handled in onActivityResult.
                                startActivityForResult( intent, UPDATE_CREDENTIALS_REQUEST_CODE );
                            }
                        }.start();
                        break;
                    case SessionManager.ERROR_SESSION_NO_INVITE:
                        // Without the registration flag there is no break here, so this case falls
                        // through to the default toast and finish.
                        if (flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled()) {
                            showProgress(R.string.meeting_registration__retrieving_registration_info);
                            showRegistrationActivity();
                            break;
                        }
                    default:
                        if( message != null )
                            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                        finish();
                        break;
                }
        }
    }

    /**
     * Asks the web API for the session's registration settings. A custom registration form ends
     * the activity. Otherwise the built-in registration screen opens, and its result reaches
     * performRegistration through onActivityResult.
     */
    private void showRegistrationActivity() {
        Log.i(LOG_TAG, "showRegistrationActivity");

        // JSONObject.quote escapes the session code, so the request body stays valid JSON whatever
        // characters the code contains.
        String reqParam = "{\"session_code\":" +
                JSONObject.quote( mMeeting.getCode() ) +
                ", \"properties\": [\"session_name\",\"registration\",\"session_type\"]}";

        HefaWebApi2.get().call("islgroop/sessions/get/single/1", reqParam, (response) -> {
            String registration = response.optString( "registration" );
            if (!registration.isEmpty()) {
                Log.w(LOG_TAG, "Custom registration form is not supported");
                Toast.makeText(
                        this,
                        Translations.t("Web api response", "Custom registration form is not supported"),
                        Toast.LENGTH_LONG
                ).show();
                finish();
            } else {
                // Marks registration as in progress in both the activity and the session manager
                // before the form opens.
                mRegistrationInProgress = true;
                SessionManager.sm.requiresRegistration = true;
                Intent intent = new Intent(this, SessionRegistrationActivity.class);
                intent.putExtra( INTENT_PARAMETER_SESSION_CODE, mMeeting.getCode() );
                intent.putExtra( "session_type", response.optString("session_type") );
                startActivityForResult( intent, SessionRegistrationActivity.REGISTRATION_REQUEST_CODE );
            }

        }, (e) -> {
            showError(e.niceMessage);
        }, this);

    }

    /**
     * Sends the registration data from the form as the request body. On success, the returned join
     * uid is stored and the meeting reconnects with it; on failure, the error view is shown. Empty
     * data leaves the meeting and closes the screen.
     */
    private void performRegistration(String reqParam) {
        if (reqParam == null || reqParam.isEmpty()) {
            Log.w(LOG_TAG, "received empty registration data");
            exit();
            finish();
            return;
        }

        Log.i(LOG_TAG, "registering to meeting");

        HefaWebApi2.get().call("islgroop/sessions/users/registered/insert/single/1", reqParam, (response) -> {
            String joinUid = response.optString( "join_uid" );
            Log.i( LOG_TAG, "registration successful, reconnecting with join_uid: " + joinUid );
            SessionManager.sm.setJoinUid( joinUid );
            mRegistrationInProgress = false;
            mMeeting.reconnect();

        }, (e) -> {
            Log.i( LOG_TAG, "registration failed: " + e.message );
            mRegistrationInProgress = false;
            showError(e.niceMessage);
        }, this);
    }


    /**
     * Asks the meeting to leave. The screen itself closes later, when the exited state arrives in
     * onValueChanged.
     */
    protected void exit() {
        mMeeting.exit();
    }

    /**
     * Chooses how to leave based on the meeting state. A meeting that never started is exited and
     * finished at once. A live or disconnecting meeting is only exited and left to reach the
     * exited state. A meeting already leaving needs nothing more. Any other state, such as an
     * error, just finishes.
     */
    @Override
    protected void onExit() {
        switch( mMeeting.getState() ) {
            case Meeting.STATE_INITIAL:
                exit();
                finish();
                break;
            case Meeting.STATE_CONNECTING:
            case Meeting.STATE_CONNECTED:
            case Meeting.STATE_DISCONNECTING:
                exit();
                break;
            case Meeting.STATE_EXITING:
            case Meeting.STATE_EXITED:
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Returns to the main screen. If this activity was opened in another app's task, the parent
     * stack is rebuilt first so that up leads to the main screen; otherwise the existing task is
     * navigated up.
     */
    private void goUp() {
        Intent intent = new Intent( this, Main.class );
        if( NavUtils.shouldUpRecreateTask( this, intent ) ) {
            TaskStackBuilder.create( this ).addParentStack( this ).startActivities();
            finish();
        } else {
            NavUtils.navigateUpTo( this, intent );
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops fragments. The exit dialog appears only when no fragment remains on the
        // back stack.
        if( getFragmentManager().getBackStackEntryCount() == 0 ) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Marks that the exited state should navigate up instead of just finishing, then
                // asks the user to confirm leaving.
                goingUp = true;
                showExitDialog();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

}
