/*
 * Shows a participant's nickname, adding a translated "me" suffix for the local participant.
 * Attaching, or finishing a temporary detach, calls start; detaching calls stop, and
 * setParticipant moves the listener from the old participant to the new one. start subscribes to
 * nickname changes only for an active participant, but draws the current nickname in either case.
 * onLanguageChanged redraws so the suffix follows the current language.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.lang.ref.WeakReference;

public class ParticipantNicknameView extends TextView implements ValueSignalSingle.SignalListener<String>, TranslatedView {

	public WeakReference<SessionParticipant> participant = new WeakReference<SessionParticipant>(null);
	private boolean attached;

	public ParticipantNicknameView(Context context) {
		super(context);
	}

	public ParticipantNicknameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParticipantNicknameView(Context context, AttributeSet attrs, int defStyle) {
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
		attached = true;
		start();
	}

	public void setParticipant(SessionParticipant participant) {
		SessionParticipant oldParticipant = this.participant.get();
		// A different participant first loses this view as its nickname listener; setting the same
		// reachable participant again changes nothing.
		if (oldParticipant != null) {
			if (participant == oldParticipant) {
				return;
			} else {
				oldParticipant.nicknameChanged.removeListener(this);
			}
		}
		this.participant = new WeakReference<SessionParticipant>(participant);
		// Clears the text so a detached view, or a null participant, shows nothing from the
		// previous participant.
		setText(null);
		if (attached) {
			start();
		}
	}

	public WeakReference<SessionParticipant> getParticipant() {
		return participant;
	}

	private void start() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			setText(null);
			return;
		}
		// An inactive participant is shown once, with no listener, so later nickname changes are
		// not picked up.
		if (participant.isActive()) {
			participant.nicknameChanged.addListener(this);
			onValueChanged(participant.getNickname());
		} else {
			onValueChanged(participant.getNickname());
		}
	}

	private void stop() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			setText(null);
			return;
		}
		participant.nicknameChanged.removeListener(this);
	}
	
	@Override
	public void onValueChanged(String nickname) {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			return;
		}

		// Locality is read from the participant on every update. For example, nickname "user1" on
		// the local participant gives "user1 (" plus the translated meeting_video__me string plus
		// ")".
		if (participant.isLocal()) {
			setText(nickname + " (" + Translations.t(R.string.meeting_video__me) + ")");
		} else {
			setText(nickname);
		}
	}

	@Override
	public void onLanguageChanged() {
		// Redraws from the participant's current nickname so the translated suffix is rebuilt;
		// without a participant nothing changes.
		SessionParticipant participant = this.participant.get();
		if (participant != null) {
			onValueChanged(participant.getNickname());
		}
	}
}
