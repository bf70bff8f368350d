/*
 * Shows the meeting's video area in one of two ways. In a classroom with the podium-only flag on,
 * it shows a podium participant tile and the presentation slide, in the containers that match the
 * orientation. While video capture is active, it also keeps a small floating camera overlay window
 * on screen. Otherwise it fills a ListView through TilesAdapter: a slide row first, then rows of
 * participant, invite and empty tiles. In a classroom with the full-screen flag on,
 * presentation-slide signals can open PresentationActivity by themselves. Each listener registered
 * in onCreateView is kept in a field so that onDestroy can remove the same instance.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Invitation;
import com.jalderia.islgroop.android.R;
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
import com.jalderia.islgroop.android.widget.PresentationSlideTile;

import java.util.List;

/**
 * The overlay views live on App.app, not on the fragment, so setupCameraSurface and
 * removeCameraSurface work on the same holder across calls and across fragment instances.
 */
public class MeetingTilesFragment extends Fragment
{
	/**
	 * Set only in the list branch of onCreateView; in podium classroom mode it stays null.
	 */
	private ListView tilesLayout;
	/**
	 * podiumSlide and presSlide come from the orientation handlers, and podiumSlideContent is the
	 * participant tile inside podiumSlide that updatePodium fills.
	 */
	FrameLayout podiumSlide;
	FrameLayout presSlide;
	View podiumSlideContent;
	/**
	 * Listener fields stay null when their branch is not taken, which is what the null checks in
	 * onDestroy rely on.
	 */
	ValueSignalSingle.SignalListener<SessionParticipant> callback;
	ValueSignalSingle.SignalListener<Boolean> videoListener;
	ValueSignalSingle.SignalListener<Slide> slideChangedCallback;
	ValueSignalDual.SignalListener<Slide, SessionParticipant> slideCreatorChanged;
	ValueSignalSingle.SignalListener<Integer> meetingListener;

	/**
	 * Each flag is read through enabled() where its branch is chosen; several paths below differ
	 * only in which flags are on.
	 */
	Flag flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only = new Flag("2022-03-01 ISLGROOP-1216 android groop classroom show podium video only");
	Flag flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen = new Flag("2022-03-04 ISLGROOP-1218 android groop show teacher slide in full screen");
	Flag flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions = new Flag("2022-03-03 ISLGROOP-1214 classroom implement support for server side student permissions");
	Flag flag_2022_03_24_ISLGROOP_1229_improve_camera_overlay_android = new Flag("2022-03-24 ISLGROOP-1229 improve camera overlay android");
	Flag flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android = new Flag("2022-03-28 ISLGROOP-1237 fix classroom auto full screen android");
	Flag flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android = new Flag("2022-03-30 ISLGROOP-1246 fix camera surface creation android");
	Flag flag_2022_04_12_ISLGROOP_1252_fix_camera_frozen_after_leaving_presentation_android = new Flag("2022-04-12 ISLGROOP-1252 fix camera frozen after leaving presentation android");
	Flag flag_2023_08_25_ISLGROOP_1359_add_flag_mutable_or_flag_immutable = new Flag("2023-08-25 ISLGROOP-1359 add flag mutable or flag immutable");

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the returned view is attached by the fragment framework.
		View v = inflater.inflate(R.layout.meeting_tiles, container, false);

		setHasOptionsMenu(true);
		if (flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled() && SessionManager.sm.isClassroom()) {
			v.findViewById(R.id.tiles).setVisibility(View.GONE);
			// For a null participant the podium tile is thrown away and inflated again, so the
			// empty state is applied to a fresh view; a non-null participant reuses the current
			// tile. Signals that arrive before podiumSlide is set are ignored.
			callback = participant -> {
				if (podiumSlide == null) {
					return;
				}
				if (participant == null) {
					podiumSlide.removeAllViews();
					podiumSlideContent = inflater.inflate(R.layout.meeting_tile_participant, podiumSlide, true);
				}
				updatePodium(podiumSlideContent, participant);
			};
			// The layout holds both portrait and landscape containers; only the pair picked here
			// gets content.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				handleVerticalOrientation(v, inflater, container, savedInstanceState);
			} else {
				handleHorizontalOrientation(v, inflater, container, savedInstanceState);
			}
			SessionManager.sm.podiumParticipantChanged.addListener(callback);

