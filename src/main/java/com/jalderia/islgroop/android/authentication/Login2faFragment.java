/*
 * Runs a server-driven login dialog: each round trip posts the values the user has entered, the
 * stored client storage and the last state string to a web API method, and the reply either
 * describes the next screen or carries a session id. onActivityCreated either submits a web-login
 * response taken from the launch intent or starts a fresh dialog. loginDialog sends the request; a
 * "challenge" reply goes to generateLoginDialogGUI, which turns each JSON interface item into
 * views in _layout. Every control writes into the shared args map through storeData, and buttons
 * call onButtonSubmit2fa, which sends args and clears it. A reply with "sid" ends the flow through
 * the host AuthenticatorActivity.
 */
package com.jalderia.islgroop.android.authentication;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.android.common.util.StringUtil;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.login2fa.ComboOption2fa;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.widget.ISLTextView;
import com.jalderia.islgroop.android.widget.TranslatedEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Login2faFragment extends ISLTrackedFragment
{
	private static final String TAG = "Login2faFragment";

	/**
	 * Key under which the encoded client storage is kept, both in _sessionStorage and in the app
	 * keychain.
	 */
	public static final String DIALOG_LOGIN_CLIENT_STORAGE = "login-dialog-client-storage";
	/**
	 * Web API method that every dialog round trip calls; the request always carries
	 * _loginDialogGUIv as "interface_version".
	 */
	public static final String WEBAPI_METHOD_LOGIN_DIALOG = "utils/login/dialog/1";
	private final String _loginDialogGUIv = "2";
	/**
	 * Customization switches read by generateLoginDialogGUI; this class never sets them to true,
	 * so only a subclass or other code could turn signup or remember-me off.
	 */
	private boolean _customizationDisableSignup = false;
	private boolean _customizationDisableRememberMe = false;

	/**
	 * In-memory copy of the client storage, read before the keychain so the value set in this
	 * session wins.
	 */
	private HashMap<String, String> _sessionStorage = new HashMap<>();

	/**
	 * State string from the last challenge, echoed back as "state" on the next call; it becomes
	 * empty when a challenge has no state or the user cancels.
	 */
	private String _responseState = "";

	private HashMap<String, String> args = new HashMap<>(); // all data from the gui is stored here and passed along as invocation arguments, see e.g. utils/login/dialog/1

	/**
	 * Holder for the generated dialog views; loginDialog empties it at the start of each round
	 * trip.
	 */
	private LinearLayout _layout;

	protected LinearLayout _signupLayout;

	/**
	 * Only the first input built while this is true gets focus; nothing sets it back to true, so
	 * inputs in later steps never request focus.
	 */
	private boolean requestFocus = true;

	private View _progressLayout;
	/**
	 * True while the current challenge has the "system-login-dialog" hint; onButtonSubmit2fa uses
	 * it to decide whether to save or delete the stored credentials.
	 */
	private boolean loginDialog = false;
	/**
	 * Whether saved credentials are used to prefill the username and password inputs and saved
	 * again on submit; set only when a challenge carries hints.
	 */
	private boolean useRememberMe = false;

	/**
	 * Text of the last "title" item, kept so onResume can apply it again.
	 */
	private String fragmentTitle;

	/**
	 * When true, the request asks the server not to show a forgot-password option by sending "0"
	 * instead of "1".
	 */
	protected boolean _customizationDisableForgotPassword = false;

	private static final String CONST_TITLE = "title";
	private static final String CONST_DESCRIPTION = "description";
	private static final String CONST_BUTTON = "button";

	private static final String CONST_ARGS = "args";
	private static final String CONST_CLIENT_STORAGE = "clientStorage";
	private static final String CONST_STATE = "state";
	private static final String CONST_CHALLENGE = "challenge";
	private static final String CONST_VALUE = "value";
	private static final String CONST_NAME = "name";
	private static final String CONST_TEXT = "text";
	private static final String CONST_VALUES = "values";
	private static final String CONST_DEFAULT = "default";
	private static final String CONST_STYLE = "style";
	private static final String CONST_LINK = "link";
	private static final String CONST_CHECKED = "checked";
	private static final String CONST_ACTION = "action";
	private static final String CONST_VERTICAL = "vertical";


	/**
	 * Keys shared by args, the keychain and, for REMEMBER_ME, the default shared preferences.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String REMEMBER_ME = "rememberMe";
	/**
	 * Credentials supplied from outside this class; they prefill the matching inputs only when
	 * args and the item default are empty, and onButtonSubmit2fa clears them.
	 */
	protected String intentUsername;
	protected String intentPassword;
	protected Account account;
	/**
	 * Credentials taken from the last request that held both a username and a password;
	 * loginDialog passes them to finishAuthentication when a session id arrives.
	 */
	private String enteredUsername;
	private String enteredPassword;

	/**
	 * Value of the REMEMBER_ME preference when the user never set it.
	 */
	public static final boolean DEFAULT_REMEMBER_ME = true;

	/**
	 * Feature flags; each branch below picks the newer or the older behaviour depending on
	 * enabled().
	 */
	Flag flag_2022_06_29_ISLGROOP_1286_edit_text_hints_fixed_android = new Flag( "2022-06-29 ISLGROOP-1286 edit text hints fixed android" );
	private Flag flag_2023_12_27_ISLGROOP_1371_fix_organization_combo_box = new Flag("2023-12-27 ISLGROOP-1371 fix organization combo box");
	private Flag flag_2024_10_11_ISLGROOP_1409_sso_organization_login_not_working_android = new Flag("2024-10-11 ISLGROOP-1409 sso organization login not working android");

	/**
	 * Inflates the layout and keeps the views the dialog code needs; the sign-up link casts the
	 * host to AuthenticatorActivity, so the fragment must live in that activity.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
		View view = inflater.inflate(R.layout.activity_login_activity2fa, container, false );
        _signupLayout = view.findViewById(R.id.linear_layout_signup);
		TextView signUpLink = view.findViewById(R.id.signup_link);
		signUpLink.setOnClickListener( v -> ((AuthenticatorActivity) getActivity()).showSignUpFragment( true ));
		_layout = view.findViewById(R.id.linear_layout_placeholder);
		_progressLayout = view.findViewById(R.id.progress_layout);

		return view;
    }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// Only on a fresh start: a web-login response in the intent is submitted directly;
		// otherwise a new dialog begins. When state is restored, neither runs and the layout stays
		// as inflated.
		if ( savedInstanceState == null )
		{
			if ( !parseWebLoginData( getActivity().getIntent() )) loginDialogStart();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Applies the server-supplied title again on each resume; until a "title" item arrives the
		// activity title stays as it is.
		if ( fragmentTitle != null )
			getActivity().setTitle( fromHtml( fragmentTitle ) );
	}

	/**
	 * Returns true only when the intent data has the scheme from R.string.url_scheme, the exact
	 * path "/__appweblogin__" and a non-empty "response" query parameter. Example: data
	 * "<scheme>://host/__appweblogin__?response=abc" stores "abc" under "appweblogin_response" in
	 * args and submits it; the same data with path "/other" returns false, so the caller starts a
	 * fresh dialog.
	 */
	protected boolean parseWebLoginData(Intent intent)
	{
		String url = intent.getDataString();
		if (url == null || url.isEmpty())
		{
			IslLog.i(TAG, "failed to get intent data");
			return false;
		}

		Uri uri = Uri.parse(url);
		if (uri == null)
		{
			IslLog.i(TAG, "failed to parse URI from intent data");
			return false;
		}

		String intentScheme = uri.getScheme();
		if (intentScheme == null || intentScheme.isEmpty())
		{
			IslLog.i(TAG, "failed to parse intent scheme");
			return false;
		}
		else
		{
			String urlscheme = getResources().getString(R.string.url_scheme);
			boolean isSchemeCorrect = intentScheme.equals(urlscheme);
			IslLog.i(TAG, "check if urlscheme is for appweblogin: " + isSchemeCorrect);
			if (isSchemeCorrect)
			{
				String urlPath = uri.getPath();
				// A wrong path is only logged; control falls to the final return false.
				if (urlPath == null || urlPath.isEmpty() || !urlPath.equals("/__appweblogin__"))
				{
					IslLog.i(TAG, "failed to parse correct url path");
				}
				else
				{
					String response = uri.getQueryParameter("response");
					if (response == null || response.isEmpty())
					{
						IslLog.i(TAG, "failed to parse response from intent data");
						return false;
					}
					else
					{
						IslLog.i(TAG, "successfully parsed appweblogin_response intent");
						// The response must be in args before submitting, because
						// onButtonSubmit2fa sends exactly what args holds.
						this.args.put("appweblogin_response", response);
						onButtonSubmit2fa();
						return true;
					}
				}
			}
		}
		return false;
	}

	private void loginDialogLogError(@NonNull String msg, @Nullable Exception e) {
		// The exception text is appended with no separator, so callers end their messages with ":
		// ".
		IslLog.w(TAG, msg + (e != null ? e.toString() : ""));
	}

	private void loginDialogSetClientStorage(@Nullable String encoded) {
		// Null, empty and too-long values (8192 characters or more) are ignored and the previous
		// stored value stays in place.
		if (encoded == null || encoded.isEmpty() || encoded.length() >= 8192  /* 8 KB */) {
			return;
		}

		_sessionStorage.put(DIALOG_LOGIN_CLIENT_STORAGE, encoded);
		App.getKeychain().put(DIALOG_LOGIN_CLIENT_STORAGE, encoded);
	}

	private String loginDialogGetClientStorage() {
		// The memory copy wins; the keychain is read only when memory has nothing, so the result
		// can still be null.
		String memory = _sessionStorage.get(DIALOG_LOGIN_CLIENT_STORAGE);
		if (memory == null || memory.isEmpty()) {
			memory = App.getKeychain().get(DIALOG_LOGIN_CLIENT_STORAGE);
		}
		return memory;
	}

	/**
	 * Builds a local challenge in the same shape the server sends: one error text and one "cancel"
	 * button labelled retry, so pressing it goes through onCancelClicked2fa and starts over. The
	 * empty state resets _responseState, and the empty hints object sets loginDialog and
	 * useRememberMe to false and hides signup. Failures here are only logged, because no other
	 * fallback screen exists.
	 */
	private void loginDialogGUIError(@NonNull String errMsg) {
		try {
			JSONArray arr = new JSONArray();
			JSONObject textItem = new JSONObject();
			textItem.accumulate("type", "text");
			textItem.accumulate("style", "error");
			textItem.accumulate("text", errMsg);
			arr.put(textItem);
			JSONObject buttonRow = new JSONObject();
			buttonRow.accumulate("type", "buttonrow");
			JSONArray buttons = new JSONArray();
			JSONObject button = new JSONObject();
			button.accumulate("action", "cancel");
			button.accumulate("text", Translations.t(R.string.x__retry));
			buttons.put(button);
			buttonRow.accumulate("buttons", buttons);
			arr.put(buttonRow);
			JSONObject root = new JSONObject();
			root.accumulate("state", "");
			root.accumulate("hints", new JSONObject());
			root.accumulate("interface", arr);
			generateLoginDialogGUI(root);
		} catch (Exception e) {
			e.printStackTrace();
			loginDialogLogError("error occurred while parsing the error response: ", e);
			IslLog.e(TAG, e.toString());
		}
	}

	private void loginDialogStart() {
		getActivity().setTitle(R.string.login_screen__log_in);
		try {
			JSONObject obj = new JSONObject();
			// Only this capability is set here; loginDialog adds the others to the same object.
			obj.accumulate("supports-u2f-v2", "0"); // U2F is not supported by this client
			loginDialog(obj);
		} catch (JSONException e) {
			e.printStackTrace();
			loginDialogLogError("error occurred while starting utils login procedure: ", e);
			loginDialogGUIError(Translations.t(R.string.x__auth_error)); // e.toString() is not internationalized
		}
	}

	/**
	 * Performs one round trip. It clears the old controls and hides signup first so only the
	 * progress view shows while waiting. It adds two capability keys to the caller's object, then
	 * sends args as a JSON string nested inside the outer parameters, with client storage and
	 * state beside it.
	 */
	private void loginDialog(final JSONObject args) {
		_layout.removeAllViews();
		_signupLayout.setVisibility( View.GONE );

		JSONObject params = new JSONObject();
		try {
			args.accumulate("supports-appweblogin-urlscheme", "1"); // android supports urlscheme
			args.accumulate("system-login-dialog-show-forgot-password", (_customizationDisableForgotPassword ? "0" : "1"));
			params.accumulate(CONST_ARGS, args.toString());
			params.accumulate(CONST_CLIENT_STORAGE, loginDialogGetClientStorage());
			params.accumulate(CONST_STATE, _responseState);
			params.accumulate("interface_version", _loginDialogGUIv);
			String userAgent = getActivity().getApplicationContext().getString( R.string.app_agent );
			params.accumulate("userAgent", userAgent);
			// Credentials are captured only when both keys are present, so a later step without
			// them keeps the earlier pair. Example: step one sends username and password, step two
			// sends only a code; the sid reply after step two still finishes with the step-one
			// credentials.
			if ( args.has( PASSWORD ) && args.has( USERNAME ))
			{
				enteredPassword = args.getString( PASSWORD );
				enteredUsername = args.getString( USERNAME );
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loginDialogLogError("error occurred while accumulating utils login call arguments: ", e);
			loginDialogGUIError(Translations.t(R.string.x__auth_error)); // e.toString() is not internationalized
			return;
		}

		_progressLayout.setVisibility(View.VISIBLE);
		// The activity is taken before the asynchronous call so the callback can use it.
		final AuthenticatorActivity activity = (AuthenticatorActivity) getActivity();
		HefaWebApi2.get().call(
				WEBAPI_METHOD_LOGIN_DIALOG,
				params.toString(),
				response -> {
					_progressLayout.setVisibility(View.GONE);
					try {
						// Client storage is saved before the rest is read, so it is kept even if
						// later parsing fails. A challenge takes precedence over "sid"; a reply
						// with neither leaves the cleared layout empty.
						if (response.has("clientStorage")) {
							loginDialogSetClientStorage(response.getString("clientStorage"));
						}
						if (response.has(CONST_CHALLENGE)) {
							generateLoginDialogGUI(response.getJSONObject(CONST_CHALLENGE));
						} else if (response.has("sid")) {
							// With this flag on, both values must be non-empty and are cleared
							// after use, and a guest gets an empty password. With it off, only
							// null is checked and a guest gets null. Example: username "" and
							// password "x" finish as "Guest" with the flag on, but as "" with
							// password "x" with it off.
							if (flag_2024_10_11_ISLGROOP_1409_sso_organization_login_not_working_android.enabled())
							{
								if (!StringUtil.isNullOrEmpty(enteredUsername) && !StringUtil.isNullOrEmpty(enteredPassword))
								{
									activity.finishAuthentication(enteredUsername, enteredPassword, response.getString("sid"));
									enteredUsername = null;
									enteredPassword = null;
								} else activity.finishAuthentication("Guest", "", response.getString("sid"));
							}
							else
							{
								if (enteredUsername != null && enteredPassword != null)
									activity.finishAuthentication(enteredUsername, enteredPassword, response.getString("sid"));
								else
									activity.finishAuthentication("Guest", null, response.getString("sid"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						loginDialogLogError("error occurred while parsing result from login ", e);
						loginDialogGUIError(Translations.t(R.string.x__auth_error));
					}
				},
				error -> {
					_progressLayout.setVisibility(View.GONE);
					// Network or API errors show their own message in the same error screen with a
					// retry button.
					loginDialogGUIError(error.niceMessage);
				},
				getActivity()
		);
	}

	/**
	 * Renders a challenge by appending views to _layout in the order of its "interface" items;
	 * unknown item types are skipped. A missing required key throws JSONException and a bad name
	 * throws from invalidId; both leave this method, and the callers catch and log them.
	 */
	private void generateLoginDialogGUI( JSONObject challenge ) throws Exception
	{
		if ( challenge.has( CONST_STATE ) ) {
			_responseState = challenge.getString( CONST_STATE );
		}
		else {
			_responseState = "";
		}
		JSONArray interfaceItems = challenge.getJSONArray( "interface" );
		loginDialog = false;
		boolean hasSignup = false;
		JSONObject hints = null;
		if ( challenge.has( "hints" ) ) hints = challenge.getJSONObject( "hints" );
		boolean useAsRememberMe = false;
		if ( hints != null)
		{
			// Signup shows only when "show-signup" parses as the number 1; a parse failure is
			// logged and signup stays hidden.
			if ( !_customizationDisableSignup && hints.has( "show-signup" ) )
			{
				try
				{
					long showSignup = hints.getLong( "show-signup" );
					hasSignup = showSignup == 1;
				}
				catch ( JSONException e )
				{
					e.printStackTrace();
					IslLog.e( TAG, "failed to parse show signup gui hint with error: " + e.getMessage() );
				}
			}
			if ( hints.has( "system-login-dialog" ) )
			{
				loginDialog = true;
				boolean hasUsername = false;
				boolean hasPassword = false;
				// Looks ahead for both a username and a password input, and stops as soon as both
				// are found.
				for ( int i = 0; i < interfaceItems.length(); ++i )
				{
					JSONObject obj = interfaceItems.getJSONObject( i );
					String type = obj.getString( "type" );
					if ( type.equals( "input" ) )
					{
						String name = obj.getString( "name" );
						if ( name.equals( USERNAME ) )
						{
							hasUsername = true;
							if ( hasPassword ) break;
						}
						if ( name.equals( PASSWORD ) )
						{
							hasPassword = true;
							if ( hasUsername ) break;
						}
					}
				}

				// Remember-me needs three things: the customization allows it, the REMEMBER_ME
				// preference is true (default true), and this screen has both inputs.
				if ( !_customizationDisableRememberMe &&
						PreferenceManager.getDefaultSharedPreferences( getActivity() ).getBoolean( REMEMBER_ME, DEFAULT_REMEMBER_ME ) )
				{
					useAsRememberMe = hasUsername && hasPassword;
				}
			}
			// without hints the previous remember-me state is kept
			useRememberMe = useAsRememberMe;
		}
		_signupLayout.setVisibility( hasSignup ? View.VISIBLE : View.GONE );

		Activity activity = getActivity();

		for ( int i = 0; i < interfaceItems.length(); ++i )
		{
			JSONObject obj = interfaceItems.getJSONObject( i );
			String type = obj.getString( "type" );
			if ( type.equals( "text" ) )
			{
				TextView textViewItem = new TextView( activity );
				LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				linParams.setMargins( 0, 0, 0, (int) pxFromDp( 25 ) );
				textViewItem.setLayoutParams( linParams );
				textViewItem.setText( fromHtml( obj.getString( CONST_TEXT ) ) );
				textViewItem.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );

				// Supported styles are normal, error, warning and link; any other style is logged
				// but the text is still added with the default look.
				if ( obj.getString( CONST_STYLE ).equals( "normal" ) )
				{
					textViewItem.setTextColor( ContextCompat.getColor( activity, R.color.text_color_black ) );
				}
				else if ( obj.getString( CONST_STYLE ).equals( "error" ) )
				{
					textViewItem.setBackgroundResource( R.drawable.error_background_box );
					textViewItem.setTextColor( ContextCompat.getColor( activity, R.color.text_color_error ) );
					textViewItem.setPadding( (int) pxFromDp( 15 ), (int) pxFromDp( 15 ), (int) pxFromDp( 15 ), (int) pxFromDp( 15 ) );
				}
				else if ( obj.getString( CONST_STYLE ).equals( "warning" ) )
				{
					textViewItem.setBackgroundResource( R.drawable.warning_background_box );
					textViewItem.setTextColor( ContextCompat.getColor( activity, R.color.text_color_warning ) );
					textViewItem.setPadding( (int) pxFromDp( 15 ), (int) pxFromDp( 15 ), (int) pxFromDp( 15 ), (int) pxFromDp( 15 ) );
				}
				else if ( obj.getString( CONST_STYLE ).equals( "link" ) )
				{
					// A link item must have a "link" key; tapping it opens that address with
					// ACTION_VIEW.
					final String link = obj.getString( CONST_LINK );
					textViewItem.setText( fromHtml( "<u>" + obj.getString( CONST_TEXT ) + "</u>" ) );
					textViewItem.setOnClickListener( v -> startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ) ) );
					// A ColorStateList uses the first entry whose states match, so the empty
					// fallback set must come last or pressed would never show.
					int[][] states = new int[][]{
							new int[]{ android.R.attr.state_pressed },
							new int[]{}
					};

					int[] colors = new int[]{
							getResources().getColor( R.color.focused_blue ),
							getResources().getColor( R.color.text_link )
					};

					textViewItem.setTextColor( new ColorStateList( states, colors ) );
				}
				else
				{
					IslLog.e( TAG, "unsupported visual element detected -> type: \"text\"; style: \"" + obj.getString( CONST_STYLE ) + "\" is not supported" );
				}
				_layout.addView( textViewItem );
			}
			else if ( type.equals( "combo" ) )
			{
				final String comboName = obj.getString( CONST_NAME );
				// Names and option values must pass invalidId, since they become keys and values
				// in args sent to the server.
				invalidId( comboName );

				String defaultId = obj.getString( CONST_DEFAULT );
				// The "default" key must exist. With the combo-box flag on, an empty default is
				// allowed; otherwise an empty default fails invalidId and aborts the whole render.
				if ( !flag_2023_12_27_ISLGROOP_1371_fix_organization_combo_box.enabled() || !defaultId.isEmpty())
					invalidId( defaultId );

				if ( obj.has( CONST_DESCRIPTION ) )
				{
					_layout.addView( addDescription( obj.getString( CONST_DESCRIPTION ) ) );
				}

				final Spinner dynamicSpinner = new Spinner( activity );
				LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				linParams.setMargins( 0, 0, 0, (int) pxFromDp( 20 ) );
				dynamicSpinner.setLayoutParams( linParams );

				// A value already in args, for example one kept from an earlier round, takes
				// precedence over the server default.
				String current = args.containsKey( comboName ) ? args.get( comboName ) : defaultId;
				final List<ComboOption2fa> spinnerArray = new ArrayList<>();
				final List<Spanned> spinnerTextArray = new ArrayList<>();

				JSONArray combos;
				// "values" is read with getString and parsed as JSON array text. With the
				// combo-box flag on, a missing key gives an empty list instead of an exception.
				if (flag_2023_12_27_ISLGROOP_1371_fix_organization_combo_box.enabled())
					combos = new JSONArray( obj.has( CONST_VALUES ) ? obj.getString( CONST_VALUES ) : "[]" );
				else
					combos = new JSONArray( obj.getString( CONST_VALUES ) );
				// Index of the option whose value equals the current value. Example: values a, b,
				// c with current "b" gives 1; no match selects the first option.
				int match = -1;
				for ( int j = 0; j < combos.length(); ++j )
				{
					JSONObject item = combos.getJSONObject( j );
					invalidId( item.getString( CONST_VALUE ) );
					ComboOption2fa option = new ComboOption2fa( item.getString( CONST_VALUE ), fromHtml( item.getString( CONST_TEXT ) ) );
					if ( item.getString( CONST_VALUE ).equals( current ) ) match = j;
					spinnerArray.add( option );
					spinnerTextArray.add( option.getText() );
				}

				final ArrayAdapter<Spanned> spinnerArrayAdapter = new ArrayAdapter<Spanned>( activity, android.R.layout.simple_spinner_item, spinnerTextArray );
				spinnerArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				dynamicSpinner.setAdapter( spinnerArrayAdapter );
				if ( match != -1 ) dynamicSpinner.setSelection( match );
				else dynamicSpinner.setSelection( 0 );

				dynamicSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
					{
						// The option and text lists are filled in the same order, so the selected
						// position finds the option that carries the value to store.
						ComboOption2fa option = spinnerArray.get( position );
						storeData( comboName, option.getValue() );
					}

					@Override
					public void onNothingSelected( AdapterView<?> adapterView )
					{
					}
				} );

				_layout.addView( dynamicSpinner );
			}
			else if ( type.equals( "radio" ) )
			{
				final String radioName = obj.getString( CONST_NAME );
				invalidId( radioName );

				if ( obj.has( CONST_DESCRIPTION ) )
				{
					_layout.addView( addDescription( obj.getString( CONST_DESCRIPTION ) ) );
				}

				final RadioGroup radioGroup = new RadioGroup( activity );
				// The group's tag holds the item name and each button's tag holds its value; the
				// change listener reads both tags to build the args entry.
				radioGroup.setTag( obj.getString( CONST_NAME ) );
				LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				linParams.setMargins( 0, 0, 0, (int) pxFromDp( 20 ) );
				radioGroup.setLayoutParams( linParams );
				// Unlike a combo, "default" is optional here; a value in args replaces it.
				String current = obj.has( CONST_DEFAULT ) ? obj.getString( CONST_DEFAULT ) : "";
				if ( args.containsKey( obj.getString( CONST_NAME ) ) ) current = args.get( obj.getString( CONST_NAME ) );

				JSONArray radios = obj.getJSONArray( CONST_VALUES );
				for ( int j = 0; j < radios.length(); ++j )
				{
					JSONObject radioItem = radios.getJSONObject( j );
					invalidId( radioItem.getString( CONST_VALUE ) );
					RadioButton rb = new RadioButton( activity );
					LinearLayout.LayoutParams linParamsRadio = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
					rb.setLayoutParams( linParamsRadio );
					rb.setTag( radioItem.getString( CONST_VALUE ) );
					rb.setText( fromHtml( radioItem.getString( CONST_TEXT ) ) );
					radioGroup.addView( rb );
					// The check is made after addView because the group gives each child without
					// an id a generated one when it is added; before that, rb.getId() would be
					// NO_ID.
					if ( current.equals( radioItem.getString( CONST_VALUE ) ) ) radioGroup.check( rb.getId() );
				}

				radioGroup.setOnCheckedChangeListener( (group, checkedId) -> storeData( group.getTag().toString(), group.findViewById( group.getCheckedRadioButtonId() ).getTag().toString() ) );
				_layout.addView( radioGroup );
			}
			else if ( type.equals( "check" ) )
			{
				final String checkName = obj.getString( CONST_NAME );
				invalidId( checkName );

				CheckBox cb = new CheckBox( activity );
				LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				linParams.setMargins( 0, 0, 0, (int) pxFromDp( 20 ) );
				cb.setLayoutParams( linParams );
				cb.setText( fromHtml( obj.getString( CONST_TEXT ) ) );

				// The listener is attached before the initial setChecked, so a value restored from
				// args is written back through it.
				cb.setOnCheckedChangeListener( (buttonView, isChecked) -> storeData( checkName, String.valueOf( buttonView.isChecked() ? 1 : 0 ) ) );

				if ( args.containsKey( checkName ) ) cb.setChecked( args.get( checkName ).equals( "1" ) );
				else
				{
					// "checked" must be present as an integer. The value is stored explicitly
					// because setChecked(false) on a box that is already unchecked fires no
					// listener. Example: checked 0 still stores "0".
					cb.setChecked( obj.getInt( CONST_CHECKED ) == 1 );
					storeData( checkName, String.valueOf( cb.isChecked() ? 1 : 0 ) );
				}

				_layout.addView( cb );
			}
			else if ( type.equals( "input" ) )
			{
				final String inputName = obj.getString( CONST_NAME );
				invalidId( inputName );

				final TranslatedEditText inputEditText;
				ISLTextView editTextLayout = null;

				// With the edit-text-hint flag on, the input lives inside an ISLTextView wrapper
				// and its inner edit_text is used; otherwise a bare TranslatedEditText is added.
				if ( flag_2022_06_29_ISLGROOP_1286_edit_text_hints_fixed_android.enabled() )
				{
					editTextLayout = new ISLTextView( activity );
					inputEditText = editTextLayout.findViewById( R.id.edit_text );
				}
				else
				{
					inputEditText = new TranslatedEditText( activity );
				}

				// The frame layout parameters apply only inside the ISLTextView wrapper.
				if ( flag_2023_12_27_ISLGROOP_1371_fix_organization_combo_box.enabled() && flag_2022_06_29_ISLGROOP_1286_edit_text_hints_fixed_android.enabled() )
				{
					FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
					frameParams.setMargins( 0, (int) pxFromDp( 17 ), 0, (int) pxFromDp( 8 ) );
					inputEditText.setLayoutParams( frameParams );

					TextView placeholder = editTextLayout.findViewById( R.id.placeholder );
					frameParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, (int) pxFromDp( 16 ) );
					frameParams.setMargins( 0, 0, 0, 0);
					placeholder.setLayoutParams( frameParams );
				}
				else
				{
					// The wrapper gets no bottom margin, while a bare edit text gets a 20 dp
					// bottom margin.
					LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
					if ( flag_2022_06_29_ISLGROOP_1286_edit_text_hints_fixed_android.enabled() )
					{
						linParams.setMargins( 0, 0, 0, 0 );
						editTextLayout.setLayoutParams( linParams );
					}
					else
					{
						linParams.setMargins( 0, 0, 0, (int) pxFromDp( 20 ) );
						inputEditText.setLayoutParams( linParams );
					}
				}

				if ( requestFocus )
				{
					inputEditText.requestFocus();
					requestFocus = false;
				}

				// "description" is required and becomes the hint on whichever view shows it.
				if ( flag_2022_06_29_ISLGROOP_1286_edit_text_hints_fixed_android.enabled() )
				{
					editTextLayout.setHint( fromHtml( obj.getString( CONST_DESCRIPTION ) ) );
				}
				else
				{
					inputEditText.setHint( fromHtml( obj.getString( CONST_DESCRIPTION ) ) );
				}

				// Each edit stores the full current text, so args always holds the latest value
				// under the input name.
				inputEditText.addTextChangedListener( new TextWatcher()
				{
					public void afterTextChanged( Editable s )
					{
						storeData( inputName, inputEditText.getText().toString() );
					}

					public void beforeTextChanged( CharSequence s, int start, int count, int after )
					{
					}

					public void onTextChanged( CharSequence s, int start, int before, int count )
					{
					}
				} );

				// Prefill order: a value in args, then a non-empty "default" (a required key),
				// then for username or password the external credential, then the keychain value
				// if remember-me is on. The text watcher is already attached, so any prefilled
				// text also lands in args.
				if ( args.containsKey( inputName ) || !stringIsNullOrEmpty( obj.getString( CONST_DEFAULT ) ) )
				{
					inputEditText.setText( fromHtml( args.containsKey( obj.getString( CONST_NAME ) ) ? args.get( obj.getString( CONST_NAME ) ) : obj.getString( CONST_DEFAULT ) ) );
				}
				else if ( obj.getString( CONST_NAME ).equals( USERNAME ))
				{
					if ( !TextUtils.isEmpty( intentUsername ))
						inputEditText.setText( intentUsername );
					else if (useRememberMe)
						inputEditText.setText( App.getKeychain().get( USERNAME ) );
				}
				else if (obj.getString( CONST_NAME ).equals( PASSWORD ))
				{
					if ( !TextUtils.isEmpty( intentPassword ))
						inputEditText.setText( intentPassword );
					else if (useRememberMe)
						inputEditText.setText( App.getKeychain().get( PASSWORD ) );
				}

				// A "password" style sends "__secret_<name>" = "1" along with the value. The
				// typeface is set after the input type because the password variation switches the
				// view to a monospace face.
				if ( obj.getString( CONST_STYLE ).equals( "password" ) )
				{
					storeData( "__secret_" + inputName, "1" );
					inputEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
					inputEditText.setTypeface( Typeface.SANS_SERIF, Typeface.NORMAL );
				}

				if ( flag_2022_06_29_ISLGROOP_1286_edit_text_hints_fixed_android.enabled() )
				{
					_layout.addView( editTextLayout );
				}
				else
				{
					_layout.addView( inputEditText );
				}
			}
			else if ( type.equals( "buttonrow" ) )
			{
				JSONArray buttons = obj.getJSONArray( "buttons" );
				for ( int j = 0; j < buttons.length(); ++j )
				{
					// Each button either has a name and value, which are stored in args before
					// submitting, or only an action, where "cancel" restarts the dialog and any
					// other action submits. The three strings are kept as view tags so one
					// listener body serves every button.
					JSONObject wrapperObj = buttons.getJSONObject( j );
					String nameVal, valueOfObject, actionVal;
					nameVal = valueOfObject = actionVal = "";

					if ( wrapperObj.has( CONST_NAME ) )
					{
						nameVal = wrapperObj.getString( CONST_NAME );
						valueOfObject = wrapperObj.getString( CONST_VALUE );
						invalidId( nameVal );
						invalidId( valueOfObject );
					}
					else
					{
						actionVal = wrapperObj.getString( CONST_ACTION );
					}

					if ( wrapperObj.has( "styleLink" ) )
					{
						TextView linkButtonView = new TextView( activity );
						// The combo-box flag decides whether the link text is underlined here and
						// whether it gets vertical margins.
						if ( flag_2023_12_27_ISLGROOP_1371_fix_organization_combo_box.enabled() )
						{
							linkButtonView.setText( fromHtml( wrapperObj.getString( CONST_TEXT ) ) );
						}
						else
						{
							linkButtonView.setText( fromHtml( "<u>" + wrapperObj.getString( CONST_TEXT ) + "</u>" ) );
						}
						linkButtonView.setTag( R.id.button_name_id, nameVal );
						linkButtonView.setTag( R.id.button_value_id, valueOfObject );
						linkButtonView.setTag( R.id.button_action_id, actionVal );
						linkButtonView.setOnClickListener( v -> {
							if ( stringIsNullOrEmpty( (String) v.getTag( R.id.button_name_id ) ) )
							{
								if ( v.getTag( R.id.button_action_id ).equals( "cancel" ) )
								{
									onCancelClicked2fa();
								}
								else
								{
									onButtonSubmit2fa();
								}
							}
							else
							{
								storeData( (String) v.getTag( R.id.button_name_id ), (String) v.getTag( R.id.button_value_id ) );
								onButtonSubmit2fa();
							}
						} );
						linkButtonView.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
						if ( flag_2023_12_27_ISLGROOP_1371_fix_organization_combo_box.enabled() )
						{
							layoutParams.setMargins( 0, (int) pxFromDp( 12 ), 0, (int) pxFromDp( 12 ) );
						}

						// "styleExpand" centers the link; otherwise it is aligned to the end.
						if ( wrapperObj.has( "styleExpand" ) )
						{
							layoutParams.gravity = Gravity.CENTER;
							linkButtonView.setLayoutParams( layoutParams );
						}
						else
						{
							layoutParams.gravity = Gravity.END;
							linkButtonView.setLayoutParams( layoutParams );
						}

						int[][] states = new int[][]{
								new int[]{ android.R.attr.state_pressed },
								new int[]{}
						};

						int[] colors = new int[]{
								getResources().getColor( R.color.focused_blue ),
								getResources().getColor( R.color.text_link )
						};

						linkButtonView.setTextColor( new ColorStateList( states, colors ) );

						_layout.addView( linkButtonView );
					}
					else
					{
						Button button;
						// "styleHighlight" picks the primary button style and anything else picks
						// the secondary one; passing 0 as the default style attribute leaves the
						// look to the wrapped theme style.
						if ( wrapperObj.has( "styleHighlight" ) )
						{
							button = new Button(new ContextThemeWrapper(activity, R.style.isl_primary_button), null, 0);
						}
						else
						{
							button = new Button(new ContextThemeWrapper(activity, R.style.isl_secondary_button), null, 0);
						}
						button.setText( fromHtml( wrapperObj.getString( CONST_TEXT ) ) );
						button.setTag( R.id.button_name_id, nameVal );
						button.setTag( R.id.button_value_id, valueOfObject );
						button.setTag( R.id.button_action_id, actionVal );
						button.setOnClickListener( v -> {
							if ( stringIsNullOrEmpty( (String) v.getTag( R.id.button_name_id ) ) )
							{
								if ( v.getTag( R.id.button_action_id ).equals( "cancel" ) )
								{
									onCancelClicked2fa();
								}
								else
								{
									onButtonSubmit2fa();
								}
							}
							else
							{
								storeData( (String) v.getTag( R.id.button_name_id ), (String) v.getTag( R.id.button_value_id ) );
								onButtonSubmit2fa();
							}
						} );
						_layout.addView( button );
					}

				}
			}
			else if ( type.equals( "hidden" ) )
			{
				String inputName = obj.getString( CONST_NAME );
				invalidId( inputName );

				// The server value is always stored first, and some names then replace it with
				// values from the device.
				String val = obj.getString( CONST_VALUE );
				storeData( inputName, val );

				if ( inputName.equals( "appweblogin_info_title" ) )
				{
					storeData( inputName, getString( R.string.app_name ) );
				}
				else if ( inputName.equals( "appweblogin_info_user" ) )
				{
					storeData( inputName, "" );
				}
				else if ( inputName.equals( "appweblogin_info_device" ) )
				{
					// Example: manufacturer "M", model "P", release "R" give "M P Android R"; a
					// null manufacturer becomes an empty string.
					String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
					String dev = manufacturer + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
					storeData( inputName, dev );
				}
				else if ( inputName.equals( "appweblogin_method_urlscheme" ) )
				{
					storeData( obj.getString( CONST_NAME ), getResources().getString( R.string.url_scheme ) );
				}
				else if ( inputName.equals( "appweblogin_request_url" ) )
				{
					// This opens the request address outside the app; the server value stays
					// stored in args under the same name.
					String url = obj.getString( CONST_VALUE );
					if ( url == null || url.isEmpty() )
					{
						IslLog.w( TAG, "app web login URL is invalid" );
					}
					else
					{
						startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
					}
				}
				else if ( inputName.equals( "appweblogin_response" ) )
				{
					// delivered by intent -- do nothing here
				}

				// This is a separate check, so the u2f value is still stored above before the log
				// line.
				if ( inputName.equals( "u2f_sign_request" ) )
				{
					IslLog.i( TAG, "unsupported element detected: type: \"u2f_sign_request\" is NOT supported" );
				}
			}
			else if ( type.equals( "title" ) )
			{
				// Kept in the field so onResume can apply the title again.
				fragmentTitle = obj.getString( CONST_TEXT );
				getActivity().setTitle( fromHtml( fragmentTitle ) );
			}
			else if ( type.equals( "chooser" ) )
			{
				// "choices" is read as text and parsed; every option name and value is validated
				// before anything is drawn for it.
				JSONArray choices = new JSONArray( obj.getString( "choices" ) );
				for ( int j = 0; j < choices.length(); ++j )
				{
					JSONObject option = choices.getJSONObject( j );
					invalidId( option.getString( CONST_NAME ) );
					invalidId( option.getString( CONST_VALUE ) );
					// The vertical form draws tappable rows with a line above each row and one
					// more after the last row; the other form draws a title, a description and a
					// button for each option. Either way a tap stores name = value and submits.
					if ( obj.has( CONST_VERTICAL ) )
					{
						_layout.addView( drawBorderLine() );
						RelativeLayout rowLayout = new RelativeLayout( activity );
						rowLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
						TextView textView = new TextView( activity );
						textView.setPadding( (int) pxFromDp( 13 ), (int) pxFromDp( 10 ), (int) pxFromDp( 13 ), (int) pxFromDp( 10 ) );
						textView.setText( fromHtml( option.getString( "description" ) ) );
						textView.setTextColor( ContextCompat.getColor( activity, R.color.text_color_log ) );
						rowLayout.addView( textView );
						// The text width is set once, after the first layout, to the row width
						// minus 62 raw pixels to leave room for the arrow; the listener removes
						// itself so it runs only once.
						rowLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@Override
							public void onGlobalLayout()
							{
								rowLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
								textView.setWidth( rowLayout.getWidth() - 62 );
							}
						} );
						// The cast works only after addView, because the RelativeLayout creates
						// its own kind of layout params for the child when it is added.
						RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) textView.getLayoutParams();
						layout.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
						textView.setLayoutParams( layout );
						ImageView imageView = new ImageView( activity );
						imageView.setPadding( (int) pxFromDp( 13 ), (int) pxFromDp( 10 ), (int) pxFromDp( 13 ), (int) pxFromDp( 10 ) );
						imageView.setImageResource( R.drawable.arrow_up );
						DrawableCompat.setTint( imageView.getDrawable(), ContextCompat.getColor( activity, R.color.black_overlay ) );
						// The up arrow rotated by 90 degrees points right, marking the row as a
						// step forward.
						imageView.setRotation( 90f );
						rowLayout.addView( imageView );
						layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
						layout.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
						layout.addRule( RelativeLayout.CENTER_VERTICAL );
						imageView.setLayoutParams( layout );
						rowLayout.setClickable( true );
						rowLayout.setTag( R.id.row_name_id, option.getString( CONST_NAME ) );
						rowLayout.setTag( R.id.row_value_id, option.getString( CONST_VALUE ) );
						// The pressed entry comes first because a StateListDrawable uses the first
						// matching state; the empty set is the fallback.
						StateListDrawable drawable = new StateListDrawable();
						drawable.addState( new int[]{ android.R.attr.state_pressed }, ContextCompat.getDrawable( activity, R.color.button_regular_pressed ) );
						drawable.addState( new int[]{}, ContextCompat.getDrawable( activity, R.color.window_background ) );
						rowLayout.setBackground( drawable );
						rowLayout.setOnClickListener( v -> {
							storeData( (String) v.getTag( R.id.row_name_id ), (String) v.getTag( R.id.row_value_id ) );
							onButtonSubmit2fa();
						} );
						_layout.addView( rowLayout );
						if ( j == choices.length() - 1 )
						{
							_layout.addView( drawBorderLine() );
						}
					}
					else
					{
						TextView titleTextView = new TextView( activity );
						titleTextView.setText( fromHtml( option.getString( CONST_TITLE ) ) );
						titleTextView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22 );
						titleTextView.setTextColor( ContextCompat.getColor( activity, R.color.text_color_log ) );
						titleTextView.setTypeface( null, Typeface.BOLD );
						LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
						linParams.setMargins( 0, (int) pxFromDp( 20 ), 0, (int) pxFromDp( 10 ) );
						titleTextView.setLayoutParams( linParams );

						TextView descriptionTextView = new TextView( activity );
						descriptionTextView.setText( fromHtml( option.getString( CONST_DESCRIPTION ) ) );
						descriptionTextView.setTextColor( ContextCompat.getColor( activity, R.color.text_color_log ) );
						LinearLayout.LayoutParams linParamsDescription = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
						linParamsDescription.setMargins( 0, 0, 0, (int) pxFromDp( 8.75f ) );

						descriptionTextView.setLayoutParams( linParamsDescription );

						Button button = new Button( activity );
						button.setText( fromHtml( option.getString( CONST_BUTTON ) ) );
						button.setTag( R.id.chooser_button_name_id, option.getString( CONST_NAME ) );
						button.setTag( R.id.chooser_button_value_id, option.getString( CONST_VALUE ) );

						LinearLayout.LayoutParams linParamsButton = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
						linParamsButton.setMargins( 0, 0, 0, (int) pxFromDp( 20 ) );
						button.setLayoutParams( linParamsButton );
						button.setOnClickListener( v -> {
							storeData( (String) v.getTag( R.id.chooser_button_name_id ), (String) v.getTag( R.id.chooser_button_value_id ) );
							onButtonSubmit2fa();
						} );
						_layout.addView( titleTextView );
						_layout.addView( descriptionTextView );
						_layout.addView( button );
					}
				}
			}
			else if (type.equals("separator")) {
				// A 1 dp line with 10 dp above and 20 dp below.
				View separatorView = new View(activity);
				LinearLayout.LayoutParams linParamsDynamic = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) pxFromDp( 1 ));
				linParamsDynamic.setMargins( 0, (int) pxFromDp( 10 ), 0, (int) pxFromDp( 20 ) );
				separatorView.setLayoutParams( linParamsDynamic );
				separatorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.separator_line));
				_layout.addView( separatorView );
			}
		}
	}

	private View drawBorderLine() {
		View view = new View(getActivity());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) pxFromDp(1)));
		view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_line));
		return view;
	}

	/**
	 * Text shown above a combo or radio group, with a 5 dp gap below.
	 */
	private TextView addDescription( String text )
	{
		TextView descriptionTextView = new TextView( getActivity() );
		descriptionTextView.setText( fromHtml( text ) );
		descriptionTextView.setTextColor( ContextCompat.getColor( getActivity(), R.color.text_color_black ) );

		LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		linParams.setMargins( 0, 0, 0, (int) pxFromDp( 5 ) );
		descriptionTextView.setLayoutParams( linParams );

		return descriptionTextView;
	}

	/**
	 * Accepts only a letter or underscore followed by letters, digits or underscores, and throws
	 * otherwise. Example: "org_1" passes, while "1org", "a-b" and "" throw. The exception aborts
	 * the render in generateLoginDialogGUI.
	 */
	private void invalidId( String id ) throws RuntimeException
	{
		final Pattern re = Pattern.compile( "^[_a-zA-Z][_a-zA-Z0-9]*$" );
		Matcher matcher = re.matcher( id );
		if ( matcher.find() && id.length() != 0 )
		{
			return;
		}
		throw new RuntimeException( "invalid element id: " + id );
	}

	/**
	 * A later write with the same name replaces the earlier value.
	 */
	private void storeData( String name, String value )
	{
		args.put( name, value );
	}

	private void onButtonSubmit2fa()
	{
		// Only on a system login screen: with remember-me on, the entered username and password go
		// to the keychain; otherwise any saved pair is removed.
		if ( loginDialog )
		{
			if ( useRememberMe )
			{
				App.getKeychain().put( USERNAME, args.get( USERNAME ) );
				App.getKeychain().put( PASSWORD, args.get( PASSWORD ) );
			}
			else
			{
				App.getKeychain().remove( USERNAME );
				App.getKeychain().remove( PASSWORD );
			}
		}

		// External credentials prefill only until the first submit.
		intentUsername = null;
		intentPassword = null;

		// args is copied into the JSON before it is cleared, so the next screen's controls start
		// from their own defaults rather than from values entered on this step.
		JSONObject obj = new JSONObject( args );
		args.clear();
		loginDialog( obj );
	}

	private void onCancelClicked2fa()
	{
		// Clearing the state makes the next request a fresh start rather than a continuation.
		_responseState = "";
		loginDialogStart();
	}

	private float pxFromDp( float dp )
	{
		// Multiplies by the display density. Example: 25 dp at density 2.0 gives 50 px; callers
		// cast to int, which drops the fraction, so 8.75 dp at 1.5 gives 13.
		return dp * getResources().getDisplayMetrics().density;
	}

	private Spanned fromHtml( String input )
	{
		// On API 24 and later the legacy mode keeps the old parsing; older devices use the
		// single-argument method.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml( input, Html.FROM_HTML_MODE_LEGACY ) : Html.fromHtml( input );
	}

	private static boolean stringIsNullOrEmpty( @Nullable String value )
	{
		return value == null || value.isEmpty();
	}
}
