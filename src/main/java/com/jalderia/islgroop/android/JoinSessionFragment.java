/*
 * Shows the join-session screen: a session code field that reformats itself as the user types, a
 * join button that starts MeetingActivity with the code, and an optional log-in link. newInstance
 * stores the anonymous-join choice in the fragment arguments, and both onCreateView and the join
 * click read it back. In debuggable builds the last joined code is saved in the host activity's
 * private preferences and filled back in when the view is created.
 */
package com.jalderia.islgroop.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;
import com.jalderia.islgroop.android.meeting.MeetingActivity;

/**
 * Contains fragment with join session interface
 */
public class JoinSessionFragment extends ISLTrackedFragment {
	private static final String LOG_TAG = "JoinSessionFragment";

	// Flags declaration
	private Flag flag_2022_03_14_ISLGROOP_1193_fix_application_styling = new Flag("2022-03-14 ISLGROOP-1193 fix application styling");
	private Flag flag_2022_04_20_ISLGROOP_1258_incorrect_color_for_text_hints_android = new Flag("2022-04-20 ISLGROOP-1258 incorrect color for text hints android", true);
	private Flag flag_2022_04_22_ISLGROOP_1257_added_join_session_instructions_android = new Flag("2022-04-22 ISLGROOP-1257 added join session instructions android", true);
	private Flag flag_2022_04_20_ISLGROOP_1256_new_text_field_style_android = new Flag("2022-04-20 ISLGROOP-1256 new text field style android", true);

	public static JoinSessionFragment newInstance(boolean allowAnonymousJoin) {
		Bundle args = new Bundle();

		args.putBoolean("allow_anonymous", allowAnonymousJoin);

		JoinSessionFragment fragment = new JoinSessionFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.join_session, container, false);

		setHasOptionsMenu(true);

		final EditText sessionCodeView = (EditText)rootView.findViewById(R.id.session_code);
		final View joinButton = rootView.findViewById(R.id.join);
		final TextView loginView = (TextView)rootView.findViewById(R.id.login);

		// Group session code digits with dashes and enable join button only when a code is entered
		sessionCodeView.addTextChangedListener(new TextWatcher() {
			// Length of the last formatted text. Comparing against it lets the watcher ignore the
			// change its own replace causes and notice when a dash was inserted.
			private int lastSymbolsCount;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final int len = s.length();
				// Unchanged length means nothing needs reformatting. This is also what stops the
				// recursion when s.replace below fires this watcher again, since the new text's
				// length equals lastSymbolsCount.
				if (len == lastSymbolsCount) {
					return;
				}

				final int GROUP_SIZE = 4;
				final StringBuilder sb = new StringBuilder(len + GROUP_SIZE);
				int digitCount = 0;
				for(int i = 0; i < len; i++) {
					final char c = s.charAt(i);
					if (Character.isDigit(c)) {
						// digitCount counts every output character, dashes included, so a dash is
						// placed at output positions 3, 7, 11 and so on, giving groups of three
						// digits. For example, "1234" becomes "123-4".
						if (digitCount % GROUP_SIZE == GROUP_SIZE-1) {
							sb.append('-');
							digitCount += 1;
						}
						sb.append(c);
						digitCount += 1;
					} else if (c == '-' && digitCount % GROUP_SIZE == GROUP_SIZE-1) {
						sb.append(c);
						digitCount += 1;
					}
				}

				// Ensure that cursor doesn't jump to the end when typing some symbols
				int cursorPosition = sessionCodeView.getSelectionStart();
				// A growth of 2 means a digit plus an inserted dash, so the cursor moves past the
				// dash. Typing "4" after "123" gives "123-4", and the cursor moves from 4 to 5.
				if (digitCount - lastSymbolsCount == 2) {
					cursorPosition += 1;
				} else if (digitCount == lastSymbolsCount && len > lastSymbolsCount) {
					cursorPosition -= 1;
				}

				lastSymbolsCount = digitCount;
				s.replace(0, len, sb);

				// Ensure that the cursor is not further than the end of the session code
				sessionCodeView.setSelection(Math.min(cursorPosition, digitCount));

				joinButton.setEnabled(sessionCodeView.getText().toString().trim().length() > 0);
			}
		});

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is read again from the view, and an empty code does nothing. This
				// covers the editor action, which can fire while the button is disabled.
				String sessionCode = ((EditText)getView().findViewById(R.id.session_code)).getText().toString();
				if (sessionCode.isEmpty()) {
					return;
				}

				Activity activity = getActivity();
				if (Helpers.isDebuggable(activity)) {
					// getPreferences uses the activity's local class name as the file name, which
					// is the same file read back near the end of onCreateView.
					SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
					pref.edit().putString("session_code", sessionCode).commit();
				}

				Log.d(LOG_TAG, "Joining " + " session: " + sessionCode);
				Intent intent = new Intent(activity, MeetingActivity.class);
				intent.putExtra("session_code", sessionCode);
				intent.putExtra("allow_anonymous", getArguments().getBoolean("allow_anonymous"));
				// The activity starts the meeting, so MeetingActivity's result goes to the
				// activity rather than to this fragment.
				activity.startActivityForResult(intent, MeetingActivity.REQUEST_CODE);
			}
		});

		sessionCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action, of any type, is treated as a join attempt and reported as
				// handled.
				joinButton.performClick();

				return true;
			}
		});

		if (Helpers.isDebuggable(getActivity())) {
			SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getLocalClassName(), Context.MODE_PRIVATE);
			if (pref.contains("session_code")) {
				sessionCodeView.setText(pref.getString("session_code", null));
				Selection.setSelection(sessionCodeView.getText(), sessionCodeView.length());
				sessionCodeView.setSelection(sessionCodeView.length());
			}
		}

		sessionCodeView.requestFocus();

		Helpers.showSoftKeyboard(sessionCodeView);

		// The log-in link appears only when the styling flag is on and anonymous join is allowed.
		// The host activity must then be an AuthenticatorActivity, or the cast fails when the link
		// is clicked.
		if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled() && getArguments().getBoolean("allow_anonymous")) {
			loginView.setOnClickListener(v -> {
				AuthenticatorActivity activity = (AuthenticatorActivity) getActivity();

				activity.showLogInFragment(true);
			});
		} else {
			loginView.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The join-session item is removed from the menu while this screen is showing.
		menu.removeItem(R.id.menu_join_session);
	}
}
