/*
 * Builds the classroom meeting screen: a presentation slide tile and a podium participant tile,
 * placed in portrait or landscape containers, plus a floating system overlay window that shows the
 * local camera while capture is active. onCreateView subscribes to SessionManager and Meeting
 * signals (podium changes, video capture state, meeting state, the presentation slide and its
 * creator), but only when the matching flag is on and the session is a classroom; onDestroy
 * removes each listener that was created. When a host's desktop slide becomes the presentation for
 * a guest, or the slide tile is tapped, PresentationActivity opens in full screen. The overlay
 * views are held on App.app rather than in this fragment, so they outlive it and are reused or
 * rebuilt across calls.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.session.types.SessionPermissions;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.FrameLayoutWithFixedRatio;
import com.jalderia.islgroop.android.widget.ParticipantImageView;
import com.jalderia.islgroop.android.widget.ParticipantNicknameView;

public class MeetingClassroomFragment extends Fragment {

    /**
     * Listeners stay null when their flag is off or the session is not a classroom, which is why
     * onDestroy null-checks each one before removing it.
     */
    ValueSignalSingle.SignalListener<SessionParticipant> callback;
    ValueSignalSingle.SignalListener<Integer> meetingListener;
    ValueSignalSingle.SignalListener<Boolean> videoListener;
    /**
     * Podium and presentation containers, looked up by the orientation handlers from either the
     * portrait or the landscape ids; they stay null if the podium block never ran.
     */
    FrameLayout podiumSlide;
    FrameLayout presSlide;
    /**
     * Participant tile currently inflated inside podiumSlide; the podium callback replaces it when
     * it rebuilds the tile.
     */
    View podiumSlideContent;
    ValueSignalSingle.SignalListener<Slide> slideChangedCallback;
    /**
     * Attached to a slide's creatorChanged so that a slide whose host creator is only learned
     * later still triggers the full-screen check.
     */
    ValueSignalDual.SignalListener<Slide, SessionParticipant> slideCreatorChanged;

    /**
     * Each flag gates one branch below; with a flag off, that branch keeps its older behavior.
     */
    Flag flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only = new Flag("2022-03-01 ISLGROOP-1216 android groop classroom show podium video only");
    Flag flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen = new Flag("2022-03-04 ISLGROOP-1218 android groop show teacher slide in full screen");
    Flag flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions = new Flag("2022-03-03 ISLGROOP-1214 classroom implement support for server side student permissions");
    Flag flag_2022_03_24_ISLGROOP_1229_improve_camera_overlay_android = new Flag("2022-03-24 ISLGROOP-1229 improve camera overlay android");
    Flag flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android = new Flag("2022-03-28 ISLGROOP-1237 fix classroom auto full screen android");
    Flag flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android = new Flag("2022-03-30 ISLGROOP-1246 fix camera surface creation android");
    Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meeting_classroom, container, false);
        this.setHasOptionsMenu(true);
        if ((flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) && (SessionManager.sm.isClassroom())) {
            // A null participant means the podium is now empty, so the tile is torn down and
            // inflated again before updatePodium shows the empty state on the fresh view.
            callback = podiumParticipant -> {
                if (podiumSlide == null) return;

                if (podiumParticipant == null) {
                    //rebuild the podium tile
                    podiumSlide.removeAllViews();
                    podiumSlideContent = inflater.inflate(R.layout.meeting_tile_participant, podiumSlide, true);
                }

                updatePodium(podiumSlideContent, podiumParticipant);
            };

            // Orientation is read once, when the view is created; both container sets come from
            // the same meeting_classroom layout.
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                handleVerticalOrientation(rootView, inflater, container, savedInstanceState);
            } else {
                handleHorizontalOrientation(rootView, inflater, container, savedInstanceState);
            }
            // Subscribed after the orientation handler has filled the tile from
            // getPodiumParticipant, so only later changes reach the callback.
            SessionManager.sm.podiumParticipantChanged.addListener(callback);

            // Capture turning on builds the floating camera overlay and turning off takes it down.
            videoListener = value -> {
                if (value) {
                    setupCameraSurface();
                } else {
                    removeCameraSurface();
                }
            };

            SessionManager.sm.videoCaptureActiveChanged.addListener(videoListener);

            // Capture enabled before this subscription is announced again through SessionManager.
            if (SessionManager.sm.isVideoCaptureEnabled()) {
                SessionManager.sm.triggerVideoCaptureEnabled(true);
            }

            // The overlay window belongs to the application, so it is taken down when the meeting
            // disconnects or hits a fatal error.
            meetingListener = stateValue -> {
                if ((stateValue == Meeting.STATE_DISCONNECTING) || (stateValue == Meeting.STATE_FATAL_ERROR)) {
                    removeCameraSurface();
                }
            };
            Meeting.get().stateChanged.addListener(meetingListener);
        }

        if ((flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) &&
                (SessionManager.sm.isClassroom())) {
            slideChangedCallback = newSlide -> {
                // Auto full screen is allowed by default; only with the permissions flag on can a
                // missing AutoFullScreen permission block it.
                boolean autoFullScreenAllowed = true;
                if (flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions.enabled()
                        && !SessionManager.sm.hasPermission(SessionPermissions.Permission.AutoFullScreen)) {
                    autoFullScreenAllowed = false;
                }

                // Moves the creator listener to the new slide: earlier subscriptions of
                // slideCreatorChanged are dropped first, so one listener does not pile up across
                // slide changes.
                if ((flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled()) && (newSlide != null)) {
                    removeSlideCreatorSubscriptions();
                    newSlide.creatorChanged.addListener(slideCreatorChanged);
                }

                // Full screen opens only for a non-null desktop slide whose known creator is a
                // host, while the local user is a guest and auto full screen is allowed; a slide
                // whose creator is not a host, or whose creator is still null, does nothing here.
                if ((newSlide != null) && (newSlide.isDesktop())
                        //make sure we only react to the teacher's streams - not our own
                        && newSlide.getCreator() != null && newSlide.getCreator().isHost()
                        && SessionManager.sm.localUserIsGuest() && autoFullScreenAllowed) {
                    // With the double-open flag on, a participant inside a breakout room is never
                    // sent to full screen by this path.
                    if (flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()
                            && BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom()) {
                        return;
                    }
                    goToFullScreen();
                }
            };
            // This catches only later slide changes; a slide that is already presenting is reached
            // through slideCreatorChanged below.
            SessionManager.sm.getSlideManager().presentationSlideChanged.addListener(slideChangedCallback);

            //the current slide may have existed BEFORE we subscribed to slideChangedCallback, so make sure to check
            //if current slide is coming from teacher notify filter in slideChangedCallback

            slideCreatorChanged = (slide, newCreator) -> {
                // Runs the slide check against the current presentation slide, not the slide
                // passed in, once a host is reported as the creator.
                if ((slide != null) && (newCreator != null) && (newCreator.isHost())) {
                    slideChangedCallback.onValueChanged(SessionManager.sm.getSlideManager().getPresentationSlide());
                }
            };

            // Only the creator listener is attached here; the full-screen check for the current
            // slide runs only after its creator changes.
            if ((flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled()) &&
                    (SessionManager.sm.getSlideManager().getPresentationSlide() != null)) {
                SessionManager.sm.getSlideManager().getPresentationSlide().creatorChanged.addListener(slideCreatorChanged);
            }
        }

        return rootView;
    }

    private void handleVerticalOrientation(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Portrait container ids; the landscape handler uses the matching _h ids.
        presSlide = rootView.findViewById(R.id.presentation_slide);
        if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
            setClickEventOnPresentationSlide(presSlide);
        }

        inflater.inflate(R.layout.meeting_tile_presentation_slide, presSlide,
                true);

        podiumSlide = rootView.findViewById(R.id.podium);
        podiumSlideContent = inflater.inflate(R.layout.meeting_tile_participant, podiumSlide, true);

        // The occupant may be null, in which case updatePodium shows the empty podium label.
        SessionParticipant podiumParticipant = SessionManager.sm.getPodiumParticipant();
        updatePodium(podiumSlideContent, podiumParticipant);
    }

    private void handleHorizontalOrientation(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        presSlide = rootView.findViewById(R.id.presentation_slide_h);
        if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
            setClickEventOnPresentationSlide(presSlide);
        }

        inflater.inflate(R.layout.meeting_tile_presentation_slide, presSlide,
                true);

        //fix percentage for the horizontal tiles
        FrameLayoutWithFixedRatio forRatio = presSlide.findViewById(R.id.empty_layout);
        // Only the landscape slide tile gets this fixed ratio of 3 and 4 on its placeholder;
        // portrait keeps the layout's own.
        forRatio.setRatio(3, 4);
        forRatio.invalidate();

        podiumSlide = rootView.findViewById(R.id.podium_h);
        podiumSlideContent = inflater.inflate(R.layout.meeting_tile_participant, podiumSlide, true);
        SessionParticipant podiumParticipant = SessionManager.sm.getPodiumParticipant();
        updatePodium(podiumSlideContent, podiumParticipant);
    }

    private void setClickEventOnPresentationSlide(View slideContent){

        // A tap opens full screen only when a presentation slide exists and reports itself valid;
        // otherwise it is ignored.
        slideContent.setOnClickListener(v -> {
                if ((SessionManager.sm.getSlideManager().getPresentationSlide() != null) && (SessionManager.sm.getSlideManager().getPresentationSlide().isValid())) {
                    goToFullScreen();
                }
        });
    }

    private void goToFullScreen(){
        // CLEAR_TOP with SINGLE_TOP brings back a PresentationActivity already in the task,
        // clearing activities above it, instead of starting a second copy.
        Intent intent = new Intent(getActivity(), PresentationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // Sent through a PendingIntent from the application context with request code 1 and
            // FLAG_UPDATE_CURRENT, so repeated calls share one PendingIntent carrying the latest
            // intent; FLAG_IMMUTABLE exists only from API 23, hence the version check.
            if ((flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled())
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                PendingIntent.getActivity(App.app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
            } else {
                PendingIntent.getActivity(App.app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only printed, and full screen simply does not open.
            e.printStackTrace();
        }
    }

    /**
     * Detaches the overlay from the window manager but leaves the holder on App.app for later
     * reuse; removeView on a view that is not attached throws, which is caught and logged.
     */
    private void removeCameraSurface() {
        if(App.app.floatingCameraSurfaceHolder != null) {
            try {
                WindowManager windowManager = (WindowManager) App.app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(App.app.floatingCameraSurfaceHolder);
            } catch (Exception e) {
                IslLog.e("MeetingTileFragment", "Error removing camera view: " + e.getMessage());
            }
        }
    }



    private void setupCameraSurface() {
        LayoutInflater inflater = LayoutInflater.from(App.app.getApplicationContext());
        // On API 23 and later without overlay permission, the settings screen is opened and
        // nothing is built; resume() runs the check again later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Check if the application has draw over other apps permission
            if (!Settings.canDrawOverlays(App.app.getApplicationContext())) {

                //If the draw over permission is not available open the settings screen
                //to grant the permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + App.app.getPackageName()));
                startActivityForResult(intent, 0);
                return;
            }
        }

        // An overlay still attached from an earlier call is taken down first, so only one stays.
        if ((App.app.floatingCameraSurfaceHolder != null) && (App.app.floatingCameraSurfaceHolder.getParent() != null)) {
            removeCameraSurface();
        }

        // With the surface-creation flag on, a new holder and tile are inflated on every call;
        // with it off, the first holder is built once and reused.
        if ((flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled()) || (App.app.floatingCameraSurfaceHolder == null)) {
            App.app.floatingCameraSurfaceHolder = new FrameLayout(App.app.getApplicationContext());
            App.app.floatingCameraSurfaceHolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View v = inflater.inflate(R.layout.meeting_tile_participant, App.app.floatingCameraSurfaceHolder, true);
            App.app.floatingClassroomCameraSurface = v.findViewById(R.id.participant_image);
        }

        int layoutFlag;
        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26; older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }

        WindowManager.LayoutParams overlayParams;
        // A 200 by 200 px window that takes no focus or touches, anchored top-left at x = -200,
        // which shifts its whole 200 px width past the left edge; FLAG_LAYOUT_NO_LIMITS lets the
        // window sit outside the screen.
        if (flag_2022_03_24_ISLGROOP_1229_improve_camera_overlay_android.enabled()) {
            overlayParams = new WindowManager.LayoutParams(200, 200, layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
            overlayParams.x = -200;
            overlayParams.y = 0;
        } else {
            //24 - FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE - to prevent overlay from getting click events
            overlayParams = new WindowManager.LayoutParams(20, 20, layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

            // Without the overlay flag: a 20 by 20 px window pinned to the top-right corner.
            overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        WindowManager windowManager = (WindowManager) App.app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        try {
            windowManager.addView(App.app.floatingCameraSurfaceHolder, overlayParams);
            // The local participant is bound to the overlay tile on the main thread after addView
            // succeeds, and setUi gives the participant that tile as its UI.
            new Handler(Looper.getMainLooper()).post(() -> {
                App.app.floatingClassroomCameraSurface.setParticipant(SessionManager.sm.getLocalParticipant());
                App.app.floatingClassroomCameraSurface.setEnabled(true);
                SessionManager.sm.getLocalParticipant().setUi(App.app.floatingClassroomCameraSurface);
            });
        } catch (Exception e) {
            // If addView throws, the post above never runs, so the tile stays unbound and only a
            // log line remains.
            IslLog.e("MeetingTileFragment", "Error adding camera view: " + e.getMessage());
        }
    }

    /**
     * Binds the image to the participant at once but sets the label through a main-thread post; a
     * nickname of guest1 gives the translated Podium text followed by " (guest1)". An empty podium
     * gets the empty label and its whole tile disabled.
     */
    private void updatePodium(View slideContent, SessionParticipant podiumParticipant) {

        ParticipantNicknameView nickname = slideContent.findViewById(R.id.nickname);
        ParticipantImageView participantImage = slideContent.findViewById(R.id.participant_image);

        if (podiumParticipant != null) {
            participantImage.setParticipant(podiumParticipant);
            participantImage.setEnabled(true);
            new Handler(Looper.getMainLooper()).post(
                    () -> nickname.setText(Translations.t("Meeting video", "Podium") +
                            " (" + podiumParticipant.getNickname() + ")"));
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                nickname.setText(Translations.t("Meeting video", "Podium (empty)"));
                slideContent.setEnabled(false);
            });
        }
    }

    /**
     * Hiding or showing the fragment through a transaction does not call onPause or onResume, so
     * the same pause and resume steps are mapped here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            pause();
        } else {
            resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
    }

    /**
     * A permission granted on the settings screen opened by setupCameraSurface takes effect here,
     * when the fragment resumes; if it is still missing on API 23 and later, capture is switched
     * off instead of asking again.
     */
    private void resume() {
        if ((flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) &&
                (SessionManager.sm.isClassroom()) && SessionManager.sm.isVideoCaptureEnabled()) {
            //handle permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(App.app.getApplicationContext())) {
                    setupCameraSurface();
                } else {
                    SessionManager.sm.triggerVideoCaptureEnabled(false);
                }
            } else {
                setupCameraSurface();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    private void pause() {

    }

    /**
     * Each listener is null-checked because the flags or the classroom check may have skipped
     * creating it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callback != null) {
            SessionManager.sm.podiumParticipantChanged.removeListener(callback);
        }

        if (videoListener != null) {
            if(flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled()) {
                SessionManager.sm.videoCaptureActiveChanged.removeListener(videoListener);
            } else {
                SessionManager.sm.videoCaptureActiveChanged.removeListener(videoListener);
            }
        }

        if (meetingListener != null) {
            Meeting.get().stateChanged.removeListener(meetingListener);
        }

        if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
            // The slide manager is null-checked before the slide listener is removed.
            if ((slideChangedCallback != null) && (SessionManager.sm.getSlideManager() != null)) {
                SessionManager.sm.getSlideManager().presentationSlideChanged.removeListener(slideChangedCallback);
            }
        }

        if (flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled()) {
            removeSlideCreatorSubscriptions();
        }
    }

    /**
     * Asks the slide manager to drop the subscriptions of slideCreatorChanged; called before
     * subscribing to a new slide and on destroy.
     */
    private void removeSlideCreatorSubscriptions() {
        if ((slideCreatorChanged != null) && (SessionManager.sm.getSlideManager() != null)) {
            SessionManager.sm.getSlideManager().cleanAllSubscriptionsOfInstance(slideCreatorChanged);
        }
    }
}
