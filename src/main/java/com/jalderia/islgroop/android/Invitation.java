/*
 * Builds the subject and plain-text body of a session invite in the constructor, and send offers
 * them through the system chooser to any app that takes shared text. The body lists the topic, the
 * session code, the host's account name when the local participant is hosting, a web join link
 * built from the saved server address and port, and an app-scheme join link. All labels come from
 * Translations.
 */
package com.jalderia.islgroop.android;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.jalderia.islgroop.android.authentication.AuthenticationHelper;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.translations.Translations;

public class Invitation {
	String subject;
	String message;

	public Invitation(Context ctx, String topic, String code) {
		String host = null;
		// The host line needs three things: a live session manager, a local participant who is the
		// host, and a signed-in account. If any is missing, host stays null.
		if (SessionManager.sm != null) {
			SessionParticipant local = SessionManager.sm.getLocalParticipant();
			if (local != null && local.isHost()) {
				Account account = AuthenticationHelper.getAccount(ctx);
				if (account != null) {
					host = account.name;
				}
			}
		}

		Resources res = ctx.getResources();
		subject = Translations.t(R.string.meeting_video_invite_mail__invite_subject) + ": " + topic;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String server = sp.getString(res.getString(R.string.pref_key_server_address), res.getString(R.string.default_server_address));
		// The port is stored as a string, so the integer default from resources is converted to
		// match.
		String port = sp.getString(res.getString(R.string.pref_key_server_port), String.valueOf(res.getInteger(R.integer.default_server_port)));

		String link = "https://" + server;
		// Port 443 is left out of the link, while any other saved port, for example "8443", is
		// added after a colon.
		if (!port.equals("443")) {
			link += ":" + port;
		}
		link += "/join/" + code;
		// The app-scheme link carries only the code, so it does not depend on the saved server or
		// port.
		String iosLink = "islgroop://join/" + code;

		StringBuilder message = new StringBuilder();
		message.append(Translations.t(R.string.meeting_video_invite_mail__invite_main_text));
		message.append("\n\n");
		message.append(Translations.t(R.string.meeting_video_invite_mail__invite_topic));
		message.append("\n\t");
		message.append(topic);
		message.append('\n');
		message.append(Translations.t(R.string.meeting_video_invite_mail__invite_session_code));
		message.append("\n\t");
		message.append(code);
		// Without a host the whole host section, including its label, is left out of the message.
		if (host != null) {
			message.append('\n');
			message.append(Translations.t(R.string.meeting_video_invite_mail__invite_host));
			message.append("\n\t");
			message.append(host);
		}
		message.append('\n');
		message.append(Translations.t(R.string.x__invite_join_link));
		message.append("\n\t");
		message.append(link);
		message.append('\n');
		message.append(Translations.t(R.string.meeting_video_invite_mail__invite_join_link_ios));
		message.append("\n\t");
		message.append(iosLink);
		message.append('\n');

		this.message = message.toString();
	}

	public void send(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// With this flag, the app opened from the chooser is cleared from this task when the task
		// is reset.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		activity.startActivity(Intent.createChooser(intent, Translations.t(R.string.meeting_video_invite__choose_where_to_send_invite)));
	}
}