			// Capture turning on builds the floating overlay, and turning off takes it down.
			videoListener = val -> {
				if (val) {
					setupCameraSurface(inflater);
				} else {
					removeCameraSurface();
				}
			};
			SessionManager.sm.videoCaptureActiveChanged.addListener(videoListener);

			// Capture can already be on when the listener above is added, so the enabled state is
			// triggered again rather than waiting for the next change.
			if (SessionManager.sm.isVideoCaptureEnabled()) {
				SessionManager.sm.triggerVideoCaptureEnabled(true);
			}

			meetingListener = val -> {
				// In the disconnecting and fatal-error states, the floating camera window is taken down.
				if (val == Meeting.STATE_DISCONNECTING || val == Meeting.STATE_FATAL_ERROR) {
					removeCameraSurface();
				}
			};
			Meeting.get().stateChanged.addListener(meetingListener);
		} else {

			// Outside podium mode, the overlay listener is registered only when the camera-surface
			// flag is on.
			if (flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled()) {
				videoListener = val -> {
					if (val) {
						setupCameraSurface(inflater);
					} else {
						removeCameraSurface();
					}
				};
				SessionManager.sm.videoCaptureActiveChanged.addListener(videoListener);
				if (SessionManager.sm.isVideoCaptureEnabled()) {
					SessionManager.sm.triggerVideoCaptureEnabled(true);
				}
			}

			// Both classroom containers are hidden so only the tile list shows.
			View vert = v.findViewById(R.id.meet_vertical);
			View horiz = v.findViewById(R.id.meet_horizontal);

			vert.setVisibility(View.GONE);
			horiz.setVisibility(View.GONE);

			tilesLayout = (ListView) v.findViewById(R.id.tiles);
			// The adapter's constructor subscribes to participant changes and loads the current
			// list at once.
			tilesLayout.setAdapter(new TilesAdapter());
		}

		if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled() && SessionManager.sm.isClassroom()) {
			// Decides whether a new presentation slide should open full screen for this device.
			slideChangedCallback = newSlide -> {

				boolean isAutoFullScreenAllowed = false;
				// With the permissions flag on, auto full screen needs the server-granted
				// AutoFullScreen permission; with it off, it is allowed outright.
				if (flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions.enabled()) {

					if (SessionManager.sm.hasPermission(SessionPermissions.Permission.AutoFullScreen)) {
						isAutoFullScreenAllowed = true;
					}

				} else {
					isAutoFullScreenAllowed = true;
				}

				// Subscriptions on earlier slides are cleared before the new slide is subscribed,
				// so creator changes come from one slide only. slideCreatorChanged is read when
				// this lambda runs, after the assignment below has happened.
				if (flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled()) {
					if (newSlide != null) {
						removeSlideCreatorSubscriptions();
						newSlide.creatorChanged.addListener(slideCreatorChanged);
					}
				}

				// Full screen opens only when a guest sees a desktop slide whose creator is a
				// host; for example, a host's desktop slide reaching a host, or a guest's slide
				// reaching a guest, does nothing.
				if (
						newSlide != null &&
						newSlide.isDesktop() &&
						newSlide.getCreator() != null &&
						newSlide.getCreator().isHost() &&
						SessionManager.sm.localUserIsGuest() &&
						isAutoFullScreenAllowed
				) {
					goToFullScreen();
				}
			};
			SessionManager.sm.getSlideManager().presentationSlideChanged.addListener(slideChangedCallback);

			// When a slide's creator becomes a host, the checks above run again on the current
			// presentation slide rather than on the slide passed in.
			slideCreatorChanged = (slide, newCreator) -> {
				if (slide != null && newCreator != null && newCreator.isHost()) {
					slideChangedCallback.onValueChanged(SessionManager.sm.getSlideManager().getPresentationSlide());
				}
			};

			// Covers a slide that is already being presented when the fragment is created, since
			// no change signal will come for it.
			if (flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled() &&
					SessionManager.sm.getSlideManager().getPresentationSlide() != null) {
				SessionManager.sm.getSlideManager().getPresentationSlide().creatorChanged.addListener(slideCreatorChanged);
			}
		}

		return v;
	}

	/**
	 * Fills the portrait containers: the slide tile goes into presSlide, and a participant tile
	 * goes into the podium, showing the current podium participant.
	 */
	private void handleVerticalOrientation(View v, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		presSlide = (FrameLayout) v.findViewById(R.id.presentation_slide);

		if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
			setClickEventOnPresentationSlide(presSlide);
		}

		inflater.inflate(R.layout.meeting_tile_presentation_slide, presSlide, true);

		podiumSlide = (FrameLayout) v.findViewById(R.id.podium);
		podiumSlideContent = inflater.inflate(R.layout.meeting_tile_participant, podiumSlide, true);
		updatePodium(podiumSlideContent, SessionManager.sm.getPodiumParticipant());

	}

	/**
	 * Same as the portrait path, using the landscape containers. The slide tile's empty_layout is
	 * set to ratio (3, 4), and invalidate asks for a redraw with it.
	 */
	private void handleHorizontalOrientation(View v, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		presSlide = (FrameLayout) v.findViewById(R.id.presentation_slide_h);

		if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
			setClickEventOnPresentationSlide(presSlide);
		}

		inflater.inflate(R.layout.meeting_tile_presentation_slide, presSlide, true);
		FrameLayoutWithFixedRatio ratio = (FrameLayoutWithFixedRatio) presSlide.findViewById(R.id.empty_layout);
		ratio.setRatio(3, 4);
		ratio.invalidate();

		podiumSlide = (FrameLayout) v.findViewById(R.id.podium_h);
		podiumSlideContent = inflater.inflate(R.layout.meeting_tile_participant, podiumSlide, true);
		updatePodium(podiumSlideContent, SessionManager.sm.getPodiumParticipant());
	}

	/**
	 * A tap opens full screen only when a presentation slide exists and reports itself valid.
	 */
	private void setClickEventOnPresentationSlide(View view) {
		view.setOnClickListener(v -> {
			if (SessionManager.sm.getSlideManager().getPresentationSlide() != null &&
					SessionManager.sm.getSlideManager().getPresentationSlide().isValid()
			) {
				goToFullScreen();
			}
		});
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses a PresentationActivity already in the task and drops any
	 * activities above it, instead of stacking a new one.
	 */
	private void goToFullScreen() {
		Intent intent = new Intent(getActivity(), PresentationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent;
		try {
			// Request code 1 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent and
			// replaces its extras. FLAG_IMMUTABLE, under the flag, states the intent's mutability
			// explicitly. send() starts the activity right away.
			if (flag_2023_08_25_ISLGROOP_1359_add_flag_mutable_or_flag_immutable.enabled()) {
				pendingIntent = PendingIntent.getActivity(App.app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(App.app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detaches the shared holder from the window manager but keeps the reference, so
	 * setupCameraSurface can reuse it. WindowManager.removeView throws when the view is not
	 * attached; that is caught and logged, so a second call does no harm.
	 */
	private void removeCameraSurface() {
		if (App.app.floatingCameraSurfaceHolder != null) {
			try {
				WindowManager wm = (WindowManager) App.app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(App.app.floatingCameraSurfaceHolder);
			} catch (final Exception e) {
				IslLog.e("MeetingTileFragment", "Error removing camera view: " + e.getMessage());
			}
		}
	}

	/**
	 * Views are inflated with the application context, so the overlay is not tied to this
	 * fragment's activity.
	 */
	private void setupCameraSurface(final LayoutInflater inflater) {
		WindowManager.LayoutParams overlayParams;
		LayoutInflater inflaterApp = LayoutInflater.from(App.app.getApplicationContext());
		// From Android M on, drawing over other apps needs the overlay permission. Without it, the
		// settings screen is opened and nothing is built. resume tries again once the permission
		// is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(App.app.getApplicationContext())) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + App.app.getPackageName()));
				startActivityForResult(intent, 0);
				return;
			}
		}

		// An overlay still attached from an earlier call is taken down first, so only one stays.
		if (App.app.floatingCameraSurfaceHolder != null && App.app.floatingCameraSurfaceHolder.getParent() != null) {
			removeCameraSurface();
		}

		// With the camera-surface flag on, a fresh holder and camera view are built on every call;
		// with it off, the first ones are reused.
		if (flag_2022_03_30_ISLGROOP_1246_fix_camera_surface_creation_android.enabled() || App.app.floatingCameraSurfaceHolder == null) {
			App.app.floatingCameraSurfaceHolder = new FrameLayout(App.app.getApplicationContext());
			App.app.floatingCameraSurfaceHolder.setLayoutParams(
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					)
			);
			View v = inflaterApp.inflate(R.layout.meeting_tile_participant, App.app.floatingCameraSurfaceHolder, true);

			App.app.floatingClassroomCameraSurface = (ParticipantImageView) v.findViewById(R.id.participant_image);
		}

		// TYPE_APPLICATION_OVERLAY is the overlay type apps must use from Android O on; earlier
		// releases use TYPE_PHONE.
		int LAYOUT_FLAG;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		}

		// Under the overlay flag, the window is 200 by 200 at the top left. FLAG_LAYOUT_NO_LIMITS
		// lets the window lie partly off screen, which is what lets the negative x take effect.
		// NOT_TOUCHABLE and NOT_FOCUSABLE pass touches and keys to the windows below.
		if (flag_2022_03_24_ISLGROOP_1229_improve_camera_overlay_android.enabled()) {
			overlayParams = new WindowManager.LayoutParams(200, 200,
					LAYOUT_FLAG,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT
			);
			overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
			overlayParams.x = -200; // hide to the left edge of screen
			overlayParams.y = 0;
		} else {
			// Without the flag, the window is a 20 by 20 box at the top right and stays on screen.
			overlayParams = new WindowManager.LayoutParams(20, 20,
					LAYOUT_FLAG,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT
			);
			overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;
		}

		WindowManager wm = (WindowManager) App.app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		try {
			wm.addView(App.app.floatingCameraSurfaceHolder, overlayParams);

			// Binding the local participant is posted to the main looper, so the view calls run on
			// the UI thread after addView has returned. If addView throws, nothing is bound.
			new Handler(Looper.getMainLooper()).post(() -> {
				App.app.floatingClassroomCameraSurface.setParticipant(SessionManager.sm.getLocalParticipant());
				App.app.floatingClassroomCameraSurface.setEnabled(true);
				SessionManager.sm.getLocalParticipant().setUi(App.app.floatingClassroomCameraSurface);
			});

		} catch (Exception e) {
			IslLog.e("MeetingTileFragment", "Error adding camera view: " + e.getMessage());
		}
	}

	/**
	 * Fills a podium tile: a participant gets the image bound and a "Podium (nickname)" label;
	 * null gets the empty label and a disabled tile. The text changes are posted to the main
	 * looper.
	 */
	private void updatePodium(View podiumSlideContent, final SessionParticipant participant) {
		ParticipantNicknameView nickname = podiumSlideContent.findViewById(R.id.nickname);
		ParticipantImageView image = podiumSlideContent.findViewById(R.id.participant_image);

		if (participant != null) {
			image.setParticipant(participant);
			image.setEnabled(true);
			new Handler(Looper.getMainLooper()).post(
					() -> nickname.setText(Translations.t("Meeting video", "Podium") + " (" + participant.getNickname() + ")")
			);
		} else { // empty, disable view
			new Handler(Looper.getMainLooper()).post(() -> {
				nickname.setText(Translations.t("Meeting video", "Podium (empty)"));
				podiumSlideContent.setEnabled(false);
			});
		}
	}

	/**
	 * A hidden fragment is treated like a paused one, and showing it again like a resume.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (hidden)
			pause();
		else
			resume();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resume();
	}

	/**
	 * Rebinds the list to the current participants. The list exists outside podium mode, and under
	 * the frozen-camera flag it is also refreshed for non-classroom sessions.
	 */
	private void resume()
	{
		if(!flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) {
			((TilesAdapter) tilesLayout.getAdapter()).updateParticipants();
		} else {
			if (flag_2022_04_12_ISLGROOP_1252_fix_camera_frozen_after_leaving_presentation_android.enabled() &&
					!SessionManager.sm.isClassroom()
			) {
				((TilesAdapter) tilesLayout.getAdapter()).updateParticipants();
			}
		}

		// In podium classroom mode with capture on, the overlay is rebuilt, for example after
		// returning from the overlay-permission screen.
		if(flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled() && SessionManager.sm.isClassroom()) {
			if (SessionManager.sm.isVideoCaptureEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (Settings.canDrawOverlays(App.app.getApplicationContext())) {
						LayoutInflater inflater = LayoutInflater.from(App.app.getApplicationContext());
						setupCameraSurface(inflater);
					} else {
						// With the permission still missing, capture is switched off instead of
						// asking again.
						SessionManager.sm.triggerVideoCaptureEnabled(false);
					}
				} else {
					LayoutInflater inflater = LayoutInflater.from(App.app.getApplicationContext());
					setupCameraSurface(inflater);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		pause();
	}

	/**
	 * Outside podium mode, image-change listeners on every participant currently in the adapter
	 * are cleared.
	 */
	private void pause()
	{
		if(!flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled()) {
			TilesAdapter adapter = (TilesAdapter) tilesLayout.getAdapter();
			for (SessionParticipant p : adapter.mParticipants)
			{
				p.clearImageChangedListeners();
			}
		}
	}

	/**
	 * Removes, one by one, the listeners that onCreateView registered, each guarded by its null
	 * check or flag.
	 */
	@Override
	public void onDestroy()
	{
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

		if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()) {
			if (slideChangedCallback != null && SessionManager.sm.getSlideManager() != null) {
				SessionManager.sm.getSlideManager().presentationSlideChanged.removeListener(slideChangedCallback);
			}
		}

		if(flag_2022_03_28_ISLGROOP_1237_fix_classroom_auto_full_screen_android.enabled()) {
			removeSlideCreatorSubscriptions();
		}

		// Drops the adapter's participant-list subscription made in its constructor.
		if (tilesLayout != null) {
			SessionManager.sm.participantsListChanged.removeListener((TilesAdapter) tilesLayout.getAdapter());
		}
	}

	/**
	 * Asks the slide manager to drop every subscription made with the slideCreatorChanged
	 * instance, on whichever slides it was added to.
	 */
	private void removeSlideCreatorSubscriptions() {
		if (slideCreatorChanged != null && SessionManager.sm.getSlideManager() != null) {
			SessionManager.sm.getSlideManager().cleanAllSubscriptionsOfInstance(
					slideCreatorChanged
			);
		}
	}

	/**
	 * Lays out row 0 as the slide tile and each later row as COLUMN_COUNT cells. Each cell's view
	 * id encodes what the cell holds, and tileClickListener decodes it.
	 */
	class TilesAdapter extends BaseAdapter
			implements ValueSignalSingle.SignalListener<List<SessionParticipant>>
	{
		private class ParticipantHolder
		{
			ParticipantImageView participantView;
			ParticipantNicknameView nickname;
		}

		private class PresentationSlideHolder
		{
			PresentationSlideTile slideTile;
		}

		/**
		 * Starts empty so getCount and getView work before the first participant list arrives.
		 */
		private SessionParticipant[] mParticipants = new SessionParticipant[0];
		private static final int COLUMN_COUNT = 3;

		public TilesAdapter()
		{
			// Removed again in onDestroy.
			SessionManager.sm.participantsListChanged.addListener(this);
			updateParticipants();
		}

		@Override
		public int getCount()
		{
			// Row 0 holds the presentation slide; each further row holds COLUMN_COUNT tiles. With
			// 4 participants the count is 3: row 1 shows indexes 0-2, row 2 shows index 3, the
			// invite tile (index 4) and an empty tile.
			return 1 + (int) Math.ceil((mParticipants.length + 1) / (double) COLUMN_COUNT);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// New rows are inflated with no parent; the ListView supplies the layout when it adds
			// the row.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_tiles_row, null);
			}

			ViewGroup row = (ViewGroup) convertView;
			if (position == 0)
			{
				// A recycled participant row has several children; each is disabled and all are
				// removed, so the slide tile becomes the row's only child.
				if (row.getChildCount() > 1)
				{
					for (int columnIndex = 0; columnIndex < COLUMN_COUNT; columnIndex++)
					{
						View tile = row.getChildAt(columnIndex);
						getTileHolderAndClean(tile, PresentationSlideHolder.class);
					}
					row.removeAllViews();
				}

				View old = row.getChildAt(0);
				View updatedTile = getPresentationSlideTile(old, parent);
				// Id 0 marks the slide tile for the click listener.
				updatedTile.setId(0);
				if (updatedTile != old)
				{
					if (old != null)
					{
						row.removeViewAt(0);
					}
					updatedTile.setOnClickListener(tileClickListener);
					row.addView(updatedTile, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT)
					);
				}
			}
			else
			{
				View updatedTile;
				// Cell index is row times COLUMN_COUNT plus column; for example, position 2,
				// column 1 gives activeRow 1 and index 4.
				final int activeRow = position - 1,
						participantsCount = mParticipants.length;
				for (int columnIndex = 0; columnIndex < COLUMN_COUNT; columnIndex++)
				{
					View old = row.getChildAt(columnIndex);
					int participantIndex = activeRow * COLUMN_COUNT + columnIndex;

					// Indexes below the participant count get participant tiles, the index equal
					// to the count gets the invite tile, and higher indexes get empty tiles. With
					// 0 participants, row 1 shows invite, empty, empty.
					if (participantIndex < participantsCount)
					{
						updatedTile = getParticipantTile(participantIndex, old, row);
					}
					else if (participantIndex == participantsCount)
					{
						updatedTile = getInviteTile(old, row);
					}
					else
					{
						updatedTile = getEmptyTile(old, row);
					}
					// The id is the cell index plus one, so participants take ids 1 to length,
					// leaving 0 for the slide tile.
					updatedTile.setId(participantIndex + 1);
					// A tile is swapped into the row only when a new view was made; a reused view
					// stays where it is.
					if (updatedTile != old)
					{
						if (old != null)
						{
							row.removeViewAt(columnIndex);
						}
						updatedTile.setOnClickListener(tileClickListener);
						row.addView(updatedTile, columnIndex,
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT,
										1.f)
						);
					}
				}
			}

			return convertView;
		}

		/**
		 * Disables any tile it is given and returns its tag only when the tag's class matches
		 * holderClass exactly. Tags are ParticipantHolder, PresentationSlideHolder, Integer 42 for
		 * invite, and Boolean true for empty. For example, an empty tile asked for a
		 * ParticipantHolder yields null, so the caller inflates a new view.
		 */
		private <HolderType> HolderType getTileHolderAndClean(View existingTile, Class<HolderType> holderClass)
		{
			if (existingTile == null)
			{
				return null;
			}

			Object holder = existingTile.getTag();
			if (holder instanceof ParticipantHolder)
			{
				ParticipantHolder participantHolder = (ParticipantHolder) holder;
				participantHolder.participantView.setEnabled(false);
			}
			else if (holder instanceof PresentationSlideHolder)
			{
				((PresentationSlideHolder) holder).slideTile.setEnabled(false);
			}

			if (holder.getClass().equals(holderClass))
			{
				return (HolderType) holder;
			}

			return null;
		}

		private View getPresentationSlideTile(View convertView, ViewGroup parent)
		{
			// Reuses the slide tile when the old view carries a PresentationSlideHolder, and
			// otherwise inflates one. Either way, the tile is enabled again after the cleaning
			// step disabled it.
			PresentationSlideHolder slideTileHolder = getTileHolderAndClean(convertView, PresentationSlideHolder.class);
			if (slideTileHolder == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_tile_presentation_slide, null);

				slideTileHolder = new PresentationSlideHolder();
				slideTileHolder.slideTile = (PresentationSlideTile) convertView.findViewById(R.id.presentation_tile);

				convertView.setTag(slideTileHolder);
			}

			slideTileHolder.slideTile.setEnabled(true);
			return convertView;
		}

		private View getParticipantTile(int participantIndex, View convertView, ViewGroup parent)
		{
			ParticipantHolder participantHolder = getTileHolderAndClean(convertView, ParticipantHolder.class);
			if (participantHolder == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_tile_participant, null);

				participantHolder = new ParticipantHolder();
				participantHolder.participantView = (ParticipantImageView) convertView.findViewById(R.id.participant_image);
				participantHolder.nickname = (ParticipantNicknameView) convertView.findViewById(R.id.nickname);

				convertView.setTag(participantHolder);
			}

			// An index past the array leaves the participant null, and the views are bound to
			// null.
			SessionParticipant participant = null;
			if (participantIndex < mParticipants.length)
			{
				participant = mParticipants[participantIndex];
			}

			participantHolder.participantView.setParticipant(participant);
			participantHolder.participantView.setEnabled(true);
			participantHolder.nickname.setParticipant(participant);
			return convertView;
		}

		private View getInviteTile(View convertView, ViewGroup parent)
		{
			// The Integer tag marks the view as an invite tile so a later getView can reuse it.
			final int INVITE_TAG = 42;
			Integer inviteTag = getTileHolderAndClean(convertView, Integer.class);
			if (inviteTag == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_tile_invite, null);
				convertView.setTag(INVITE_TAG);
			}
			return convertView;
		}

		private View getEmptyTile(View convertView, ViewGroup parent)
		{
			Boolean isEmptyTile = getTileHolderAndClean(convertView, Boolean.class);
			if (isEmptyTile == null)
			{
				// An empty cell is a plain View tagged true, which only takes its weighted share
				// of the row.
				convertView = new View(parent.getContext());
				convertView.setTag(true);
			}
			return convertView;
		}

		/**
		 * Takes a snapshot array while holding the list's own monitor, so callers that also lock
		 * the list cannot change it mid-copy; the refresh then rebuilds the rows from the
		 * snapshot.
		 */
		private synchronized void onParticipantsListChanged(List<SessionParticipant> participants)
		{
			synchronized (participants)
			{
				mParticipants = participants.toArray(new SessionParticipant[0]);
			}
			notifyDataSetChanged();
		}

		@Override
		public void onValueChanged(List<SessionParticipant> newValue)
		{
			onParticipantsListChanged(newValue);
		}

		private void updateParticipants()
		{
			onParticipantsListChanged(SessionManager.sm.getParticipants());
		}

		private View.OnClickListener tileClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Decodes the id set in getView: 0 is the slide tile, length + 1 is the invite
				// tile, ids 1 to length are participants, passed on as id - 1, and higher ids are
				// empty tiles, which do nothing.
				int participantPosition = view.getId();
				// Zero is the slide tile, which opens the presentation only when there is at least
				// one slide.
				if (participantPosition == 0)
				{
					if (!SessionManager.sm.getSlideManager().getSlides().isEmpty())
					{
						Intent intent = new Intent(getActivity(), PresentationActivity.class);
						getActivity().startActivityForResult(intent, 0);
					}
				}
				else if (participantPosition == mParticipants.length + 1)
				{
					Invitation invitation = new Invitation(
							getActivity(),
							SessionManager.sm.getSessionName(),
							SessionManager.sm.getSessionCode()
					);
					invitation.send(getActivity());
				}
				else if (participantPosition <= mParticipants.length)
				{
					Intent intent = new Intent(getActivity(), ParticipantsPagerActivity.class);
					intent.putExtra("participant_position", participantPosition - 1);
					getActivity().startActivityForResult(intent, 0);
				}
			}
		};
	}
}
