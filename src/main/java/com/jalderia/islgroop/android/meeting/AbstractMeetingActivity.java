/*
 * Base activity for meeting screens that connects the meeting UI to the shared SessionManager and
 * to a screen capture service. While resumed, it listens to meeting and session signals and
 * rebuilds the options menu whenever meeting state, audio/video rights or capture state change.
 * The menu toggles camera and microphone, asking for runtime permission first and applying the
 * wanted state in the permission callback. Requests from other participants for audio/video
 * control or screen sharing arrive as signal callbacks and are usually confirmed in a dialog
 * before acting and replying. Screen sharing starts and binds a capture service, asks the system
 * for a capture grant and hands the resulting MediaProjection to the service; _service,
 * _serviceConnection and captureScreenServiceStarting track that lifecycle, and several paths are
 * gated by Flag checks made at the point of use.
 */
package com.jalderia.islgroop.android.meeting;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.LogActivity;
import com.jalderia.islgroop.android.PrefsActivity;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.activity.ISLAbstractActivity;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.mediaproj.MediaProjectionCaptureService;
import com.jalderia.islgroop.android.meeting.data.AVControlRequestParams;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.types.SessionPermissions;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

/**
 * The meeting's stateChanged signal calls back through this listener interface, and onPostResume
 * also calls onValueChanged directly with the current state.
 */
