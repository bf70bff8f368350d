/*
 * Shows a participant's role as text from SessionParticipant.roleToString, redrawn when the role
 * or the language changes. Attaching, or finishing a temporary detach, subscribes to role changes
 * and draws the current role. Detaching unsubscribes, and setParticipant moves the listener from
 * the old participant to the new one.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.util.ValueSignalDual;

import java.lang.ref.WeakReference;

public class ParticipantRoleView extends TextView implements ValueSignalDual.SignalListener<Integer, Integer>, TranslatedView {

	public WeakReference<SessionParticipant> participant = new WeakReference<SessionParticipant>(null);
	private boolean attached;

	public ParticipantRoleView(Context context) {
		super(context);
	}

	public ParticipantRoleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParticipantRoleView(Context context, AttributeSet attrs, int defStyle) {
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
		// A different participant first loses this view as its role listener; setting the same
		// reachable participant again changes nothing.
		if (oldParticipant != null) {
			if (participant == oldParticipant) {
				return;
			} else {
				oldParticipant.roleChanged.removeListener(this);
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
		// Subscribes whether or not the participant is active. The first draw passes -1 as the old
		// role because there is no previous value; only the new role is used.
		participant.roleChanged.addListener(this);
		onValueChanged(-1, participant.getRole());
	}

	private void stop() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			setText(null);
			return;
		}
		participant.roleChanged.removeListener(this);
	}
	
	@Override
	public void onValueChanged(Integer oldRole, Integer newRole) {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			return;
		}
		setText(SessionParticipant.roleToString(newRole));
	}

	@Override
	public void onLanguageChanged() {
		// Converts the role again so its text follows the current language.
		SessionParticipant participant = this.participant.get();
		if (participant != null) {
			setText(SessionParticipant.roleToString(participant.getRole()));
		}
	}

}
