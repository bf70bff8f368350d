/*
 * Shows the session's participants in a list and lets a local participant with mute permission
 * switch another participant's audio by tapping their row. The adapter subscribes to the session
 * manager's participant-list signal when it is built. On each signal it copies the list into an
 * array and redraws. The fragment removes that subscription in onDestroy. Each row binds one
 * participant to three widget views through a holder cached on the row.
 */
package com.jalderia.islgroop.android.meeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedListFragment;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.ParticipantAudioStateView;
import com.jalderia.islgroop.android.widget.ParticipantNicknameView;
import com.jalderia.islgroop.android.widget.ParticipantRoleView;

import java.util.List;

public class ParticipantsListFragment extends ISLTrackedListFragment
	implements AdapterView.OnItemClickListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Building the adapter registers it on the shared session manager's signal, so onDestroy
		// must unregister it or it stays attached after the screen is gone.
		setListAdapter(new ParticipantsListAdapter());
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		SessionParticipant me = SessionManager.sm.getLocalParticipant();
		// A tap does nothing unless a local participant exists and may mute others.
		if (me != null && me.isAllowedToMuteAudio()) {
			SessionParticipant participant = (SessionParticipant)getListAdapter().getItem(position);
			if (participant != null) {
				// Despite its name, blocked holds the current send permission. A participant who
				// may send audio is switched off and the "muted" text shown; one who may not is
				// switched on and "unmuted" shown.
				boolean blocked = participant.isAllowedToSendAudio();
				participant.setAllowedToSendAudio(!blocked);

				String text;
				if (blocked) {
					text = Translations.t(R.string.x__participant_muted,
							new String[]{participant.getNickname()});
				} else {
					text = Translations.t(R.string.x__participant_unmuted,
							new String[]{participant.getNickname()});
				}

				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The cast holds because onActivityCreated installs only this adapter type. The null check
		// covers a fragment destroyed before an adapter was set.
		ParticipantsListAdapter listAdapter
				= (ParticipantsListAdapter)getListAdapter();
		if (listAdapter != null) {
			listAdapter.onDestroy();
		}
	}

	private static class ParticipantsListAdapter
			extends BaseAdapter
			implements ValueSignalSingle.SignalListener<List<SessionParticipant>> {


		/**
		 * Starts empty so getCount returns zero before the first update. The array is replaced as
		 * a whole, never edited in place.
		 */
		private SessionParticipant[] mParticipants = {};

		public ParticipantsListAdapter() {
			SessionManager.sm.participantsListChanged.addListener(this);
			updateParticipants();
		}

		private void onDestroy() {
			SessionManager.sm.participantsListChanged.removeListener(this);
		}

		@Override
		public int getCount() {
			return mParticipants.length;
		}

		@Override
		public Object getItem(int position) {
			return mParticipants[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an id does not follow a participant when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ParticipantHolder holder;
			// A recycled row already carries its holder in its tag, so the three child lookups run
			// only when a row is first inflated.
			if (convertView != null){
				holder = (ParticipantHolder)convertView.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.meeting_participants_list_item, null);

				holder = new ParticipantHolder();
				holder.nickname = (ParticipantNicknameView)convertView.findViewById(R.id.nickname);
				holder.audioState = (ParticipantAudioStateView)convertView.findViewById(R.id.audio_state);
				holder.role = (ParticipantRoleView)convertView.findViewById(R.id.role);

				convertView.setTag(holder);
			}

			SessionParticipant participant = mParticipants[position];
			holder.nickname.setParticipant(participant);
			holder.audioState.setParticipant(participant);
			holder.role.setParticipant(participant);

			return convertView;
		}

		private class ParticipantHolder {
			ParticipantNicknameView nickname;
			ParticipantAudioStateView audioState;
			ParticipantRoleView role;
		}

		/**
		 * toArray runs while holding the list's own lock, so the copy is consistent with any
		 * writer that locks the same list. notifyDataSetChanged then makes the list view redraw
		 * from the new array.
		 */
		private synchronized void onParticipantsListChanged(List<SessionParticipant> participants) {
			synchronized (participants) {
				mParticipants = participants.toArray(new SessionParticipant[0]);
			}
			notifyDataSetChanged();
		}

		@Override
		public void onValueChanged(List<SessionParticipant> value) {
			onParticipantsListChanged(value);
		}

		/**
		 * Called from the constructor so the list is filled before any change signal arrives.
		 */
		private void updateParticipants() {
			List<SessionParticipant> participants
					= SessionManager.sm.getParticipants();
			onParticipantsListChanged(participants);
		}
	}

}
