/*
 * Shows the signed-in account's meetings as a list fetched from the web API, and lets the user
 * create, refresh and open meetings. onResume calls getMeetings(false), which starts an
 * add-account flow when no account exists and otherwise fetches the list, unless the last
 * successful load is under five minutes old and an adapter is still set. Results go through
 * showMeetings, showError or showProgress, which switch between three layouts and invalidate the
 * options menu so onCreateOptionsMenu can hide items based on the adapter and lastUpdate.
 * gettingAuth is shared between the UI thread and background threads that wait on AccountManager
 * futures. A nested dialog collects a meeting name and hands it to createMeeting.
 */
package com.jalderia.islgroop.android.meetings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedDialogFragment;
import com.jalderia.islgroop.android.app.ISLTrackedListFragment;
import com.jalderia.islgroop.android.authentication.AuthenticationHelper;
import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.UnicodeEscape;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.webapi.Meeting;
import com.jalderia.islgroop.android.webapi.WebApi2Error;
import com.jalderia.islgroop.android.widget.TToast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingsFragment extends ISLTrackedListFragment {
	private static final String LOG_TAG = "MeetingsFragment";

	/**
	 * Compared against differences of SystemClock.elapsedRealtime, so the unit is milliseconds
	 * (300000) and changes to the wall clock do not affect it.
	 */
	private static final long UPDATE_INTERVAL = 5*60*1000; // 5 minutes

	/**
	 * Volatile because background threads waiting on AccountManager futures write it and the UI
	 * thread reads it. It is true while an add-account or update-credentials flow is outstanding,
	 * and it stays true after some failed or cancelled outcomes.
	 */
	private volatile boolean gettingAuth;
	/**
	 * elapsedRealtime of the last successful showMeetings. -1 means no successful load since the
	 * last fetch began, which also hides the refresh menu item.
	 */
	private long lastUpdate = -1;

	/**
	 * Chooses how createMeeting escapes the meeting name into the JSON request.
	 */
	private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration =
			new Flag("2022-03-02 ISLGROOP-1203 add support for meeting registration");
	/**
	 * Gates passing the skip-join extra to the authenticator and logging out when the server
	 * reports an invalid session.
	 */
	private Flag flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android
			= new Flag("2022-07-01 ISLGROOP-1288 log out user automatically if session has expired android");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.meetings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are Meeting objects. Only the session code is passed on, and
				// the activity's startActivityForResult is used, so the result is delivered to the
				// activity, not to this fragment.
				String meetingSessionCode = ((Meeting)(parent.getAdapter().getItem(position))).sessionCode;
				Intent intent = new Intent(getActivity(), MeetingActivity.class);
				intent.putExtra("session_code", meetingSessionCode);
				getActivity().startActivityForResult(intent, MeetingActivity.REQUEST_CODE);
			}
		});

		// Restoring both fields keeps a recreated fragment from starting a second account flow and
		// keeps the five-minute freshness window.
		if (savedInstanceState != null) {
			gettingAuth = savedInstanceState.getBoolean("getting_auth");
			lastUpdate = savedInstanceState.getLong("last_update");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("getting_auth", gettingAuth);
		outState.putLong("last_update", lastUpdate);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Not forced, so a resume within five minutes of a successful load, with the adapter still
		// set, makes no network call.
		getMeetings(false);
	}

	private void getMeetings(final boolean forceUpdate) {
		// A flow is outstanding or ended without success, so coming back here closes the activity
		// instead of prompting for an account again.
		if (gettingAuth) {
			getActivity().finish();
			return;
		}

		final Account account = AuthenticationHelper.getAccount(getActivity());
		if (account != null) {
			getMeetings(account, forceUpdate);
		} else {
			gettingAuth = true;
			Bundle addAccountOptions = new Bundle();
			// Only with this flag is the launching intent's skip-join extra forwarded in the
			// add-account options.
			if (flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android.enabled()) {
				if (getActivity().getIntent().getBooleanExtra("param_skip_join_session", false)) {
					addAccountOptions.putBoolean("param_skip_join_session", true);
				}
			}
			// Passing the activity lets AccountManager launch the authenticator's screen itself.
			// The future is resolved on a separate thread because getResult blocks and may not be
			// called on the main thread.
			final AccountManagerFuture<Bundle> addAccountFuture = AccountManager
					.get(getActivity())
					.addAccount(
							getString(R.string.jalderia_account_type),
							getString(R.string.jalderia_auth_token_type),
							null,
							addAccountOptions,
							getActivity(),
							null,
							null);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle addAccountResult = null;
					try {
						addAccountResult = addAccountFuture.getResult();
					} catch (OperationCanceledException e) {
						Log.w(LOG_TAG, "Add account cancelled by user", e);
					} catch (AuthenticatorException e) {
						Log.w(LOG_TAG, "Add account failed.", e);
					} catch (IOException e) {
						Log.w(LOG_TAG, "Add account failed.", e);
					}
					if (addAccountResult == null) {
						// Cancelled. Leave gettingAuth = true so we don't try refreshing
						return;
					}
					// Only the flag is cleared on success. No fetch starts here; the list loads on
					// a later getMeetings call, such as the next onResume.
					gettingAuth = false;
				}
			})).start();
		}
	}

	private void getMeetings(final Account account, boolean forceUpdate) {
		Log.d(LOG_TAG, "getting meetings");
		// Example: with the last load 120000 ms ago and an adapter present, 120000 <= 300000, so
		// this returns without a request. A forced call or a null adapter always continues.
		if (!forceUpdate && SystemClock.elapsedRealtime() - this.lastUpdate <= UPDATE_INTERVAL &&
				getListAdapter() != null) {
			return;
		}
		// Reset before the request, so the refresh item is hidden while it is in flight and a
		// failure leaves the data counted as stale.
		this.lastUpdate = -1;
		// Requests only session_name and active. session_code is also read below, and optString
		// turns a missing value into an empty string.
		final String properties = "{" + "\"properties\": [" +
				"\"session_name\", " +
				"\"active\"" +
				"]" +
				"}";
		final HefaWebApi2 api = HefaWebApi2.get();

		showProgress(R.string.meetings_list__updating);

		// updateSid runs first for this account. Its success callback makes the list call, and
		// failures from either step reach getMeetingsFailed with the same account.
		api.updateSid(getActivity(), account,
				() -> api.call("islgroop/sessions/get/list/1", properties, (result) -> {
					JSONArray sessions = result.optJSONArray("sessions");
					// A reply without a sessions array is reported as a non-auth error, so it ends
					// in showError with a translated parsing message.
					if (sessions == null) {
						getMeetingsFailed(account, new WebApi2Error("Webapi error", Translations.t("Parsing error.")));
						return;
					}
					final int length = sessions.length();
					final Meeting[] meetings = new Meeting[length];
					for (int i = 0; i < length; i++) {
						JSONObject session = sessions.optJSONObject(i);

						if (session == null) {
							continue;
						}
						Meeting meeting = new Meeting();
						// Any non-zero integer counts as active; a missing key defaults to 0,
						// which gives false.
						meeting.active = session.optInt("active", 0) != 0;
						meeting.sessionCode = session.optString("session_code");
						meeting.sessionName = session.optString("session_name");

						meetings[i] = meeting;
					}
					Log.d(LOG_TAG, "Successfully got " + length + " meetings");

					showMeetings(meetings);
				}, error -> getMeetingsFailed(account, error), getActivity()),
				error -> getMeetingsFailed(account, error)
		);
	}

	private void getMeetingsFailed(Account account, WebApi2Error error) {
		// Dropping the adapter first makes showProgress and onCreateOptionsMenu treat the list as
		// empty for every error branch.
		clearMeetings();
		if (error.type == WebApi2Error.TYPE_AUTH_ERROR) {
			// Update auth
			final Activity activity = getActivity();
			final Account currentAccount = AuthenticationHelper.getAccount(activity);

			// The failed request belonged to an account that is no longer current, so the main
			// activity is restarted instead of asking for credentials.
			if (currentAccount == null || !account.equals(currentAccount)) {
				// No current account, or the auth error was for a different user account.
				TToast.makeText(activity, R.string.x__login_error, Toast.LENGTH_SHORT).show();
				((Main) getActivity()).restart();
				return;
			}

			// Set before the prompt so that a resume during the prompt finishes the activity
			// instead of starting another flow.
			gettingAuth = true;

			TToast.makeText(activity, R.string.x__auth_error_please_confirm_credentials, Toast.LENGTH_SHORT).show();
			final AccountManager accountManager = AccountManager.get(activity);
			final Bundle addOptions = new Bundle();
			// The stored password for the account is supplied so the credentials screen can start
			// from it.
			addOptions.putString(AccountManager.KEY_PASSWORD,
					AuthenticationHelper.getPassword(activity, account));
			final AccountManagerFuture<Bundle> future = accountManager.updateCredentials(
					account, getString(R.string.jalderia_auth_token_type), addOptions, activity,
					null, null);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle result = null;
					boolean cancelled = false;
					try {
						result = future.getResult();
					} catch (OperationCanceledException e) {
						cancelled = true;
						Log.w(LOG_TAG, "Login failed: " + e.getMessage(), e);
					} catch (AuthenticatorException | IOException e) {
						Log.w(LOG_TAG, "Login failed: " + e.getMessage(), e);
					}
					// Outcomes: a result clears the flag; a failure that is not a cancel shows a
					// toast and leaves the flag set; a cancel with no account left clears the flag
					// and restarts on the UI thread; a cancel with an account still present leaves
					// the flag set.
					if (result != null) {
						gettingAuth = false;
					} else if(!cancelled){
						TToast.makeText(getActivity(), R.string.x__login_error, Toast.LENGTH_SHORT).show();
					} else if (AuthenticationHelper.getAccount(App.app) == null) {
						gettingAuth = false;
						// Current user authentication was just cancelled.
						App.app.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								((Main) getActivity()).restart();
							}
						});
					}
				}
			})).start();
		} else if (flag_2022_07_01_ISLGROOP_1288_log_out_user_automatically_if_session_has_expired_android.enabled()
				&& error.type == WebApi2Error.TYPE_INVALID_SESSION) {
			// React on expired session. Log user out.
			TToast.makeText(getActivity(), error.niceMessage, Toast.LENGTH_SHORT).show();
			((Main) getActivity()).restart(true);
		} else {
			// Every other error, including invalid sessions while the flag is off, ends here with
			// a retry button.
			showError(error.niceMessage);
		}
	}

	private void clearMeetings() {
		// A null adapter makes showProgress use the full progress layout and makes
		// onCreateOptionsMenu drop both menu items.
		setListAdapter(null);
	}

	private void showError(String errorMessage) {
		View v = getView();
		// Exactly one of the three layouts is visible after each of these show methods.
		v.findViewById(R.id.list_layout).setVisibility(View.GONE);
		v.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		v.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		((TextView)v.findViewById(R.id.error_message)).setText(errorMessage);
		((Button)v.findViewById(R.id.retry_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry forces the fetch so that the five-minute check cannot skip it.
				getMeetings(true);
			}
		});
		getActivity().setProgressBarIndeterminateVisibility(false);
		// Cleared here too so showError leaves no stale list even when it is reached without
		// getMeetingsFailed.
		setListAdapter(null);
		getActivity().invalidateOptionsMenu();
	}

	private void showMeetings(Meeting[] meetings) {
		View v = getView();
		v.findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
		v.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		v.findViewById(R.id.error_layout).setVisibility(View.GONE);
		((Button)v.findViewById(R.id.retry_button)).setOnClickListener(null);
		getActivity().setProgressBarIndeterminateVisibility(false);
		setListAdapter(new MeetingsAdapter(getActivity(), meetings));
		// Stamped only on success; this starts the five-minute window that getMeetings checks.
		lastUpdate = SystemClock.elapsedRealtime();
		getActivity().invalidateOptionsMenu();
	}

	private void showProgress(int message) {
		// The full progress screen appears only when there is nothing to show. Otherwise the
		// current list stays visible and only the title-bar spinner turns on.
		if (getListAdapter() == null || getListView().getCount() == 0) {
			View v = getView();
			v.findViewById(R.id.list_layout).setVisibility(View.GONE);
			v.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
			v.findViewById(R.id.error_layout).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.progress_message)).setText(message);
		} else {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
		getActivity().invalidateOptionsMenu();
	}

	private void createMeeting(String name) {
		final Account account = AuthenticationHelper.getAccount(getActivity());
		// Creating needs an account; without one, the main activity restarts and no request is
		// sent.
		if (account == null) {
			((Main) getActivity()).restart();
			return;
		}
		showProgress(R.string.x__creating_meeting);

		// Posted to the current thread's queue, so the dialog is dismissed after the click that
		// called createMeeting has returned.
		new Handler().post(() -> {
			//Checking if fragment is added and not detached
			if (isAdded() && !isDetached()) {
				CreateMeetingDialogFragment fragment = (CreateMeetingDialogFragment) getFragmentManager().findFragmentByTag("create_meeting");
				if (fragment != null) {
					fragment.dismiss();
				}
			}
		});

		// With the flag on, JSONObject.quote yields a complete JSON string literal, for example
		// a"b becomes "a\"b". With the flag off, the name is passed through UnicodeEscape.escape
		// and then wrapped in quotes.
		String escapedName =
				flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled() ?
						JSONObject.quote(name) : "\"" + UnicodeEscape.escape(name) + "\"";

		final String request = "{" +
				"\"session_name\": " + escapedName +
				"}";

		HefaWebApi2.get().call("islgroop/sessions/insert/single/1", request, (resultJSON) -> {
			Log.d(LOG_TAG, "Successfully created a meeting with session code " +
					resultJSON.optString("session_code"));
			// Forced, so the new meeting appears even within the five-minute window.
			getMeetings(account, true);
		}, (error) -> {
			// The list stays as it was; the progress shown above is hidden again.
			View v = getView();
			v.findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
			v.findViewById(R.id.progress_layout).setVisibility(View.GONE);
			getActivity().setProgressBarIndeterminateVisibility(false);
			getActivity().invalidateOptionsMenu();
			// Unlike getMeetingsFailed, an auth error here only shows a toast and starts no
			// credentials flow.
			if (error.type == WebApi2Error.TYPE_AUTH_ERROR) {
				TToast.makeText(getActivity(), R.string.x__login_error, Toast.LENGTH_SHORT).show();
			} else {
				TToast.makeText(getActivity(),
						R.string.meetings_list_create_error__failed_to_create_a_meeting, Toast.LENGTH_SHORT).show();
			}
		}, getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.meetings_list, menu);
		// Both items are hidden when there is no list or when a back-stack entry, such as the
		// details fragment added by the adapter, is showing. Refresh is also hidden while
		// lastUpdate is -1, which covers a fetch in flight and a failed one.
		if (getListAdapter() == null || getFragmentManager().getBackStackEntryCount() > 0) {
			menu.removeItem(R.id.menu_refresh_meetings);
			menu.removeItem(R.id.menu_create_meeting);
		} else {
			if (lastUpdate == -1) {
				menu.removeItem(R.id.menu_refresh_meetings);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_create_meeting: {
				CreateMeetingDialogFragment createMeetingDialogFragment = CreateMeetingDialogFragment.newInstance();
				// createMeeting finds the dialog under this tag in order to dismiss it.
				createMeetingDialogFragment.show(getFragmentManager(), "create_meeting");
				return true;
			}
			case R.id.menu_refresh_meetings:
				getMeetings(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fixed array of meetings; getItemId returns the position itself.
	 */
	private static class MeetingsAdapter extends BaseAdapter {
		private Activity mActivity;
		private Meeting[] mMeetings;

		/**
		 * A single listener is shared by all rows. It reads the row's Meeting from the tag set in
		 * getView and adds the details fragment to the back stack, which also hides the list's
		 * menu items.
		 */
		View.OnClickListener detailsButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Meeting meeting = (Meeting)(v.getTag());
				mActivity.getFragmentManager()
						.beginTransaction()
						.add(R.id.main_container, MeetingDetailsFragment.newInstance(meeting), "meeting_details")
						.addToBackStack("meeting_details")
						.setBreadCrumbTitle(meeting.sessionName)
						.commit();
			}
		};

		public MeetingsAdapter(Activity activity, Meeting[] meetings) {
			mActivity = activity;
			mMeetings = meetings;
		}

		@Override
		public int getCount() {
			return mMeetings.length;
		}

		@Override
		public Object getItem(int position) {
			return mMeetings[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Only a recycled view that carries a Holder tag is reused; otherwise a new row is
			// inflated.
			if (convertView != null && convertView.getTag() instanceof Holder) {
				holder = (Holder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.meetings_item, null);
				holder = new Holder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.detailsButton = convertView.findViewById(R.id.details);
				convertView.setTag(holder);
			}
			Meeting meeting = mMeetings[position];

			holder.name.setText(meeting.sessionName);
			// Reassigned on every bind, because a recycled row may now show a different meeting.
			holder.detailsButton.setOnClickListener(detailsButtonClickListener);
			holder.detailsButton.setTag(meeting);

			return convertView;
		}

		private class Holder {
			TextView name;
			View detailsButton;
		}
	}

	public static class CreateMeetingDialogFragment extends ISLTrackedDialogFragment {
		private Flag flag_2022_03_14_ISLGROOP_1193_fix_application_styling =
				new Flag("2022-03-14 ISLGROOP-1193 fix application styling");

		public static CreateMeetingDialogFragment newInstance() {
			return new CreateMeetingDialogFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The title comes from Translations rather than directly from the string resource.
			getDialog().setTitle(Translations.t(R.string.x__create_a_meeting));
			if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled()) {
				// Shows the soft keyboard when the dialog opens; only with this flag on.
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

			View result = inflater.inflate(R.layout.create_meeting, container, false);

			final EditText editText = (EditText)result.findViewById(R.id.meeting_name);

			result.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name is sent untrimmed. The list fragment is found by the tag
					// "meetings", so it must be registered under that tag.
					String name = editText.getText().toString();
					((MeetingsFragment)getFragmentManager().findFragmentByTag("meetings"))
							.createMeeting(name);
				}
			});

			// Focuses edit text on opening the popup
			if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled()) {
				editText.requestFocus();
			}

			return result;
		}

		@Override
		public void onStart() {
			// The watcher is attached in onStart and removed in onStop, so it only runs while the
			// dialog's view is started.
			super.onStart();
			((EditText)getView().findViewById(R.id.meeting_name)).addTextChangedListener(titleWatcher);
		}

		@Override
		public void onStop() {
			super.onStop();
			((EditText)getView().findViewById(R.id.meeting_name)).removeTextChangedListener(titleWatcher);
		}

		TextWatcher titleWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// The Create button is enabled only when the trimmed text is non-empty, so "  "
				// disables it. This runs only on edits, so the button's state before any typing
				// comes from the layout.
				boolean enabled = !TextUtils.isEmpty(s.toString().trim());
				getView().findViewById(R.id.create).setEnabled(enabled);
			}
		};
	}
}
