/*
 * Shows a microphone icon for one participant, held through a weak reference so the view does not
 * keep it alive. Attaching to the window, or finishing a temporary detach, subscribes two
 * listeners to the participant's audio-status and send-permission signals and draws the icon from
 * the current values. Detaching unsubscribes them. Both listeners feed audioStatesChanged, which
 * pairs the changed value with the other one read fresh from the participant, so each redraw
 * reflects both. setParticipant moves the subscription from the old participant to the new one
 * while attached.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.lang.ref.WeakReference;

public class ParticipantAudioStateView extends ImageView {

	/**
	 * Replaced rather than mutated by each setParticipant; a participant that has been collected
	 * reads as null here, and start or stop then blanks the icon.
	 */
	public WeakReference<SessionParticipant> participant = new WeakReference<SessionParticipant>(null);
	/**
	 * Lets setParticipant subscribe only while the view is in a window; it is set true again after
	 * a temporary detach.
	 */
	private boolean attached;

	public ParticipantAudioStateView(Context context) {
		super(context);
	}

	public ParticipantAudioStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParticipantAudioStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		stop();
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
	}
	
	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		// A temporary detach does not go through onDetachedFromWindow, so start here only re-reads
		// the current values and redraws the icon.
		attached = true;
		start();
	}

	public void setParticipant(SessionParticipant participant) {
		SessionParticipant oldParticipant = this.participant.get();
		// The early return happens only when the same participant is set again and the old one is
		// still reachable. Otherwise the old participant's listeners are removed before switching,
		// so its changes no longer reach this view.
		if (oldParticipant != null) {
			if (participant == oldParticipant) {
				return;
			} else {
				oldParticipant.audioStatusChanged.removeListener(audioStatusListener);
				oldParticipant.isAllowedToSendAudioChanged.removeListener(isAllowedToSendAudioListener);
			}
		}
		this.participant = new WeakReference<SessionParticipant>(participant);
		// Clears the icon so a detached view, or a null participant, shows nothing rather than the
		// previous participant's state.
		setImageDrawable(null);
		if (attached) {
			start();
		}
	}

	public WeakReference<SessionParticipant> getParticipant() {
		return participant;
	}

	/**
	 * Subscribes first, then pushes the current status and permission through audioStatesChanged,
	 * so the icon is right without waiting for the first change.
	 */
	private void start() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			setImageDrawable(null);
			return;
		}
		participant.audioStatusChanged.addListener(audioStatusListener);
		participant.isAllowedToSendAudioChanged.addListener(isAllowedToSendAudioListener);

		audioStatesChanged(participant.getAudioStatus(), participant.isAllowedToSendAudio());
	}

	private void stop() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			setImageDrawable(null);
			return;
		}
		participant.audioStatusChanged.removeListener(audioStatusListener);
		participant.isAllowedToSendAudioChanged.removeListener(isAllowedToSendAudioListener);
	}

	/**
	 * Pairs a new audio status with the participant's current permission; the event is dropped if
	 * the participant has been collected.
	 */
	private ValueSignalSingle.SignalListener<Integer> audioStatusListener = new ValueSignalSingle.SignalListener<Integer>() {
		@Override
		public void onValueChanged(Integer audioStatus) {
			SessionParticipant participant = ParticipantAudioStateView.this.participant.get();
			if (participant != null) {
				audioStatesChanged(audioStatus, participant.isAllowedToSendAudio());
			}
		}
	};
	
	/**
	 * Pairs a new permission with the participant's current audio status; the event is dropped if
	 * the participant has been collected.
	 */
	private ValueSignalSingle.SignalListener<Boolean> isAllowedToSendAudioListener = new ValueSignalSingle.SignalListener<Boolean>() {
		@Override
		public void onValueChanged(Boolean allowedToSendAudio) {
			SessionParticipant participant = ParticipantAudioStateView.this.participant.get();
			if (participant != null) {
				audioStatesChanged(participant.getAudioStatus(), allowedToSendAudio);
			}
		}
	};
	
	/**
	 * Permission takes precedence over status: when sending is not allowed, the muted icon shows
	 * whatever the status is. For example, status 3 with allowed false gives icon_list_mic_muted,
	 * while status 3 with allowed true gives icon_list_mic_speaking. Statuses 0 and 1 share the
	 * passive icon, and status 4 also shows muted.
	 */
	private void audioStatesChanged(int audioStatus, boolean allowed) {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			return;
		}
		if (!allowed) {
			setImageResource(R.drawable.icon_list_mic_muted);
		} else {
			// unknown status values leave the current icon as it is
			switch (audioStatus) {
				case 0:
				case 1:
					setImageResource(R.drawable.icon_list_mic_passive);
					break;
				case 2:
					setImageResource(R.drawable.icon_list_mic_active);
					break;
				case 3:
					setImageResource(R.drawable.icon_list_mic_speaking);
					break;
				case 4:
					setImageResource(R.drawable.icon_list_mic_muted);
					break;
			}
		}
	}	

}
