/*
 * Shows the meeting's visible slides as a grid of tiles and opens a full-screen pager activity
 * when a tile is tapped. The inner SlidesAdapter copies the slide list from the session's
 * SlideManager on each slidesChanged signal, and in a breakout room also on each change of room
 * participants. Outside breakout rooms each copy is followed by updateLayout, which shows exactly
 * one of the grid, the empty-library view or the no-permission view. Local-participant listeners
 * are attached in onResume and removed in onPause, while slide and room listeners are removed in
 * onDestroy. A broadcast receiver for screen-sharing start and stop toggles one shared text view
 * that covers the local participant's own tile.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.slides.SlideView;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.ParticipantNicknameView;

import java.util.ArrayList;
import java.util.List;

public class SlidesFragment extends Fragment {
	
	private static final String LOG_TAG = "ISLGroop/SlidesFragment";

	private View libraryEmptyView;
	private View noPermissionView;
	private GridView slidesGrid;
	private Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");
	private BreakoutRoomManager brm;
	/**
	 * Set only in onActivityCreated and only when the breakout-room UI flag is on; otherwise it
	 * stays false, so the permission listeners and layout switching run in every case except a
	 * breakout room.
	 */
	private boolean isBreakoutRoom;
	private Flag flag_2022_05_30_ISLGROOP_1269_screen_interface_has_fewer_tiles_per_row_than_videos_android = new Flag("2022-05-30 ISLGROOP-1269 screen interface has fewer tiles per row than videos android");

	private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
	private Flag flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android = new Flag("2022-07-14 ISLGROOP-1306 replace own streaming tile with text android");
	/**
	 * One text view shared by all tiles: created lazily by the adapter for the first local tile,
	 * moved from frame to frame, and shown or hidden by the receiver.
	 */
	private TextView localTileTextView;
	private MediaProjectionServiceReceiver receiver;
	private Flag flag_2022_08_02_ISLGROOP_1327_disable_fullscreen_mode_for_own_stream_android = new Flag("2022-08-02 ISLGROOP-1327 disable fullscreen mode for own stream android");
	
	private Flag flag_2022_08_04_ISLGROOP_1329_fix_crash_when_3_students_are_in_same_room_android = new Flag("2022-08-04 ISLGROOP-1329 fix crash when 3 students are in same room android");
	private Flag flag_2022_08_04_ISLGROOP_1330_swiping_slides_impossible_in_web_meeting_android = new Flag("2022-08-04 ISLGROOP-1330 swiping slides impossible in web meeting android");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.library_tiles, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		libraryEmptyView = getView().findViewById(R.id.empty);
		noPermissionView = getView().findViewById(R.id.no_permission);
		slidesGrid = (GridView) getView().findViewById(R.id.grid);
		// The breakout-room fields must be set before the adapter is created below, because its
		// constructor reads isBreakoutRoom and brm.
		if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
			brm = BreakoutRoomManager.getInstance();
			isBreakoutRoom = brm.isParticipantInBreakoutRoom();
			slidesGrid.setVisibility(View.VISIBLE);
			if (isBreakoutRoom) {
				if (flag_2022_05_30_ISLGROOP_1269_screen_interface_has_fewer_tiles_per_row_than_videos_android.enabled()) {
					slidesGrid.setNumColumns(3);
				}
			}
		}
		// The adapter constructor registers its listeners and loads the current slides at once, so
		// the grid is filled before the first signal arrives.
		slidesGrid.setAdapter(new SlidesAdapter());
		
		slidesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(LOG_TAG, "slide clicked");
				Intent slidesIntent = new Intent(getActivity(), SlidesPagerActivity.class);
				// With this flag on, the pager is given a slide id instead of a grid position. A
				// tap past the end of the adapter's list, or on a blank slide, opens nothing.
				if (flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()){
					List<Slide> shownSlides =  ((SlidesAdapter)slidesGrid.getAdapter()).slides;
					if (position < shownSlides.size() && !shownSlides.get(position).isBlank()) {
						// With this flag on, tapping the tile of a slide whose creator is the
						// local participant opens nothing.
						if (flag_2022_08_02_ISLGROOP_1327_disable_fullscreen_mode_for_own_stream_android.enabled() 
							&& shownSlides.get(position).getCreator() != null && shownSlides.get(position).getCreator().isLocal())
							return;
						// The single-slide extra is set in a breakout room, or whenever the
						// swiping flag is off; otherwise only the slide id is passed.
						if (isBreakoutRoom || !flag_2022_08_04_ISLGROOP_1330_swiping_slides_impossible_in_web_meeting_android.enabled()) {
							slidesIntent.putExtra(SlidesPagerAdapter.INTENT_PARAMETER_SHOW_SINGLE_SLIDE, true);
						}
						slidesIntent.putExtra(SlidesPagerAdapter.INTENT_PARAMETER_SLIDE_ID, shownSlides.get(position).getId());
					} else {
						return;
					}
				}
				else
					slidesIntent.putExtra(SlidesPagerActivity.INTENT_PARAMETER_SLIDE_POSITION, position);
				
				// Started from the activity with request code 0, so any result goes to the
				// activity's onActivityResult and not to this fragment's.
				getActivity().startActivityForResult(slidesIntent, 0);
			}
		});
		if (flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android.enabled()){
			receiver = new MediaProjectionServiceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("SERVICE_STARTING");
			intentFilter.addAction("SERVICE_STOPPING");
			// From Android 13 the receiver is registered as not exported, so only broadcasts sent
			// from within the app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				getActivity().registerReceiver(receiver, intentFilter);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// In a breakout room no permission listeners are attached, and the grid keeps the
		// visibility set in onActivityCreated.
		if (!isBreakoutRoom) {
			SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
			if (localParticipant != null) {
				localParticipant.isAllowedToBrowseSlidesChanged.addListener(isAllowedToBrowseSlidesChangedListener);
			} else {
				// If the local participant has not joined yet, the join listener attaches the
				// permission listener later.
				SessionManager.sm.participantJoint.addListener(localParticipantJoinedListener);
			}
			updateLayout();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (!isBreakoutRoom) {
			// Both listeners are removed whichever branch onResume took; this does nothing for a
			// listener that was never added.
			SessionManager.sm.participantJoint.removeListener(localParticipantJoinedListener);
			if (SessionManager.sm.getLocalParticipant() != null)
				SessionManager.sm.getLocalParticipant().isAllowedToBrowseSlidesChanged.removeListener(isAllowedToBrowseSlidesChangedListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SlideManager slideManager = SessionManager.sm.getSlideManager();
		if (slideManager != null && slidesGrid != null) {
			// The adapter is reached only through the grid, so it is removed from the SlideManager
			// here while slidesGrid still exists.
			slideManager.slidesChanged.removeListener((SlidesAdapter) slidesGrid.getAdapter());
			// clearListeners drops every creatorChanged listener on every slide, including the
			// tile holders that getView added.
			for (Slide slide : slideManager.getSlides()) {
				slide.creatorChanged.clearListeners();
			}
			if (brm != null) {
				brm.participantsInRoomChanged.removeListener(((SlidesAdapter)slidesGrid.getAdapter()).participantsInRoomChanged);
			}
		}
		// The receiver is unregistered only if onActivityCreated registered it under the same
		// flag.
		if (receiver != null && flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android.enabled())
			getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Picks one of three states. With no local participant or no browse permission, only the
	 * no-permission view shows. With permission but a null manager or no visible slides, only the
	 * empty view shows. Otherwise only the grid shows.
	 */
	private void updateLayout() {
		SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
		if (localParticipant != null && localParticipant.isAllowedToBrowseSlides()) {
			SlideManager slideManager = SessionManager.sm.getSlideManager();
			if (slideManager == null || slideManager.getVisibleSlides().isEmpty()) {
				slidesGrid.setVisibility(View.GONE);
				libraryEmptyView.setVisibility(View.VISIBLE);
			} else {
				slidesGrid.setVisibility(View.VISIBLE);
				libraryEmptyView.setVisibility(View.GONE);
			}
			noPermissionView.setVisibility(View.GONE);
		} else {
			slidesGrid.setVisibility(View.GONE);
			libraryEmptyView.setVisibility(View.GONE);
			noPermissionView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fires for every joining participant; only the local one gets the permission listener and a
	 * layout update.
	 */
	private ValueSignalSingle.SignalListener<SessionParticipant> localParticipantJoinedListener = new ValueSignalSingle.SignalListener<SessionParticipant>() {
		@Override
		public void onValueChanged(SessionParticipant participant) {
			if (participant.isLocal()) {
				participant.isAllowedToBrowseSlidesChanged.addListener(isAllowedToBrowseSlidesChangedListener);
				updateLayout();
			}
		}
	};
	
	private ValueSignalSingle.SignalListener<Boolean> isAllowedToBrowseSlidesChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {
		@Override
		public void onValueChanged(Boolean active) {
			updateLayout();
		}
	};
	
	/**
	 * Grid adapter that is also the SlideManager's slidesChanged listener. It keeps its own copy
	 * of the visible slides, so the grid changes only when a signal arrives.
	 */
	private class SlidesAdapter extends BaseAdapter implements ValueSignalSingle.SignalListener<ArrayList<Slide>> {
		
		/**
		 * Registered only in a breakout room. It reloads getVisibleSlides through the same path as
		 * a slidesChanged signal whenever the room's participants change.
		 */
		private ValueSignalSingle.SignalListener<List<SessionParticipant>> participantsInRoomChanged = (
				(List<SessionParticipant> participants) -> {
					onValueChanged(SessionManager.sm.getSlideManager().getVisibleSlides());
				}
			);

		public SlidesAdapter() {
			final SlideManager slideManager = SessionManager.sm.getSlideManager();
			// With no SlideManager nothing is registered and slides stays null, so getCount
			// returns 0 and the grid is empty.
			if (slideManager != null) {
				slideManager.slidesChanged.addListener(this);
				if (isBreakoutRoom) {
					brm.participantsInRoomChanged.addListener(participantsInRoomChanged);
				}

				onValueChanged(slideManager.getVisibleSlides());
			}
		}
		
		ArrayList<Slide> slides;

		@Override
		public int getCount() {
			return slides != null ? slides.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return slides.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(position == 0)
				convertView = null; // the first tile is never recycled
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
				// A recycled tile drops its listener on the slide it showed before, so that
				// slide's creator changes no longer rewrite this tile's nickname, and the shared
				// local-stream text, which is added back below only for the local tile.
				Slide prevSlide = holder.slide;
				if (prevSlide != null)
					prevSlide.creatorChanged.removeListener(holder);
				((ViewGroup) convertView.findViewById(R.id.tile_frame_layout)).removeView(localTileTextView);
			} else {
				// A new tile is inflated without a parent, and its holder is kept in the view tag
				// for reuse.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_tile_slide, null);
				holder = new Holder();
				holder.slideView = (SlideView) convertView.findViewById(R.id.slide);
				holder.nickname = (ParticipantNicknameView) convertView.findViewById(R.id.nickname);
				convertView.setTag(holder);
			}
			
			Slide slide = slides.get(position);
			// Recorded so that the next reuse of this tile can remove the holder from this slide's
			// creatorChanged listeners.
			holder.slide = slide;
			Slide showingSlide = slide;
			boolean showTextForTile = false;
			// A local participant's tile shows the shared text instead of slide content;
			// showTextForTile makes the SlideView get null below.
			if (flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android.enabled() && 
				slide.getCreator() != null && slide.getCreator().isLocal()) {
				showTextForTile = true;
				if (localTileTextView == null) {
					localTileTextView = new TextView(getActivity());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT
					);
					localTileTextView.setLayoutParams(params);
					localTileTextView.setText(Translations.t("Breakout rooms","You are sharing your screen"));
					localTileTextView.setBackgroundResource(R.color.window_background);
					localTileTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
					localTileTextView.setGravity(Gravity.CENTER_VERTICAL);
					int padding = 8;
					int paddingVerticalDp = 19;
					// The 19 is converted as sp: at a scaled density of 2 it gives 38 px of extra
					// bottom padding, while the other sides use a raw 8 px.
					int paddingVerticalPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, paddingVerticalDp, getActivity().getResources().getDisplayMetrics());
					localTileTextView.setPadding(padding, padding, padding, padding + paddingVerticalPx);
					// Text autosizes in 2 sp steps, between 12 and 20 sp in landscape and between
					// 12 and 16 sp in portrait.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
								localTileTextView, 12, 20, 2, TypedValue.COMPLEX_UNIT_SP);
					} else {
						TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
								localTileTextView, 12, 16, 2, TypedValue.COMPLEX_UNIT_SP);
					}
					// Starts hidden; it becomes visible below for a desktop slide or when the
					// SERVICE_STARTING broadcast arrives.
					localTileTextView.setVisibility(View.GONE);
				}
				else {
					// A view can have only one parent, and addView throws if it already has one.
					// With this flag on, the shared text is first detached from the tile it was
					// last added to.
					if (flag_2022_08_04_ISLGROOP_1329_fix_crash_when_3_students_are_in_same_room_android.enabled() && 
						localTileTextView.getParent() != null && 
						localTileTextView.getParent() instanceof ViewGroup) {
						ViewGroup oldTileParent = (ViewGroup)localTileTextView.getParent();
						oldTileParent.removeView(localTileTextView);
					}
				}
				FrameLayout tileLayout = (FrameLayout)convertView.findViewById(R.id.tile_frame_layout);
				// Skips adding when this frame already holds the shared text, as when the same
				// tile is rebuilt.
				if (tileLayout.indexOfChild(localTileTextView) == -1)
					tileLayout.addView(localTileTextView);
				if (slide.isDesktop())
					localTileTextView.setVisibility(View.VISIBLE);
			}
			
			// Under this flag, blank slides get no creator listener and, like local tiles, pass
			// null to the SlideView.
			if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
				holder.slideView.setSlide(slide.isBlank() || showTextForTile
										   ? null
										   : showingSlide);
				if(!slide.isBlank())
					slide.creatorChanged.addListener(holder);
			}
			else{
				holder.slideView.setSlide(showingSlide);
				slide.creatorChanged.addListener(holder);
			}
			// Sets the nickname now; the holder's creatorChanged callback keeps it current
			// afterwards.
			holder.nickname.setParticipant(slide.getCreator());
			
			return convertView;
		}

		@Override
		public void onValueChanged(ArrayList<Slide> newSlides) {
			// A shallow copy, so later changes to the manager's list don't alter the grid until
			// the next signal.
			slides = (ArrayList<Slide>) newSlides.clone();
			
			notifyDataSetChanged();
			
			if (!isBreakoutRoom) {
				updateLayout();
			}
		}
		
		/**
		 * Per-tile view references, also used as the tile's creatorChanged listener to refresh the
		 * nickname.
		 */
		class Holder implements ValueSignalDual.SignalListener<Slide, SessionParticipant> {
			SlideView slideView;
			ParticipantNicknameView nickname;
			/** The slide this tile shows; the SlideView holds none for blank and local tiles. */
			Slide slide;

			@Override
			public void onValueChanged(Slide slide, SessionParticipant creator) {
				nickname.setParticipant(creator);
			}
		}
	}
	
	/**
	 * Reacts to the app's plain-string actions SERVICE_STARTING and SERVICE_STOPPING. It does
	 * nothing until the first local tile has created the shared text view.
	 */
	class MediaProjectionServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("SERVICE_STARTING")) {
				if (localTileTextView != null) {
					localTileTextView.setVisibility(View.VISIBLE);
				}
			}
			if (intent.getAction().equals("SERVICE_STOPPING")) {
				if (localTileTextView != null) {
					localTileTextView.setVisibility(View.GONE);
				}
			}
		}
		
	}
}
