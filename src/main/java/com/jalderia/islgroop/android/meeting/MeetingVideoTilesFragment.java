/*
 * Shows the meeting as a ListView of tile rows, up to three tiles per row, fed by the inner
 * TilesAdapter. The adapter keeps an array snapshot of participants, taken from the local breakout
 * room or from the whole session, and redraws whenever that source signals a change. In classroom
 * sessions the fragment also listens for presentation-slide and teacher-room changes, and opens
 * the slide pager full screen when a slide qualifies. It also manages a floating camera overlay
 * window, held on App.app, that is created on resume or when video capture turns on, and removed
 * when capture turns off. Listeners added in onCreateView and in the adapter constructor are
 * removed again in onDestroy.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.Fragment;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Invitation;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.session.types.SessionPermissions;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.ParticipantImageView;
import com.jalderia.islgroop.android.widget.ParticipantNicknameView;
import com.jalderia.islgroop.android.widget.PresentationSlideTile;

import java.util.List;

/**
 * Shows tiles with participants in the meeting.
 */
public class MeetingVideoTilesFragment extends Fragment {

    /** Parent listview, holder of all tile rows */
    private ListView tilesLayout;
    ValueSignalSingle.SignalListener<Integer> meetingListener;
    /**
     * Adds or removes the floating camera overlay as video capture turns on or off; registered
     * only under the camera-surface flag.
     */
    ValueSignalSingle.SignalListener<Boolean> videoListener;
    ValueSignalDual.SignalListener<Slide, SessionParticipant> slideCreatorChanged;
    /**
     * Checks each new presentation slide for auto full screen; created only in classroom sessions
     * under the streaming full-screen flag.
     */
    ValueSignalSingle.SignalListener<Slide> slideChangedCallback;
    ValueSignalSingle.SignalListener<SessionParticipant> callback;
    /**
     * Feature flags that choose between older and newer behaviour in the methods below; each is
     * read through enabled() at the point of use.
     */
    Flag flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only = new Flag("2022-03-01 ISLGROOP-1216 android groop classroom show podium video only");
    Flag flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen = new Flag("2022-03-04 ISLGROOP-1218 android groop show teacher slide in full screen");
    Flag flag_2022_03_24_ISLGROOP_1229_improve_camera_overlay_android = new Flag("2022-03-24 ISLGROOP-1229 improve camera overlay android");
    Flag flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android = new Flag("2022-03-28 ISLGROOP-1237 fix classroom auto full screen android");
    Flag flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android = new Flag("2022-03-30 ISLGROOP-1246 fix camera surface creation android");
    Flag flag_2022_04_12_ISLGROOP_1252_fix_camera_frozen_after_leaving_presentation_android = new Flag("2022-04-12 ISLGROOP-1252 fix camera frozen after leaving presentation android");
    Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
    Flag flag_2022_07_20_ISLGROOP_1314_fixed_tiles_missing_in_non_classroom_meeting_android = new Flag("2022-07-20 ISLGROOP-1314 fixed tiles missing in non classroom meeting android");

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.meeting_tiles, container, false);
        setHasOptionsMenu(true);
        // The capture listener is attached before the tiles are built, and the capture-enabled
        // trigger is fired again with true when capture is already enabled.
        if (flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled()) {
            videoListener = new ValueSignalSingle.SignalListener<Boolean>() {
                @Override
                public void onValueChanged(Boolean newValue) {
                    if (newValue) {
                        setupCameraSurface(inflater);
                    } else {
                        removeCameraSurface();
                    }
                }
            };
            SessionManager.sm.videoCaptureActiveChanged.addListener(videoListener);
            if (SessionManager.sm.isVideoCaptureEnabled()) {
                SessionManager.sm.triggerVideoCaptureEnabled(true);
            }
        }

        // Both orientation containers from the layout are hidden, leaving only the tile list
        // visible.
        View vertical = rootView.findViewById(R.id.meet_vertical);
        View horizontal = rootView.findViewById(R.id.meet_horizontal);
        vertical.setVisibility(View.GONE);
        horizontal.setVisibility(View.GONE);
        tilesLayout = (ListView) rootView.findViewById(R.id.tiles);
        // A classroom session builds the adapter in breakout-room mode: tiles come from the local
        // breakout room, and there is no slide row or invite tile.
        tilesLayout.setAdapter(new TilesAdapter(SessionManager.sm.isClassroom()));
        if (flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled() && SessionManager.sm.isClassroom()) {
            slideChangedCallback = new ValueSignalSingle.SignalListener<Slide>() {
                @Override
                public void onValueChanged(Slide slide) {
                    // A null slide, such as when a presentation ends, never triggers full screen.
                    if (slide == null) {
                        return;
                    }
                    boolean hasAutoFullScreenPermission = SessionManager.sm.hasPermission(SessionPermissions.Permission.AutoFullScreen);
                    BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
                    // All six conditions must hold: a desktop slide created by the host, a guest
                    // local user with the AutoFullScreen permission, who is inside a breakout
                    // room, and, for a slide shared only to breakout rooms, a creator in the same
                    // room as the local user.
                    boolean shouldShowInFullScreen = slide.isDesktop()
                            && slide.isCreatorHost()
                            && SessionManager.sm.localUserIsGuest()
                            && hasAutoFullScreenPermission
                            && brm.isParticipantInBreakoutRoom()
                            && (!slide.isDesktopShareToBreakoutRoomOnly() || brm.getLocalRoomId().equals(slide.getCreator().getBreakoutRoomId()));

                    if (shouldShowInFullScreen) {
                        goToFullScreen(slide.getId());
                    }
                }
            };
            SessionManager.sm.getSlideManager().presentationSlideChanged.addListener(slideChangedCallback);
            // A teacher moving between rooms reruns the same check, so a qualifying slide can open
            // full screen without the slide itself changing.
            BreakoutRoomManager.getInstance().teacherInRoomChanged.addListener(teacherJoinedRoom);
        }
        return rootView;
    }

    /**
     * Opens SlidesPagerActivity, optionally limited to one slide, by sending a PendingIntent built
     * on the application context rather than starting the activity directly from the fragment.
     */
    private void goToFullScreen(Integer slideId) {
        Intent targetActivity = new Intent(getActivity(), SlidesPagerActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing pager to the front and delivers the new
        // intent to it, instead of stacking a second pager.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        targetActivity.setFlags(flags);
        // Without a slide id the pager opens with no single-slide extras.
        if (slideId != null) {
            targetActivity.putExtra("show_single_slide", true);
            targetActivity.putExtra("slide_id", (int) slideId);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE only exists from API 23, so older devices build the PendingIntent
                // with FLAG_UPDATE_CURRENT alone; request code 1 makes each call replace the
                // extras of the previous one.
                PendingIntent.getActivity(App.app, 1, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
            } else {
                PendingIntent.getActivity(App.app, 1, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT).send();
            }
        } catch (PendingIntent.CanceledException e) {
            IslLog.e("MeetingTileFragment", "Failed to open SlidesPagerActivity", e);
        }
    }

    /**
     * Detaches the overlay window but keeps the holder reference on App.app, so a later setup call
     * can reuse or replace it.
     */
    private void removeCameraSurface() {
        if (App.app.floatingCameraSurfaceHolder != null) {
            try {
                WindowManager wm = (WindowManager)App.app.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
                // removeView throws when the view is not attached to the window manager; the
                // exception is logged and ignored.
                wm.removeView(App.app.floatingCameraSurfaceHolder);
            } catch (Exception e) {
                IslLog.e("MeetingTileFragment", "Error removing camera view: " + e.getMessage());
            }
        }
    }
    /**
     * Ignores the Boolean it receives and reruns the slide check against the current presentation
     * slide.
     */
    final ValueSignalSingle.SignalListener<Boolean> teacherJoinedRoom = new ValueSignalSingle.SignalListener<Boolean>() {
        @Override
        public void onValueChanged(Boolean value) {
            slideChangedCallback.onValueChanged(SessionManager.sm.getSlideManager().getPresentationSlide());
        }
    };

    /**
     * Builds the floating camera overlay and binds it to the local participant. On API 23 and
     * above without overlay permission, it opens the system permission screen and returns, so the
     * overlay only appears on a later call once the permission is granted.
     */
    private void setupCameraSurface(LayoutInflater inflater) {
        LayoutInflater inf = LayoutInflater.from(App.app.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(App.app.getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + App.app.getPackageName()));
                startActivityForResult(intent, 0);
                return;
            }
        }
        // An overlay still attached from an earlier call is taken down first, so only one stays.
        if (App.app.floatingCameraSurfaceHolder != null && App.app.floatingCameraSurfaceHolder.getParent() != null) {
            removeCameraSurface();
        }
        // With the camera-surface flag on, a new holder and participant view are built on every
        // call; otherwise they are built once and kept on App.app across calls.
        if (flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled() || App.app.floatingCameraSurfaceHolder == null) {
            App.app.floatingCameraSurfaceHolder = new FrameLayout(App.app.getApplicationContext());
            App.app.floatingCameraSurfaceHolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View cameraView = inf.inflate(R.layout.meeting_tile_participant, App.app.floatingCameraSurfaceHolder, true);
            App.app.floatingClassroomCameraSurface = (ParticipantImageView) cameraView.findViewById(R.id.participant_image);
        }