public abstract class AbstractMeetingActivity
		extends ISLAbstractActivity
		implements ValueSignalSingle.SignalListener<Integer> {

	/**
	 * Each Flag is checked with enabled() where it is used, so both the flag-on and flag-off
	 * branches below are live code paths and must keep working.
	 */
	private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration = new Flag("2022-03-02 ISLGROOP-1203 add support for meeting registration");
	private Flag flag_2022_03_02_ISLGROOP_1213_android_implement_support_for_teacher_controls_in_classroom = new Flag("2022-03-02 ISLGROOP-1213 android implement support for teacher controls in classroom");
	private Flag flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions = new Flag("2022-03-03 ISLGROOP-1214 classroom implement support for server side student permissions");
	Flag flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only = new Flag("2022-03-01 ISLGROOP-1216 android groop classroom show podium video only");
	Flag flag_2022_03_28_ISLGROOP_1241_media_control_dialog_displayed_twice_fix_android = new Flag("2022-03-28 ISLGROOP-1241 media control dialog displayed twice fix android");
	private Flag flag_2022_04_11_ISLGROOP_1251_add_option_to_obtain_log_android = new Flag("2022-04-11 ISLGROOP-1251 add option to obtain log android");
	private Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");
	private Flag flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android = new Flag("2022-06-15 ISLGROOP-1272 implement desktop sharing android");
	private Flag flag_2022_07_11_ISLGROOP_1299_screen_sharing_showing_incorrect_state_after_rotation_android = new Flag("2022-07-11 ISLGROOP-1299 screen sharing showing incorrect state after rotation android");
	private Flag flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android = new Flag("2022-07-14 ISLGROOP-1306 replace own streaming tile with text android");
	/**
	 * Static because the static nested AlertDialogFragment reads it without holding an activity
	 * reference.
	 */
	private static Flag flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green = new Flag("2022-06-27 ISLGROOP-1280 fix screen sharing stopping but icon remaining green");

	/**
	 * Request codes tell callbacks apart in onRequestPermissionsResult and onActivityResult, so
	 * they must stay distinct from one another and from the 0 used for the participants list.
	 */
	private static final int MIC_REQ_CODE = 458;
	private static final int CAMERA_REQ_CODE = 3233;
	private static final int OVERLAY_PERMISSION_CODE = 427;
	private static final int MEDIA_PROJ_CODE = 426;
	private static final String TAG_MEDIA_PROJECTION = "Media projection";

	/**
	 * Set in onPostCreate from initMeeting; it may be null, which the lifecycle methods and menu
	 * building check before use.
	 */
	protected Meeting mMeeting;

	/**
	 * onCreateOptionsMenu checks this only while its flag is enabled.
	 */
	protected boolean allowedOptionsMenuUpdate = false;                         // options menu items are only built while this is set

	/**
	 * Handed over across configuration changes through onRetainNonConfigurationInstance and read
	 * back in onPostCreate when the flag is on, so a capture grant that arrives after a rotation
	 * can still be turned into a projection.
	 */
	private MediaProjectionManager projectionManager;
	private MediaProjectionServiceReceiver receiver;

	/**
	 * Non-null while bound to the capture service; its nullness picks the share-screen icon and
	 * decides whether the menu item starts or stops sharing.
	 */
	private MediaProjectionCaptureService _service;
	private LocalServiceConnection _serviceConnection;
	/**
	 * Id of the participant whose request led to the current capture prompt; onActivityResult
	 * answers it once and then clears it.
	 */
	private String streamRequestedBy;
	private MediaProjection projection;
	/**
	 * Set while a start or stop is in progress, so repeated startDesktopStreaming or
	 * stopDesktopStreaming calls are ignored; cleared once the capture starts, fails or is
	 * refused.
	 */
	private boolean captureScreenServiceStarting;
	/**
	 * Microphone state saved when an announcement becomes active and restored when it ends.
	 */
	private boolean wasMicEnabled;
	private boolean micRequestedActive;                                          // applied once the permission is granted
	private boolean cameraRequestedActive;                                       // applied once the permission is granted

	/**
	 * While true and its flag is on, onPostResume does not replay the meeting state to
	 * onValueChanged.
	 */
	protected boolean mRegistrationInProgress = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Helpers.forceOverflowMenu(this);
		// Volume keys then adjust STREAM_MUSIC even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate has completed, so subclass setup done in onCreate is in place before
		// initMeeting is called.
		mMeeting = initMeeting();

		if(flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled())
			BreakoutRoomManager.getInstance().announcementActiveChanged.addListener(announcementActiveChanged);

		if(!flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled())
			return;

		// Registered once the local participant exists; onDestroy removes it again.
		SessionManager.sm.doWhenLocalParticipantIsSet(p -> p.desktopStreamRequested.addListener(desktopStreamRequested));

		// After a rotation this restores the manager returned by onRetainNonConfigurationInstance;
		// on a first start it is null.
		if(flag_2022_07_11_ISLGROOP_1299_screen_sharing_showing_incorrect_state_after_rotation_android.enabled())
			projectionManager = (MediaProjectionManager)getLastNonConfigurationInstance();

		// check if service is already running
		if(_serviceConnection != null)
			return;

		// If the capture service is still running, for example after the activity was recreated
		// during sharing, binding to it again restores _service so the menu shows sharing as
		// active.
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			if (MediaProjectionCaptureService.class.getName().equals(service.service.getClassName())) {
				_serviceConnection = new LocalServiceConnection();
				bindService(new Intent(this, MediaProjectionCaptureService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			if(flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
				invalidateOptionsMenu();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (mMeeting == null) {
			return;
		}

		// Listeners added here are removed in onPause, so they are active only while the activity
		// is resumed.
		mMeeting.stateChanged.addListener(this);
		mMeeting.localParticipantIsAllowedToSendAudioChanged.addListener(localParticipantAudioOrVideoRightsChanged);
		mMeeting.localParticipantIsAllowedToSendVideoChanged.addListener(localParticipantAudioOrVideoRightsChanged);

		if(flag_2022_03_02_ISLGROOP_1213_android_implement_support_for_teacher_controls_in_classroom.enabled())
			SessionManager.sm.doWhenLocalParticipantIsSet(p -> {
				// doWhenLocalParticipantIsSet runs on every resume, so the registration of an earlier
				// resume is removed before the listener is added again; onDestroy removes the last one.
				// Clearing first also removes every other listener on that signal.
				if(flag_2022_03_28_ISLGROOP_1241_media_control_dialog_displayed_twice_fix_android.enabled()) p.audioVideoControlRequested.clearListeners();
				p.audioVideoControlRequested.removeListener(audioVideoControlRequested);
				p.audioVideoControlRequested.addListener(audioVideoControlRequested);
			});

		if(SessionManager.sm != null)
			SessionManager.sm.videoCaptureActiveChanged.addListener(videoCaptureActiveChangedListener);

		// Replays the current state so a UI that missed changes while paused catches up, unless a
		// registration is in progress with the flag on.
		if (!flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled() || !mRegistrationInProgress)
			onValueChanged(mMeeting.getState());            // Notify when UI is restored

		// Capture state or rights may have changed while paused, so the menu is rebuilt.
		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mMeeting == null) {
			return;
		}

		mMeeting.stateChanged.removeListener(this);
		mMeeting.localParticipantIsAllowedToSendAudioChanged.removeListener(localParticipantAudioOrVideoRightsChanged);
		mMeeting.localParticipantIsAllowedToSendVideoChanged.removeListener(localParticipantAudioOrVideoRightsChanged);

		if(SessionManager.sm != null)
			SessionManager.sm.videoCaptureActiveChanged.removeListener(videoCaptureActiveChangedListener);
	}

	@Override
	protected void onDestroy() {
		try {
			// With the flag off, a configuration change only unbinds and leaves the service
			// running for the recreated activity. Otherwise clearDesktopStreamService runs; with
			// its own flag on it unbinds and drops the receiver without stopping the service, so
			// onPostCreate can find the service again.
			if (_service != null && flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled()) {
				if (isChangingConfigurations() && !flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
					unbindService(_serviceConnection);
				else
					clearDesktopStreamService();
			}

			super.onDestroy();

			if(flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled())
				SessionManager.sm.getLocalParticipant().desktopStreamRequested.removeListener(desktopStreamRequested);
			if(flag_2022_03_02_ISLGROOP_1213_android_implement_support_for_teacher_controls_in_classroom.enabled())
				SessionManager.sm.getLocalParticipant().audioVideoControlRequested.removeListener(audioVideoControlRequested);
		} catch (NullPointerException e) {
			// Swallow
		}

		// Outside the try, so this removal still runs after a swallowed exception.
		if(flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled())
			BreakoutRoomManager.getInstance().announcementActiveChanged.removeListener(announcementActiveChanged);
	}

	protected void showExitDialog() {
		// As a fragment, the dialog is restored by the FragmentManager after a rotation under the
		// exit_dialog tag.
		new AlertDialogFragment().show(getFragmentManager(), "exit_dialog");
	}

	protected abstract Meeting initMeeting();

	protected abstract void onExit();

	/**
	 * Public and static so the framework can recreate it; it reaches the activity only through
	 * getActivity().
	 */
	public static class AlertDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(Translations.t(R.string.x__leave_this_meeting));
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// On OK, local audio and the video feed are turned off before leaving;
						// Cancel only dismisses.
						SessionManager.sm.setLocalAudioActive(false);
						SessionManager.sm.setLocalFeedActive(false);
						AbstractMeetingActivity activity = (AbstractMeetingActivity) getActivity();
						// getActivity() returns null once the fragment is detached; then capture
						// is still turned off but onExit is not called.
						if (activity != null) {
							// stop desktop streaming
							if(activity.flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled() && activity._service != null)
								if(flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
									activity.stopDesktopStreaming();
								else
									activity._service.stop();
							activity.onExit();
						}
					}
					dialog.dismiss();
				}
			};
			builder.setPositiveButton(Translations.t(R.string.x__ok), listener);
			builder.setNegativeButton(Translations.t(R.string.x__cancel), listener);
			return builder.create();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TODO: 42 is the magic result code to indicate hangup. Fix this.
		if (resultCode == AbstractSecondaryMeetingActivity.RESULT_CODE_EXIT) {
			onExit();
		}
		else if (requestCode == MEDIA_PROJ_CODE) {
			// reply with decision
			if(streamRequestedBy != null)
				SessionManager.sm.getLocalParticipant().replyToDesktopStreamRequest(streamRequestedBy, true, resultCode == RESULT_OK);
			streamRequestedBy = null;

			// A refused or cancelled grant tears down the bound service and clears the pending
			// flag so sharing can be tried again.
			if (resultCode != Activity.RESULT_OK) {
				if(flag_2022_07_11_ISLGROOP_1299_screen_sharing_showing_incorrect_state_after_rotation_android.enabled())
					if(_service != null)
						_service.stop();
				clearDesktopStreamService();
				captureScreenServiceStarting = false;
				return;
			}

			// With no manager there is nothing to build a projection from.
			if(flag_2022_07_11_ISLGROOP_1299_screen_sharing_showing_incorrect_state_after_rotation_android.enabled())
				if(projectionManager == null)
					return;

			if(flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android.enabled()) {
				try {
					// from Android 14 the service is turned into a foreground service
					// before the media projection is obtained
					if (Build.VERSION.SDK_INT >= 34)
						if (_service != null)
							_service.convertToForegroundService();
					// getMediaProjection can throw; the catch handles that like a refusal by
					// stopping and tearing down.
					projection = projectionManager.getMediaProjection(resultCode, data);
				} catch (Exception e) {
					IslLog.e(TAG_MEDIA_PROJECTION, "Failed to get result from media projection manager", e);
					if(_service != null)
						_service.stop();
					clearDesktopStreamService();
					captureScreenServiceStarting = false;
					return;
				}
			} else {
				projection = projectionManager.getMediaProjection(resultCode, data);
			}

			// the start of the capture is delayed a bit
			new Handler().postDelayed(() -> {
				if(_service != null)
					_service.start(projection);
				captureScreenServiceStarting = false;
			}, 500);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// With the flag on, the menu is left as it is until allowedOptionsMenuUpdate is set;
		// returning true keeps it shown.
		if(flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled())
			if(!allowedOptionsMenuUpdate)
				return true;

		// When not connected the menu is emptied, so no meeting controls appear while connecting
		// or after disconnect.
		if (mMeeting == null || mMeeting.getState() != Meeting.STATE_CONNECTED) {
			menu.clear();
			return true;
		}

		// Inflated fresh on each rebuild; every invalidateOptionsMenu call in this class leads
		// back here.
		getMenuInflater().inflate(R.menu.meeting_activity, menu);

		// share screen button is only available in a classroom
		if(flag_2022_06_15_ISLGROOP_1272_implement_desktop_sharing_android.enabled()) {
			if (SessionManager.sm.isClassroom()) {
				menu.findItem(R.id.menu_share_screen).setIcon(_service == null ? R.drawable.screensharing : R.drawable.screensharing_active);
			} else {
				menu.removeItem(R.id.menu_share_screen);
			}
		} else if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
			if (!SessionManager.sm.isClassroom())
				menu.removeItem(R.id.menu_share_screen);
		} else
			menu.removeItem(R.id.menu_share_screen);

		if(!flag_2022_04_11_ISLGROOP_1251_add_option_to_obtain_log_android.enabled())
			menu.removeItem(R.id.menu_log);

		// hide camera buttons if there is no camera
		if (SessionManager.sm.getVideoCaptureDevicesCount() == 0) {
			menu.removeItem(R.id.menu_item_toggle_camera);
			menu.removeItem(R.id.menu_item_switch_camera);
		} else {
			MenuItem item = menu.findItem(R.id.menu_item_toggle_camera);

			boolean userAllowedToSendVideoInCurrentMeeting = mMeeting.isLocalUserAllowedToSendVideo();

			if (userAllowedToSendVideoInCurrentMeeting) {
				int drawable;
				boolean enabled = SessionManager.sm.isVideoCaptureEnabled();
				drawable = enabled ? R.drawable.icon_cam_active : R.drawable.icon_cam;
				item.setIcon(drawable);
				// Disabled while the requested state (enabled) and the actual capture state
				// (active) differ, meaning a switch is in progress. For example, enabled=true and
				// active=false greys the item out until videoCaptureActiveChanged rebuilds the
				// menu with both true.
				item.setEnabled(enabled == SessionManager.sm.isVideoCaptureActive());
				// Switching needs at least two devices and capture turned on; with one device, or
				// with capture off, the item is removed.
				if (SessionManager.sm.getVideoCaptureDevicesCount() < 2 || !enabled) {
					menu.removeItem(R.id.menu_item_switch_camera);
				}
			}
			else {
				// Setting the icon here is not necessary but looks better
				menu.removeItem(R.id.menu_item_switch_camera);
				item.setIcon(R.drawable.icon_cam);
				item.setEnabled(false);
			}
		}

		MenuItem item = menu.findItem(R.id.menu_item_toggle_mic);

		boolean userAllowedToSendAudioInCurrentMeeting = mMeeting.isLocalUserAllowedToSendAudio();

		int drawable;

		// A user without audio rights sees the mute icon and a disabled item, whatever the capture
		// state.
		if (!userAllowedToSendAudioInCurrentMeeting)
			drawable = R.drawable.icon_mic_mute;
		else
			drawable = SessionManager.sm.isLocalAudioCaptureEnabled() ? R.drawable.icon_mic_active : R.drawable.icon_mic;

		item.setIcon(drawable);
		item.setEnabled(userAllowedToSendAudioInCurrentMeeting);

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the request was interrupted, so nothing is applied.
		if (grantResults.length == 0) {
			return;
		}

		if (requestCode == CAMERA_REQ_CODE) {
			// On grant, applies the state saved before the prompt; a denial leaves capture
			// unchanged.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//permissions granted
				SessionManager.sm.triggerVideoCaptureEnabled(cameraRequestedActive);
				invalidateOptionsMenu();
			}
		}

		if (requestCode == MIC_REQ_CODE) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//permissions granted
				SessionManager.sm.triggerLocalAudioCaptureEnabled(micRequestedActive);
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SessionManager sm = SessionManager.sm;

		switch (item.getItemId()) {
			// Uses break rather than return, so the home item also reaches
			// super.onOptionsItemSelected below.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_item_participants:
				// Started for a result so that an exit result code from it reaches
				// onActivityResult and leaves the meeting.
				startActivityForResult(new Intent(this, ParticipantsListActivity.class), 0);
				return true;
			case R.id.menu_item_settings:
				Intent intent = new Intent(this, PrefsActivity.class);
				intent.putExtra("hide_server_prefs", true);
				startActivity(intent);
				return true;
			case R.id.menu_item_switch_camera:
				sm.switchVideoCaptureDevice();
				return true;
			case R.id.menu_item_toggle_camera:
				// With the flag on, a guest in a classroom without CameraControl gets a toast
				// instead of a toggle; hosts and non-classroom meetings toggle directly.
				if(flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions.enabled()){
					if(sm.isClassroom()){
						if(sm.localUserIsGuest()){
							if(!sm.hasPermission(SessionPermissions.Permission.CameraControl)) {
								Toast.makeText(this, Translations.t("Meeting permissions", "You are not allowed to toggle your camera"), Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				// Toggles from the requested state, not the actual capture state.
				setCamera(!sm.isVideoCaptureEnabled());
				return true;
			case R.id.menu_item_toggle_mic:
				if(flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions.enabled()){
					if(sm.isClassroom()){
						if(sm.localUserIsGuest()){
							if(!sm.hasPermission(SessionPermissions.Permission.MicrophoneControl)){
								Toast.makeText(this, Translations.t("Meeting permissions", "You are not allowed to toggle your microphone"), Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				setMicrophone(!sm.isLocalAudioCaptureEnabled());
				return true;
			case R.id.menu_item_exit:
				// The exit dialog is offered only while connected or connecting; in other states
				// the item does nothing.
				if (mMeeting.getState() == Meeting.STATE_CONNECTED || mMeeting.getState() == Meeting.STATE_CONNECTING) {
					showExitDialog();
				}
				return true;
			case R.id.menu_log:
				startActivity(new Intent(this, LogActivity.class));
				return true;
			case R.id.menu_share_screen:
				// With no bound service this starts sharing; otherwise stopping needs
				// DesktopSharingStop. With the flag off, stopping is offered only once the service
				// reports it has started.
				if(_service == null){
					startDesktopStreaming();
				} else if(flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
					if (SessionManager.sm.hasPermission(SessionPermissions.Permission.DesktopSharingStop))
						stopDesktopStreaming();
					else
						Toast.makeText(this, Translations.t("Meeting permissions", "You are not allowed to stop screen sharing"), Toast.LENGTH_SHORT).show();
				} else if(_service.isStarted())
					if(SessionManager.sm.hasPermission(SessionPermissions.Permission.DesktopSharingStop))
						stopDesktopStreaming();
					else
						Toast.makeText(this, Translations.t("Meeting permissions", "You are not allowed to stop screen sharing"), Toast.LENGTH_SHORT).show();
				return true;
		}
		super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Audio and video rights affect icons and enabled states, so any change rebuilds the menu.
	 */
	private ValueSignal.SignalListener localParticipantAudioOrVideoRightsChanged = new ValueSignal.SignalListener() {

		@Override
		public void onValueChanged() {
			invalidateOptionsMenu();
		}
	};

	/**
	 * Keeps the camera item's enabled check in onCreateOptionsMenu current once capture catches up
	 * with the request.
	 */
	private ValueSignalSingle.SignalListener<Boolean> videoCaptureActiveChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {

		@Override
		public void onValueChanged(Boolean isVideoCaptureActive) {
			invalidateOptionsMenu();
		}
	};

	/**
	 * Synchronized on the activity, like the service connection callbacks, so _service and the
	 * pending flag are read and changed together.
	 */
	protected synchronized void startDesktopStreaming(){
		if(_service != null || captureScreenServiceStarting) {
			return;
		}

		captureScreenServiceStarting = true;

		// On API 34 and up, the service is started normally and turned into a foreground service
		// in onActivityResult before the projection is obtained.
		Intent service = new Intent(this, MediaProjectionCaptureService.class);
		// started as a foreground service from API 26 up to API 33
		if(Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 34)
			startForegroundService(service);
		else
			startService(service);

		// Binding is asynchronous; _service is set later in onServiceConnected.
		_serviceConnection = new LocalServiceConnection();

		if(bindService(service, _serviceConnection, Context.BIND_AUTO_CREATE))
			IslLog.i(TAG_MEDIA_PROJECTION, "service is now bound");
		else
			IslLog.e(TAG_MEDIA_PROJECTION, "binding to service failed!");

		// Kept in a field so onActivityResult can turn the grant into a projection and so it
		// survives a rotation.
		projectionManager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);
		// from Android 14 the capture intent is created with a config for the default display
		// TODO: add ability to start media projection on an external display
		try{
			if (Build.VERSION.SDK_INT >= 34)
				startActivityForResult(projectionManager.createScreenCaptureIntent(
						MediaProjectionConfig.createConfigForDefaultDisplay()), MEDIA_PROJ_CODE);
			else
				startActivityForResult(projectionManager.createScreenCaptureIntent(), MEDIA_PROJ_CODE);
		} catch (Exception e){
			// If the capture intent cannot be launched, the binding and pending flag are reset so
			// another attempt can start.
			IslLog.e(TAG_MEDIA_PROJECTION, "could not start media projection screen capture intent!", e);
			unbindService(_serviceConnection);
			_serviceConnection = null;
			captureScreenServiceStarting = false;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Read back with getLastNonConfigurationInstance in onPostCreate.
		return projectionManager;
	}

	protected synchronized void stopDesktopStreaming() {
		// Ignored when nothing is bound or a start is in progress; the pending flag is held while
		// stopping so a start request at the same moment is rejected.
		if (_service == null || captureScreenServiceStarting)
			return;

		captureScreenServiceStarting = true;
		// With the flag on, the service is stopped here because clearDesktopStreamService then no
		// longer stops it; with the flag off, clearDesktopStreamService stops it itself.
		if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
			_service.stop();

		clearDesktopStreamService();

		captureScreenServiceStarting = false;
	}

	/**
	 * Unbinds with _serviceConnection unconditionally, so callers must have a connection. Resets
	 * all capture state and rebuilds the menu, which returns the share icon to inactive.
	 */
	private void clearDesktopStreamService() {
		unbindService(_serviceConnection);
		if(flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
			if(receiver != null || !flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android.enabled())
				unregisterReceiver(receiver);
			receiver = null;
		} else
			_service.stop();
		_service = null;
		_serviceConnection = null;
		streamRequestedBy = null;

		invalidateOptionsMenu();
	}

	/**
	 * Registered in onServiceConnected when the flag is on; a SERVICE_STOPPING broadcast clears
	 * the binding so the menu no longer shows sharing as active.
	 */
	class MediaProjectionServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("SERVICE_STOPPING"))
				clearDesktopStreamService();
		}
	}

	private class LocalServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			IslLog.i(TAG_MEDIA_PROJECTION, "service connected");
			synchronized (AbstractMeetingActivity.this){
				// The cast to the local binder works only because the service runs in this app's
				// process.
				MediaProjectionCaptureService.LocalBinder binder = (MediaProjectionCaptureService.LocalBinder) iservice;
				_service = binder.getService();
				invalidateOptionsMenu();

				if(flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
					// A new receiver is registered for each connection and unregistered in
					// clearDesktopStreamService.
					receiver = new MediaProjectionServiceReceiver();
					// from API 33 the receiver is registered as not exported, so only this app reaches it
					if (Build.VERSION.SDK_INT >= 33)
						registerReceiver(receiver, new IntentFilter("SERVICE_STOPPING"), Context.RECEIVER_NOT_EXPORTED);
					else
						registerReceiver(receiver, new IntentFilter("SERVICE_STOPPING"));
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			IslLog.i(TAG_MEDIA_PROJECTION, "service disconnected!");
			synchronized (AbstractMeetingActivity.this){
				if(flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
					clearDesktopStreamService();
				else
					_service = null;
			}
		}
	}

	/**
	 * Requests without valid parameters are ignored. av_control asks the user first, while
	 * stream_audio and stream_video act at once: params "1" turns the device on and any other
	 * value turns it off.
	 */
	private ValueSignalSingle.SignalListener<AVControlRequestParams> audioVideoControlRequested = params -> {
		if(!params.isValid())
			return;

		switch(params.getRequest()){
			case "av_control":
				showAlertForAvControl(params);
				break;
			case "stream_audio":
				controlAudio(params.getParams().equals("1"), params.getRequestorNickname());
				break;
			case "stream_video":
				controlVideo(params.getParams().equals("1"), params.getRequestorNickname());
			default: break;
		}
	};

	/**
	 * The dialog cannot be cancelled, so the user must choose, and either button replies to the
	 * requester. On Allow, video_on, video_off, audio_on or audio_off is applied; any other params
	 * value applies nothing but still replies as allowed.
	 */
	private void showAlertForAvControl(AVControlRequestParams params){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// %1 in the translated template is replaced with the requester's nickname.
		String message = Translations.t("Audio Video Remote Control", "Would you like to allow <_arg _T=\"user\">%1</_arg> to enable your microphone and camera?")
				.replace("%1", params.getRequestorNickname());

		builder.setTitle(Translations.t(R.string.av_control__enable_mic_and_camera)).setMessage(message);
		DialogInterface.OnClickListener listener = (dialog, which) -> {
			if(which == DialogInterface.BUTTON_POSITIVE){
				switch(params.getParams()) {
					case "video_on": controlVideo(true, params.getRequestorNickname()); break;
					case "video_off": controlVideo(false, params.getRequestorNickname()); break;
					case "audio_on": controlAudio(true, params.getRequestorNickname()); break;
					case "audio_off": controlAudio(false, params.getRequestorNickname()); break;
				}
			}

			SessionManager.sm.getLocalParticipant().replyToAudioVideoControlRequest(params.getRequestor(), params.getRequest(),
					which == DialogInterface.BUTTON_POSITIVE);
			dialog.dismiss();
		};

		builder.setPositiveButton(Translations.t(R.string.av_control__allow), listener);
		builder.setNegativeButton(Translations.t(R.string.av_control__deny), listener);
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Shows who changed the microphone, then goes through setMicrophone, which may first ask for
	 * permission.
	 */
	private void controlAudio(boolean enabled, String requestorName){
		Toast.makeText(this, enabled ?
				Translations.t("Audio Video Remote Control", "<_arg _T=\"user\">%1</_arg> has activated your microphone").replace("%1", requestorName) :
				Translations.t("Audio Video Remote Control", "<_arg _T=\"user\">%1</_arg> has deactivated your microphone").replace("%1", requestorName),
				Toast.LENGTH_SHORT).show();
		setMicrophone(enabled);
	}

	/**
	 * Same as controlAudio for the camera, going through setCamera and its permission check.
	 */
	private void controlVideo(boolean enabled, String requestorName){
		Toast.makeText(this, enabled ?
						Translations.t("Audio Video Remote Control", "<_arg _T=\"user\">%1</_arg> has activated your camera").replace("%1", requestorName):
						Translations.t("Audio Video Remote Control", "<_arg _T=\"user\">%1</_arg> has deactivated your camera").replace("%1", requestorName),
				Toast.LENGTH_SHORT).show();
		setCamera(enabled);
	}

	/**
	 * With SkipDesktopSharingPermission, the request is acted on without a dialog;
	 * streamRequestedBy stays null, so onActivityResult sends no reply for it.
	 */
	private final ValueSignalDual.SignalListener<String, Boolean> desktopStreamRequested = (requestor, enable) -> {
		if(SessionManager.sm.hasPermission(SessionPermissions.Permission.SkipDesktopSharingPermission)){
			if(enable)
				startDesktopStreaming();
			else
				stopDesktopStreaming();
		} else
			showAlertForDesktopStreamRequest(requestor, enable);
	};

	/**
	 * Allow with enable stores the requester so the reply waits for the system grant in
	 * onActivityResult. Allow with disable stops sharing and replies at once with (false, true).
	 * Deny replies with (enable, false).
	 */
	private void showAlertForDesktopStreamRequest(String requestor, boolean enable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = Translations.t("Screen streaming", "Would you like to allow <_arg _T=\"user\">%1</_arg> to share your screen?")
				.replace("%1",  SessionManager.sm.getParticipant(requestor).getNickname());

		builder.setTitle(Translations.t("Screen streaming", "Request to share your screen")).setMessage(message);
		DialogInterface.OnClickListener listener = (dialog, which) -> {

			if(which == DialogInterface.BUTTON_POSITIVE){
				if(enable){
					streamRequestedBy = requestor;
					startDesktopStreaming();
				}
				else {
					stopDesktopStreaming();
					SessionManager.sm.getLocalParticipant().replyToDesktopStreamRequest(requestor, false, true);
				}
			} else
				SessionManager.sm.getLocalParticipant().replyToDesktopStreamRequest(requestor, enable, false);

			dialog.dismiss();
		};

		builder.setPositiveButton(Translations.t(R.string.av_control__allow), listener);
		builder.setNegativeButton(Translations.t(R.string.av_control__deny), listener);
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * When an announcement starts, the current microphone state is saved and the microphone muted;
	 * when it ends, the saved state is restored.
	 */
	private ValueSignalSingle.SignalListener<Boolean> announcementActiveChanged = active -> {
		if(active) {
			wasMicEnabled = SessionManager.sm.isLocalAudioCaptureEnabled();
			setMicrophone(false);
		} else
			setMicrophone(wasMicEnabled);
	};

	private void setMicrophone(boolean active){
		// With the flag on, turning the microphone off skips the permission check, so muting works
		// without RECORD_AUDIO. Otherwise a denied permission saves the wanted state and prompts,
		// and onRequestPermissionsResult applies it; for example, active=true with permission
		// denied enables capture only after the user grants it.
		if(!flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled() || active) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
				//microphone permissions are denied
				micRequestedActive = active;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQ_CODE);
				return;
			}
		}

		// Applies the state directly and rebuilds the menu so the microphone icon updates.
		SessionManager.sm.triggerLocalAudioCaptureEnabled(active);
		invalidateOptionsMenu();
	}

	private void setCamera(boolean active) {
		// Both directions check the permission here; a denied check stores the wanted state for
		// onRequestPermissionsResult and prompts instead of changing capture.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			//camera permissions are denied
			cameraRequestedActive = active;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQ_CODE);
		}
		else {
			SessionManager.sm.triggerVideoCaptureEnabled(active);
			invalidateOptionsMenu();
		}
	}
}
