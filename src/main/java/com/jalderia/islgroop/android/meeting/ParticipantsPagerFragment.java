/*
 * Pages through participants one per screen, each showing a large participant image, and sets the
 * activity title to the selected participant's nickname. The pager adapter keeps an array copy of
 * the participants. It takes them from the session manager or, with the feature flag on and the
 * local user in a breakout room, from that room's member list, and refreshes on change signals and
 * on resume. The adapter is attached in a posted runnable after the activity exists, and then the
 * start page is selected. The current page is saved so recreation returns to it. Each page
 * fragment resolves its participant by userstring and enables or disables its image with its own
 * resume and pause.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.FixedFragmentStatePagerAdapter;
import com.jalderia.islgroop.android.widget.ParticipantImageView;

import java.util.List;

public class ParticipantsPagerFragment extends ISLTrackedFragment {

	/**
	 * Feature flag that gates breakout-room handling: listener setup here, the adapter's
	 * participant source and listener removal in onDestroy.
	 */
	private static Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android =
			new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");

	ViewPager viewPager;
	
	public static ParticipantsPagerFragment newInstance(int position) {
		ParticipantsPagerFragment f = new ParticipantsPagerFragment();
		
		Bundle args = new Bundle();
		// onSaveInstanceState writes the current page under this same key, so after recreation the
		// saved page replaces this argument.
		args.putInt("initial_position", position);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pager is built in code, and the fixed id lets its saved view state be matched to it
		// when the screen is recreated.
		viewPager = new ViewPager(container.getContext());
		viewPager.setId(R.id.pager);

		if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
			// Room listeners are added only if the local user is in a breakout room when the view
			// is created.
			if (BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom()) {
				addBreakoutRoomListeners();
			}
		}

		
		return viewPager;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final int position;
		// Saved state is read first, so a recreated screen reopens on the page last viewed rather
		// than the one first requested.
		if (savedInstanceState != null){
			position = savedInstanceState.getInt("initial_position");	
		} else {
			position = getArguments().getInt("initial_position");
		}
		
		// Set up the adapter once the pager has been attached.
		viewPager.post(new Runnable() {

			public void run() {
				// The posted runnable can run after the fragment has detached. getActivity is then
				// null and setup is skipped.
				if (getActivity() == null){
					return;
				}
				
				// The adapter's constructor subscribes it to a participant signal. onDestroy
				// reaches it again through viewPager.getAdapter() to unsubscribe.
				viewPager.setAdapter(new ParticipantsPagerAdapter(getChildFragmentManager()));
				viewPager.setOnPageChangeListener(pageChangeListener);

				int currentItem = viewPager.getCurrentItem();
				// Example: a requested page 2 on a pager at 0 moves straight to 2, and that
				// selection fires onPageSelected, which sets the title. A requested page 0 is
				// already current and fires nothing.
				if (position != currentItem) {
					viewPager.setCurrentItem(position, false);
				} else {
					// Set title for opened page, because page selection callback will not be called
					pageChangeListener.onPageSelected(currentItem);
				}
			}
		});
	}

	private ValueSignalSingle.SignalListener<Boolean> breakoutRoomsActiveChanged;
	private ValueSignalSingle.SignalListener<Boolean> announcementActiveChanged;

	private void addBreakoutRoomListeners(){
		BreakoutRoomManager manager = BreakoutRoomManager.getInstance();

		// A false value ends the screen by finishing the host activity.
		breakoutRoomsActiveChanged = (active) -> {
			if (!active){
				getActivity().finish();
			}
		};

		// True paints the action bar in the announcement colour. False restores the colour
		// resolved from the activity theme's colorPrimary attribute.
		announcementActiveChanged = (active) -> {
			ActionBar actionBar = getActivity().getActionBar();
			if (active) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.announcement_bg_color)));
			} else {
				int colorRes = android.R.attr.colorPrimary;
				TypedValue value = new TypedValue();
				Resources.Theme theme = getActivity().getTheme();
				theme.resolveAttribute(colorRes, value, true);
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(value.resourceId)));
			}
		};

		manager.breakoutRoomsActiveChanged.addListener(breakoutRoomsActiveChanged);
		manager.announcementActiveChanged.addListener(announcementActiveChanged);

		// Applies the announcement colour at once if an announcement is already active when the
		// listeners are added.
		if (manager.isAnnouncementActive()){
			announcementActiveChanged.onValueChanged(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Participants set may have changed
		ParticipantsPagerAdapter adapter = (ParticipantsPagerAdapter)viewPager.getAdapter();
		if (adapter != null) {
			adapter.updateParticipants();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clears image listeners on every session participant when the pager pauses. Each page
		// fragment clears again before re-enabling its image on resume.
		for (SessionParticipant participant : SessionManager.sm.getParticipants()){
			participant.clearImageChangedListeners();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under the argument key so onActivityCreated reads it back as the start page.
		outState.putInt("initial_position", viewPager.getCurrentItem());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter joined either the session signal or the room signal, depending on room
		// membership when it was built. Removal from the session signal runs always, and from the
		// room signal only when the flag is on.
		SessionManager.sm.participantsListChanged.removeListener((ParticipantsPagerAdapter)viewPager.getAdapter());
		if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
			BreakoutRoomManager manager = BreakoutRoomManager.getInstance();
			manager.breakoutRoomsActiveChanged.removeListener(breakoutRoomsActiveChanged);
			manager.announcementActiveChanged.removeListener(announcementActiveChanged);
			manager.participantsInRoomChanged.removeListener((ParticipantsPagerAdapter) viewPager.getAdapter());
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener
			= new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int position) {
			// Each page shows a particular participant,
			// so the title is set to the participant nickname.
			SessionParticipant participant = ((ParticipantsPagerAdapter)viewPager.getAdapter()).mParticipants[position];
			Activity activity = getActivity();
			// A null entry falls back to the generic participants title.
			activity.setTitle((participant != null)
					? participant.getNickname()
					: Translations.t(R.string.participants_list_screen__participants));
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		public void onPageScrollStateChanged(int state) {}
	};

	private static class ParticipantsPagerAdapter
			extends FixedFragmentStatePagerAdapter
			implements ValueSignalSingle.SignalListener<List<SessionParticipant>> {


		/**
		 * Starts empty so the pager sees zero pages until the first update.
		 */
		private SessionParticipant[] mParticipants = {};

		public ParticipantsPagerAdapter(FragmentManager fm) {
			super(fm);

			// Subscribes to the same source that updateParticipants reads, chosen by the flag and
			// by room membership at construction.
			if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
				if (BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom()) {
					BreakoutRoomManager.getInstance().participantsInRoomChanged.addListener(this);
				} else {
					SessionManager.sm.participantsListChanged.addListener(this);
				}
			} else {
				SessionManager.sm.participantsListChanged.addListener(this);
			}
			updateParticipants();
		}

		@Override
		public int getCount() {
			return mParticipants.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The page receives only the userstring and resolves the participant itself in its
			// onCreate.
			return ParticipantFragment.newInstance(mParticipants[position].getUserstring());
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the userstring hash, so it follows the participant rather than the
			// position.
			return mParticipants[position].getUserstring().hashCode();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Participant objects are compared by identity. Example: if [A, B, C] becomes [A, C],
			// C's page reports index 1 and stays alive, and B's page reports POSITION_NONE, which
			// tells the pager to drop it.
			SessionParticipant fragmentParticipant
					= ((ParticipantFragment)object).mParticipant;
			for (int i = 0; i < mParticipants.length; i++){
				if (mParticipants[i] == fragmentParticipant){
					return i;
				}
			}
			
			return POSITION_NONE;
		}

		/**
		 * Same locked array copy as the list adapter. notifyDataSetChanged makes the pager ask
		 * getItemPosition about each live page.
		 */
		public synchronized void onParticipantsListChanged(List<SessionParticipant> participants) {
			synchronized (participants) {
				mParticipants = participants.toArray(new SessionParticipant[0]);
			}
			notifyDataSetChanged();
		}

		@Override
		public void onValueChanged(List<SessionParticipant> value) {
			onParticipantsListChanged(value);
		}

		private void updateParticipants() {
			if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
				if (BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom()) {
					onParticipantsListChanged(BreakoutRoomManager.getInstance().getParticipantsInMyRoom());
				} else {
					onParticipantsListChanged(SessionManager.sm.getParticipants());
				}
			} else {
				onParticipantsListChanged(SessionManager.sm.getParticipants());
			}
		}

	}
	
	public static class ParticipantFragment extends Fragment {
		
		/**
		 * Resolved once in onCreate. It is null if the userstring matched no session participant
		 * then.
		 */
		private SessionParticipant mParticipant;
		
		private static ParticipantFragment newInstance(String userstring) {
			ParticipantFragment fragment = new ParticipantFragment();
			
			Bundle args = new Bundle();
			args.putString("userstring", userstring);
			
			fragment.setArguments(args);
			
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Looks the participant up in the session manager even when the pages come from a
			// breakout room list.
			String userstring = getArguments().getString("userstring");
			mParticipant = SessionManager.sm.getParticipant(userstring);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.meeting_participant_big, container, false);
			
			// The placeholder view has no image child. The mParticipant checks in onResume and
			// onPause keep them from looking one up.
			if (mParticipant == null){
				// The participant may have left. In this case just leave the view empty.
				return new View(container.getContext());
			}
			
			ParticipantImageView participantImage = (ParticipantImageView)v.findViewById(R.id.image);
			participantImage.setParticipant(mParticipant);
			participantImage.setEnabled(true);
			
			return v;
		}

		@Override
		public void onResume() {
			super.onResume();

			ParticipantImageView image
					= (ParticipantImageView)getView().findViewById(R.id.image);
			if (mParticipant != null) {
				// Clear old image listeners before re-enabling the image
				mParticipant.clearImageChangedListeners();
				image.setEnabled(true);
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			if (mParticipant != null) {
				// Listeners are cleared and the image disabled while the page is off screen.
				// onResume reverses this.
				mParticipant.clearImageChangedListeners();
				ParticipantImageView image
						= (ParticipantImageView) getView().findViewById(R.id.image);
				image.setEnabled(false);
			}
		}

		}
	
}