// System overlay type
        int type;
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 on; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams lp;
        if (flag_2022_03_24_ISLGROOP_1229_improve_camera_overlay_android.enabled()) {
            // A 200x200 window anchored top-left and moved 200 pixels left; FLAG_LAYOUT_NO_LIMITS
            // lets it sit outside the screen bounds, so it spans x from -200 to 0, just past the
            // left edge.
            lp = new WindowManager.LayoutParams(200, 200, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = -200;
            lp.y = 0;
        } else {
            // Otherwise a 20x20 window in the top-right corner; in both layouts NOT_FOCUSABLE and
            // NOT_TOUCHABLE let keys and touches pass to the windows beneath.
            lp = new WindowManager.LayoutParams(20, 20, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        WindowManager wm = (WindowManager) App.app.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
        try {
            wm.addView(App.app.floatingCameraSurfaceHolder, lp);
            // Binding is posted to the main looper so that it runs on the UI thread after addView
            // has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    App.app.floatingClassroomCameraSurface.setParticipant(SessionManager.sm.getLocalParticipant());
                    App.app.floatingClassroomCameraSurface.setEnabled(true);
                    // The overlay's image view is handed to the local participant through setUi,
                    // in addition to showing that participant.
                    SessionManager.sm.getLocalParticipant().setUi(App.app.floatingClassroomCameraSurface);
                }
            });
        } catch (Exception e) {
            // A failed addView, for example a permission revoked meanwhile, is logged; the
            // participant binding is then never posted.
            IslLog.e("MeetingTileFragment", "Error adding camera view: " + e.getMessage());
        }
    }

    /**
     * Hiding or showing the fragment through a transaction does not call onPause or onResume, so
     * those changes are routed to the same pause and resume logic here.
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
     * Refreshes the tile snapshot, then in classrooms with video capture enabled re-creates the
     * camera overlay.
     */
    private void resume() {
        if (!flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) {
            ((TilesAdapter)tilesLayout.getAdapter()).updateParticipants();
        } else {
            // Under the podium flag, classroom sessions skip the refresh; other sessions refresh
            // only when the frozen-camera flag is also on.
            if (flag_2022_04_12_ISLGROOP_1252_fix_camera_frozen_after_leaving_presentation_android.enabled() && !SessionManager.sm.isClassroom()) {
                ((TilesAdapter)tilesLayout.getAdapter()).updateParticipants();
            }
        }
        if (flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) {
            // The overlay is needed only when this is a classroom session and video capture is
            // enabled.
            if (SessionManager.sm.isClassroom() && SessionManager.sm.isVideoCaptureEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(App.app.getApplicationContext())) {
                        setupCameraSurface(LayoutInflater.from(App.app.getApplicationContext()));
                    } else {
                        // Without overlay permission, video capture is switched off through
                        // SessionManager instead of showing the permission screen again.
                        SessionManager.sm.triggerVideoCaptureEnabled(false);
                    }
                } else {
                    setupCameraSurface(LayoutInflater.from(App.app.getApplicationContext()));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    /**
     * Drops image-change listeners from every participant in the current snapshot; under the
     * podium flag nothing is cleared.
     */
    private void pause() {
        if (!flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) {

            for (SessionParticipant p : ((TilesAdapter) tilesLayout.getAdapter()).mParticipants) {
                p.clearImageChangedListeners();
            }
        }
    }

    /**
     * Detaches every listener this fragment or its adapter may have added, so the singletons
     * SessionManager and BreakoutRoomManager keep no reference to a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (callback != null) {
            SessionManager.sm.podiumParticipantChanged.removeListener(callback);
        }

        if (videoListener != null) {
            if (flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled()) {
                SessionManager.sm.videoCaptureActiveChanged.removeListener(videoListener);
            } else {
                SessionManager.sm.videoCaptureActiveChanged.removeListener(videoListener);
            }
        }
        if (meetingListener != null) {
            Meeting.get().stateChanged.removeListener(meetingListener);
        }

        // The presentation-slide listener is detached under either of two flags; this path also
        // requires the slide manager to still exist.
        if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
            if (slideChangedCallback != null && SessionManager.sm.getSlideManager() != null) {
                SessionManager.sm.getSlideManager().presentationSlideChanged.removeListener(slideChangedCallback);
            }
        }

        if (flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()) {
            SessionManager.sm.getSlideManager().presentationSlideChanged.removeListener(slideChangedCallback);
            BreakoutRoomManager.getInstance().teacherInRoomChanged.removeListener(teacherJoinedRoom);
        }

        // Slide-creator subscriptions are cleaned only with the auto-full-screen flag on and the
        // streaming full-screen flag off.
        if (flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled() && !flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()) {
            removeSlideCreatorSubscriptions();
        }

        // The adapter is removed from the list it follows: the local breakout room's in breakout
        // mode, the session-wide list otherwise. There is none when no view was created.
        if (tilesLayout != null) {
            TilesAdapter adapter = (TilesAdapter) tilesLayout.getAdapter();
            if (adapter.isBreakoutRoom) {
                adapter.brm.participantsInRoomChanged.removeListener(adapter);
            } else {
                SessionManager.sm.participantsListChanged.removeListener(adapter);
            }
        }
    }

    /**
     * Removes every slide-manager subscription tied to slideCreatorChanged; does nothing when that
     * listener or the slide manager is null.
     */
    private void removeSlideCreatorSubscriptions() {
        if (slideCreatorChanged != null && SessionManager.sm.getSlideManager() != null) {
            SessionManager.sm.getSlideManager().cleanAllSubscriptionsOfInstance(slideCreatorChanged);
        }
    }

    /**
     * Shows list of participants. Each row can contain up to three tiles. Outside a breakout room the
     * first row shows the presentation slide and one of the tiles shows an "invite more" tile,
     * others - participant video.
     */
    class TilesAdapter extends BaseAdapter implements ValueSignalSingle.SignalListener<List<SessionParticipant>> {

        /** Maximum amount of tiles in one row */
        private static final int COLUMN_COUNT = 3;
        /** Holds a list of participants to be shown */
        private SessionParticipant[] mParticipants = new SessionParticipant[0];
        /** True when the adapter shows participants of the local breakout room */
        private final boolean isBreakoutRoom;
        /**
         * Set only in breakout-room mode and null otherwise, which is why each use of it is
         * guarded by isBreakoutRoom.
         */
        private BreakoutRoomManager brm;

        /**
         * Holder for tiles with slides, should help to avoid widget recreation every time.
         *
         */
        private class PresentationSlideHolder {

            /** Slide view */
            PresentationSlideTile slideTile;
        }

        /**
         * Holder for participants tiles, should help to avoid widget recreation every time.
         *
         */
        private class ParticipantHolder {

            /** Participant video view */
            ParticipantImageView participantView;
            /**
             * Shows the nickname of the same participant as participantView.
             */
            ParticipantNicknameView nickname;
        }

        /**
         * @param isBreakoutRoom    setups adapter for breakout room use (no "invite more" tile)
         */
        public TilesAdapter(boolean isBreakoutRoom) {
            this.isBreakoutRoom = isBreakoutRoom;
            // The adapter subscribes to exactly one source, which onDestroy later picks by the
            // same isBreakoutRoom test, and then loads an initial snapshot so rows exist before
            // any change is signalled.
            if (isBreakoutRoom) {
                brm = BreakoutRoomManager.getInstance();
                brm.participantsInRoomChanged.addListener(this);
            } else {
                SessionManager.sm.participantsListChanged.addListener(this);
            }
            updateParticipants();
        }

        @Override
        public int getCount() {
            // Under the missing-tiles flag, outside breakout mode, the participants plus the
            // invite tile fill rows of three after a separate slide row: 4 participants give
            // ceil(5/3)+1 = 3 rows. In breakout mode the count is ceil(4/3) = 2.
            if (flag_2022_07_20_ISLGROOP_1314_fixed_tiles_missing_in_non_classroom_meeting_android.enabled()) {
                return (int) Math.ceil((mParticipants.length + (isBreakoutRoom ? 0 : 1))/3.0d) + (isBreakoutRoom ? 0 : 1);
            } else {
                // Otherwise the slide and invite tile are counted as two extra cells of a single
                // grid: 4 participants give ceil(6/3) = 2 rows.
                return (int) Math.ceil((mParticipants.length + (isBreakoutRoom ? 0 : 2))/3.0d);
            }
        }

        @Override
        public Object getItem(int i) {
            return null; // We won't use getItem() anyways :)
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returns row with participants' tiles
         *
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int rowNum, View recycledRow, ViewGroup rowContainer) {
            // Rows are recycled across positions, so a row given back for row 0 may still hold
            // participant tiles, and the reverse.
            if (recycledRow == null) {
                recycledRow = LayoutInflater.from(rowContainer.getContext()).inflate(R.layout.meeting_tiles_row, null);
            }
            ViewGroup row = (ViewGroup) recycledRow;
            // The slide row holds a single tile, so a recycled row with more than one child is
            // emptied; its tiles are disabled first through getTileHolderAndClean.
            if (rowNum == 0 && !isBreakoutRoom) {
                if (row.getChildCount() > 1) {
                    for (int i = 0; i < COLUMN_COUNT; i++) {
                        getTileHolderAndClean(row.getChildAt(i), PresentationSlideHolder.class);
                    }
                    row.removeAllViews();
                }
                View oldTile = row.getChildAt(0);
                // The slide tile gets id 0, which the click listener maps to opening the
                // presentation.
                View slideTile = getPresentationSlideTile(oldTile, rowContainer);
                slideTile.setId(0);
                // The row is changed only when a new tile was inflated; a reused slide tile is
                // already in place with its click listener.
                if (slideTile != oldTile) {
                    if (oldTile != null) {
                        row.removeViewAt(0);
                    }
                    slideTile.setOnClickListener(tileClickListener);
                    row.addView(slideTile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                int length = mParticipants.length;
                // Outside a breakout room row 0 is the slide row, the remaining rows hold participant tiles.
                rowNum = isBreakoutRoom ? rowNum : rowNum - 1;
                for (int i = 0; i < COLUMN_COUNT; i++) {
                    View oldTile = row.getChildAt(i);
                    // Cells map to participants row by row: outside breakout mode, list row 2
                    // column 1 gives rowNum 1 and index 1*3+1 = 4, the fifth participant.
                    int participantIndex = rowNum * COLUMN_COUNT + i;
                    View view;
                    if (participantIndex < length) {
                        view = getParticipantTile(participantIndex, oldTile, row);
                    } else if (participantIndex == length && !isBreakoutRoom) {
                        view = getInviteTile(oldTile, row);
                    } else { // Empty tile
                        view = getEmptyTile(oldTile, row);
                    }
                    // Ids are shifted by one outside breakout mode so that 0 stays the slide tile:
                    // index 4 becomes id 5.
                    view.setId(participantIndex + (isBreakoutRoom ? 0 : 1));

                    // A new view replaces the old one at the same column, keeping the columns in
                    // order and each at weight 1.
                    if (view != oldTile) {
                        if (oldTile != null) {
                            row.removeViewAt(i);
                        }
                        view.setOnClickListener(tileClickListener);
                        row.addView(view, i, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    }
                }
            }
            return recycledRow;
        }

        /**
         * Used for click processing on any tile! Tile id is important.
         */
        private View.OnClickListener tileClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Outside breakout mode the tile id is mapped back to its role: with 4
                // participants, 0 is the slide, 1 to 4 are participants 0 to 3, 5 is the invite
                // tile, and 6 is empty.
                int id = view.getId();
                // Each tile has an id corresponding to the position of participant related to it.
                // Slide tile has an id equal to 0
                if (id == 0 && !isBreakoutRoom) {
                    // The presentation opens only when the slide manager has at least one slide.
                    boolean haveSlides = !SessionManager.sm.getSlideManager().getSlides().isEmpty();
                    if (haveSlides) {
                        Intent intent = new Intent(getActivity(), PresentationActivity.class);
                        getActivity().startActivityForResult(intent, 0);
                    }
                } else if (!isBreakoutRoom && id == mParticipants.length + 1) {
                    // Invitation
                    new Invitation(getActivity(),
                            SessionManager.sm.getSessionName(),
                            SessionManager.sm.getSessionCode())
                            .send(getActivity());
                } else if ((isBreakoutRoom ? id : id - 1) < mParticipants.length) {
                    // Higher ids belong to empty tiles, which do nothing.
                    Intent video = new Intent(getActivity(), ParticipantsPagerActivity.class);
                    // The pager position is the participant index, which removes the slide-row
                    // offset outside breakout mode.
                    video.putExtra("participant_position", (isBreakoutRoom ? id : id - 1));
                    getActivity().startActivityForResult(video, 0);
                }
            }
        };

        /**
         * Disables whatever tile the view's tag describes, then returns the tag only when its
         * class is exactly holderClass, so a tile of another kind yields null and its caller
         * builds a new one.
         */
        private <HolderType> HolderType getTileHolderAndClean(View view, Class<HolderType> holderClass) {
            if (view == null) {
                return null;
            }

            Object result = view.getTag();
            if (result instanceof ParticipantHolder) {
                ((ParticipantHolder)result).participantView.setEnabled(false);
            } else if (result instanceof PresentationSlideHolder) {
                ((PresentationSlideHolder)result).slideTile.setEnabled(false);
            }

            // Exact class matching lets boxed tags act as markers: an invite tile's Integer tag
            // matches only Integer.class, and an empty tile's Boolean tag only Boolean.class.
            return result.getClass().equals(holderClass) ? (HolderType)result : null;
        }

        /*
		 * Returns a tile with presentation slide.
		 */
        private View getPresentationSlideTile(View oldTile, ViewGroup rowContainer) {

            PresentationSlideHolder slideHolder = getTileHolderAndClean(oldTile, PresentationSlideHolder.class);
            if (slideHolder == null) {
                // A missing old tile, or one of another kind, is replaced by a newly inflated
                // slide tile that carries its holder in the tag.
                oldTile = LayoutInflater.from(rowContainer.getContext()).inflate(R.layout.meeting_tile_presentation_slide, null);
                slideHolder = new PresentationSlideHolder();
                slideHolder.slideTile = (PresentationSlideTile) oldTile.findViewById(R.id.presentation_tile);
                oldTile.setTag(slideHolder);
            }
            // Re-enabled because getTileHolderAndClean disabled it; tiles removed from the grid
            // stay disabled.
            slideHolder.slideTile.setEnabled(true);
            return oldTile;
        }

        /**
         * Returns a tile containing participant video
         *
         * @param i				position of participant related to the tile
         * @param oldTile		view which represents an old, outdated tile - uses this view recycle if possible
         * @param rowContainer	row container, needed for inflater
         * @return	view with participant video, may be new if old one is outdated
         */
        private View getParticipantTile(int i, View oldTile, ViewGroup rowContainer) {
            // Reuses the old tile only when it is a participant tile, then rebinds both the image
            // and the nickname to participant i.
            ParticipantHolder holder = getTileHolderAndClean(oldTile, ParticipantHolder.class);

            if (holder == null) {
                oldTile = LayoutInflater.from(rowContainer.getContext())
                        .inflate(R.layout.meeting_tile_participant, null);
                holder = new ParticipantHolder();
                holder.participantView = (ParticipantImageView) oldTile.findViewById(R.id.participant_image);
                holder.nickname = (ParticipantNicknameView) oldTile.findViewById(R.id.nickname);
                oldTile.setTag(holder);
            }
            // An index past the snapshot binds null, leaving the tile without a participant.
            SessionParticipant p = i < mParticipants.length ? mParticipants[i] : null;
            holder.participantView.setParticipant(p);
            holder.participantView.setEnabled(true);
            holder.nickname.setParticipant(p);
            return oldTile;
        }

        /**
         * Returns a tile suggesting to invite more people
         *
         * @param oldTile		view which represents an old, outdated tile - uses this view recycle if possible
         * @param rowContainer	row container, needed for inflater
         * @return	view with "invite" message, may be new if old one is outdated
         */
        private View getInviteTile(View oldTile, ViewGroup rowContainer) {
            // Prepare invite tile
            Integer holder = getTileHolderAndClean(oldTile, Integer.class);
            // Invite tiles are recognised by an Integer tag; only the tag's type is checked, never
            // its value.
            if (holder == null) {
                oldTile = LayoutInflater.from(rowContainer.getContext()).
                        inflate(R.layout.meeting_tile_invite, null);
                oldTile.setTag(42);	// 42 as a tag...
            }
            return oldTile;
        }

        /**
         * Returns an empty tile, this method is supposed to always succeeds as it doesn't have any logic.
         *
         * @param oldTile		view which represents an old, outdated tile - uses this view recycle if possible
         * @param rowContainer	row container, needed for inflater
         * @return	view with nothing at all, may be new if old one is outdated
         */
        private View getEmptyTile(View oldTile, ViewGroup rowContainer) {
            // Prepare empty tile
            Boolean holder = getTileHolderAndClean(oldTile, Boolean.class);
            // Empty tiles are plain Views recognised by a Boolean tag.
            if (holder == null) {
                oldTile = new View(rowContainer.getContext());
                oldTile.setTag(true);
            }
            return oldTile;
        }

        /**
         * Copies the list into an array while holding the list's monitor, so getView reads a fixed
         * snapshot; the adapter's own lock orders concurrent updates.
         */
        private synchronized void onParticipantsListChanged(List<SessionParticipant> participants) {
            synchronized (participants) {
                this.mParticipants = participants.toArray(new SessionParticipant[0]);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onValueChanged(List<SessionParticipant> value) {
            onParticipantsListChanged(value);
        }

        /**
         * Pulls a fresh list from the same source the adapter is subscribed to, covering changes
         * that happened while no signal was handled.
         */
        private void updateParticipants() {
            if (isBreakoutRoom) {
                onParticipantsListChanged(brm.getParticipantsInMyRoom());
            } else {
                onParticipantsListChanged(SessionManager.sm.getParticipants());
            }
        }
    }
}
