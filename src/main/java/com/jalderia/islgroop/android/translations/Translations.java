/*
 * Translates the app's UI strings at run time through native methods and tracks which language is
 * active. Each string resource id is tied to a screen label in a static table. A lookup by id or
 * by the string's text finds that label, passes the label and text to the native translate call,
 * and fills %1%-style placeholders in the answer. init must run first: it builds the text-to-label
 * table, copies the bundled translation file into private storage when absent, loads it natively,
 * caches the language list and applies the saved language preference, after which preference edits
 * switch the language and notify listeners.
 */
package com.jalderia.islgroop.android.translations;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * All state is static, so one active language and one translation file are shared by the whole
 * process.
 */
public class Translations {

    /**
     * Name of the copied translation file in the private translations directory; init checks for
     * it to decide whether the bundled raw resource has to be exported again.
     */
    private static final String TRANS_FILENAME = "isl_groop_isl_groop_mobile__1";

    /**
     * Maps a string resource id to the screen label the native translator groups that string
     * under; it is filled once by the static block below and only read afterwards.
     */
    private static final SparseArray<String> contexts = new SparseArray<>();

    /**
     * Same labels keyed by the resource text instead of the id, so t(CharSequence) can translate
     * strings that are already resolved, such as preference titles. init fills it from contexts
     * using the texts the resources had at that moment.
     */
    private static final HashMap<String, String> s2Contexts = new HashMap<>();

    /**
     * Callbacks run by updateCurrentLanguage after the active language changes; an object added
     * twice is kept twice and runs once per registration.
     */
    private static final ArrayList<LanguageChangedListener> mLanguageChangeListeners = new
        ArrayList<>();

    private static final HashMap<String, String> mSysToISLLanguage = new HashMap<>();

    /**
     * Code last passed to setLang; null until the first update, so the first resolved value always
     * counts as a change.
     */
    private static String mCurrentLanguage;

    /**
     * Languages reported by the native side and cached by getLanguages; updateCurrentLanguage and
     * getLanguageNativeStr iterate it and need it filled first.
     */
    private static Language[] mLanguages;

    // Map for certain languages with country code.
    // i.e. Id: pt, System: pt_BR => ISL: ptbr
    static {
        mSysToISLLanguage.put("pt_BR", "ptbr");
    }

    /**
     * Used when the preference selects the system language but the device language has no entry in
     * mLanguages.
     */
    private static final String FALLBACK_LANGUAGE = "en";

    /**
     * Held in a static field, so the listener object stays referenced for the life of the class
     * while registered. Any key other than the language preference is ignored.
     */
    private static OnSharedPreferenceChangeListener languageChangedListener = new
            OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                    Context ctx = App.app;
                    if (key.equals(ctx.getString(R.string.pref_key_language))) {
                        // The local switch happens first, so by the time updateLanguage runs,
                        // mCurrentLanguage and the native language already hold the new value.
                        updateCurrentLanguage(ctx, sharedPreferences.getString(ctx.getString(R
                            .string.pref_key_language), null));
                        HefaWebApi2.get().updateLanguage();
                    }
                }
            };

    static {
        // Each entry ties a string id to its screen label, and many ids share one label; for
        // example, R.string.x__ok and R.string.x__cancel both map to "Dialog". An id absent from
        // this table is never translated: both t paths return its text unchanged. SparseArray.put
        // replaces an earlier value for the same id.
        contexts.put(R.string.x__client_error_invalid_type,
            "Client error");

        contexts.put(R.string.settings__header_flags,
            "flags");
        contexts.put(R.string.settings__flags_consent_aware,
            "flags");
        contexts.put(R.string.settings__flags_consent_aware_msg,
            "flags");

        contexts.put(R.string.menu_screen__join,
            "Menu screen");
        contexts.put(R.string.menu_screen__about,
            "Menu screen");
        contexts.put(R.string.menu_screen__settings,
            "Menu screen");
        contexts.put(R.string.menu_screen__log_out,
            "Menu screen");

        contexts.put(R.string.meeting_menu__participants,
            "Meeting menu");
        contexts.put(R.string.meeting_menu__settings,
            "Meeting menu");
        contexts.put(R.string.meeting_menu__leave_meeting,
            "Meeting menu");

        contexts.put(R.string.settings__settings,
            "Settings");
        contexts.put(R.string.settings__header_profile,
            "Settings");
        contexts.put(R.string.settings__header_connection,
            "Settings");
        contexts.put(R.string.settings__header_additional,
            "Settings");
        contexts.put(R.string.settings__title_nickname,
            "Settings");
        contexts.put(R.string.settings__title_server_address,
            "Settings");
        contexts.put(R.string.settings__title_server_port,
            "Settings");
        contexts.put(R.string.settings__title_server_enable_http,
            "Settings");
        contexts.put(R.string.settings__title_server_enable_https,
            "Settings");
        contexts.put(R.string.settings__title_language,
            "Settings");

        contexts.put(R.string.welcome_screen__session_code,
            "Welcome screen");
        contexts.put(R.string.welcome_screen__join,
            "Welcome screen");
        contexts.put(R.string.welcome_screen__login,
            "Welcome screen");

        contexts.put(R.string.x__only_one_account_is_allowed,
            "Android settings");

        contexts.put(R.string.forgot_password_screen__email,
            "Forgot password screen");
        contexts.put(R.string.forgot_password_screen__forgot_password_title,
            "Forgot password screen");

        contexts.put(
            R.string.login_screen_forgot_password_hosted_recovery__recovering_password,
            "Login screen forgot password hosted recovery");
        contexts.put(R.string.x__reset_password,
            "Login screen forgot password hosted recovery");

        contexts.put(
            R.string.login_screen_forgot_password_server_info__to_recover_contact_admin,
            "Login screen forgot password server info");

        contexts.put(R.string.sign_up_screen__sign_up,
            "Sign up screen");
        contexts.put(R.string.sign_up_screen__email,
            "Sign up screen");
        contexts.put(R.string.sign_up_screen__choose_password,
            "Sign up screen");
        contexts.put(R.string.sign_up_screen__repeat_password,
            "Sign up screen");
        contexts.put(R.string.sign_up_screen__signing_up,
            "Sign up screen");

        contexts.put(
            R.string.sign_up_screen_password_mismatch__passwords_do_not_match,
            "Sign up screen password mismatch");

        contexts.put(R.string.login_screen__logging_in,
            "Login screen");
        contexts.put(R.string.login_screen__password,
            "Login screen");
        contexts.put(R.string.login_screen__forgot_password,
            "Login screen");
        contexts.put(R.string.login_screen__log_in,
            "Login screen");
        contexts.put(R.string.login_screen__no_account_text,
            "Login screen");
        contexts.put(R.string.login_screen__signup_hint,
            "Login screen");

        contexts.put(R.string.x__unable_to_play_video_network_error,
            "Introduction video dialog");
        contexts.put(R.string.x__unable_to_play_video,
            "Introduction video dialog");

        contexts.put(R.string.meetings_list__meetings,
            "Meetings list");
        contexts.put(R.string.meetings_list__updating,
            "Meetings list");

        contexts.put(R.string.meetings_list_empty__no_meetings,
            "Meetings list empty");

        contexts.put(R.string.meetings_list_add_meeting__create,
            "Meetings list add meeting");

        contexts.put(R.string.x__refresh,
            "Meetings list refresh tooltip");
        contexts.put(R.string.x__create_a_meeting,
            "Meetings list create meeting tooltip");
        contexts.put(R.string.x__meeting_title,
            "Meetings list create meeting");

        contexts.put(R.string.meeting_detail_screen__share,
            "Meeting detail screen");
        contexts.put(R.string.meeting_detail_screen__details,
            "Meeting detail screen");
        contexts.put(R.string.meeting_detail_screen__join,
            "Meeting detail screen");

        contexts.put(R.string.about_screen__about_text,
            "About screen");

        contexts.put(R.string.join_session_screen__session_code,
            "Join session screen");
        contexts.put(R.string.join_session_screen__join,
            "Join session screen");
        contexts.put(R.string.welcome_screen__instruction,
            "Join session screen");

        contexts.put(R.string.x__you_have_been_kicked_out,
            "Meeting kicked out");

        contexts.put(
            R.string.x__meeting_video_microphone_disabled__your_microphone_is_now_muted,
            "Meeting video microphone disabled");
        contexts.put(
            R.string.x__meeting_video_microphone_enabled__your_microphone_is_now_enabled,
            "Meeting video microphone enabled");

        contexts.put(R.string.x__you_have_been_promoted_to_host,
            "Meeting promoted to host");
        contexts.put(R.string.x__you_have_been_promoted_to_presenter,
            "Meeting promoted to presenter");
        contexts.put(R.string.x__you_have_been_demoted_to_presenter,
            "Meeting demoted to presenter");
        contexts.put(R.string.x__you_have_been_demoted_to_guest,
            "Meeting demoted to guest");

        contexts.put(R.string.x__leave_this_meeting,
            "Meeting leave dialog");

        contexts.put(R.string.participants_list_screen__role_guest,
            "Participants list screen");
        contexts.put(R.string.participants_list_screen__role_presenter,
            "Participants list screen");
        contexts.put(R.string.participants_list_screen__role_host,
            "Participants list screen");

        contexts.put(
            R.string.meeting_list_connecting__meetings_list_connecting__connecting_to_meeting,
            "Meetings list connecting");
        contexts.put(
            R.string.meeting_list_connecting__meetings_list_connecting__connecting_to_session,
            "Meetings list connecting");

        contexts.put(R.string.meeting_library__library,
            "Meeting library");

        contexts.put(R.string.meeting_video__meeting,
            "Meeting video");
        contexts.put(R.string.meeting_video__presentation,
            "Meeting video");
        contexts.put(R.string.meeting_video__me,
            "Meeting video");
        contexts.put(R.string.x__toggle_camera,
            "Meeting toggle camera tooltip");
        contexts.put(R.string.x__switch_camera,
            "Meeting menu");
        contexts.put(R.string.x__toggle_mic,
            "Meeting toggle mic tooltip");
        contexts.put(R.string.x__leaving_meeting,
            "Meeting leaving");

        contexts.put(R.string.meeting_no_presentation_slide__no_item_available,
            "Meeting no presentation slide");

        contexts.put(R.string.meeting_focus_screen__presentation,
            "Meeting focus screen");

        contexts.put(
            R.string.meeting_focus_screen_presentation_slide_change__presentation_slide_changed,
            "Meeting focus screen presentation slide change");

        contexts.put(
            R.string.meeting_focus_screen_podium_user_change__is_now_presenting,
            "Meeting focus screen podium user change");

        contexts.put(R.string.x__participant_muted,
            "Participants list screen muted");
        contexts.put(R.string.x__participant_unmuted,
            "Participants list screen unmuted");

        contexts.put(R.string.participants_list_screen__participants,
            "Participants list screen");
        contexts.put(R.string.participants_list_screen__me,
            "Participants list screen");

        contexts.put(R.string.meeting_library_empty__library_empty,
            "Meeting library empty");

        contexts.put(
            R.string.meeting_library_no_permission__no_permission,
            "Meeting library no permission");

        contexts.put(R.string.meeting_focus_screen_library__of,
            "Meeting focus screen library");

        contexts.put(R.string.meeting_focus_screen__use_in_meeting,
            "Meeting focus screen");

        contexts.put(R.string.x__type_message,
            "Meeting chat");
        contexts.put(R.string.meeting_chat__chat,
            "Meeting chat");
        contexts.put(R.string.meeting_chat__send,
            "Meeting chat");
        contexts.put(R.string.meeting_chat__all,
            "Meeting chat");
        contexts.put(R.string.meeting_chat__to,
            "Meeting chat");
        contexts.put(R.string.meeting_chat__private_message,
            "Meeting chat");

        contexts.put(
            R.string.meeting_video_invite__choose_where_to_send_invite,
            "Meeting video invite");

        contexts.put(R.string.meeting_video_invite_mail__invite_subject,
            "Meeting video invite mail");
        contexts.put(R.string.meeting_video_invite_mail__invite_main_text,
            "Meeting video invite mail");
        contexts.put(R.string.meeting_video_invite_mail__invite_topic,
            "Meeting video invite mail");
        contexts.put(R.string.meeting_video_invite_mail__invite_session_code,
            "Meeting video invite mail");
        contexts.put(R.string.meeting_video_invite_mail__invite_host,
            "Meeting video invite mail");
        contexts.put(R.string.x__invite_join_link,
            "Meeting video invite mail");
        contexts.put(R.string.meeting_video_invite_mail__invite_join_link_ios,
            "Meeting video invite mail");

        contexts.put(R.string.web_api_response__connection_problem,
            "Web api response");
        contexts.put(R.string.x__login_error,
            "Web api response");
        contexts.put(R.string.x__signup_error,
            "Web api response");
        contexts.put(R.string.x__forgot_password_error,
            "Web api response");
        contexts.put(R.string.x__parsing_error,
            "Web api response");
        contexts.put(R.string.x__auth_error,
            "Web api response");

        contexts.put(
            R.string.meetings_list_create_error__failed_to_create_a_meeting,
            "Meetings list create error");

        contexts.put(R.string.client_error__meeting_connection_failed_with_error,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_generic_fatal,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_no_server_address,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_connection_failed,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_request_timed_out,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_response_empty,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_invalid_licence,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_invalid_webtoken,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_invalid_credentials,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_invalid_session_code,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_no_invite,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_session_not_started,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_session_full,
            "Client error");
        contexts.put(R.string.client_error__meeting_error_disconnected,
            "Client error");
        contexts.put(R.string.x__meeting_error_unknown,
            "Client error");

        contexts.put(
            R.string.x__auth_error_please_confirm_credentials,
            "Confirm credentials screen");

        contexts.put(R.string.x__invalid_join_link,
            "Meeting invalid join link");

        contexts.put(R.string.x__retry,
            "Error screen");

        contexts.put(R.string.x__creating_meeting,
            "Meetings list creating meeting");

        contexts.put(R.string.x__play_introduction_video,
            "Welcome screen");

        contexts.put(R.string.x__ok,
            "Dialog");
        contexts.put(R.string.x__cancel,
            "Dialog");

        contexts.put(R.string.meeting_registration__retrieving_registration_info,
            "Meeting registration");

        contexts.put(R.string.av_control__enable_mic_and_camera,
            "Audio Video Remote Control");
        contexts.put(R.string.av_control__allow,
            "Audio Video Remote Control");
        contexts.put(R.string.av_control__deny,
            "Audio Video Remote Control");

        contexts.put(R.string.log_screen__log,
            "Log screen");
        contexts.put(R.string.log_screen__send_mail,
            "Log screen menu");
        contexts.put(R.string.login_screen__delete_log,
            "Log screen menu delete");
        contexts.put(R.string.login_screen__retrieving_log,
            "Log screen");

        contexts.put(R.string.login_screen__Log_file_does_not_exists,
            "Log screen");

        contexts.put(R.string.meeting_video__videos,
            "Breakout rooms");
        contexts.put(R.string.meeting_library__screens,
            "Breakout rooms");
        contexts.put(R.string.breakout_announcement,
            "Breakout rooms");

        contexts.put(R.string.breakout_room_default_label,
            "Breakout room");

        contexts.put(R.string.settings__title_analytics,
            "Settings");
        contexts.put(R.string.settings__title_analytics_summary_on,
            "Settings");
        contexts.put(R.string.settings__title_analytics_summary_off,
            "Settings");
    }

    /**
     * Translates already-resolved text with no placeholders, using the label found by text in
     * s2Contexts.
     */
    public static String t(CharSequence text) {
        return t(text, null);
    }

    /**
     * Translates a preference's title by its text; a preference with no title yields null.
     */
    public static String t(Preference preference) {
        return t(preference.getTitle(), null);
    }

    /**
     * The label is looked up by exact text, so the text must equal a resource string as it read
     * when init ran; any other text comes back unchanged. Null input returns null.
     */
    public static String t(CharSequence text, String[] params) {
        if (text == null) {
            return null;
        }
        String str = text.toString();
        return t(s2Contexts.get(str), str, params);
    }

    public static String t(int id) {
        return t(id, null);
    }

    /**
     * Reads the string from the app's resources in their current configuration and picks the label
     * by id, so this path does not depend on the texts captured in s2Contexts.
     */
    public static String t(int id, String[] params) {
        String str = App.app.getString(id);
        return t(contexts.get(id), str, params);
    }

    /**
     * The caller supplies the label directly; the empty params array skips placeholder filling but
     * still returns the translated text.
     */
    public static String t(String context, String text) {
        return t(context, text, new String[]{});
    }

    /**
     * Shared end of every t overload. Without a label the input text is returned as is. Otherwise
     * the native side is asked for "[]" + text under that label, and an empty answer also falls
     * back to the input text.
     */
    @SuppressWarnings("null")
    private static String t(String context, String text, String[] params) {
        if (context == null) {
            return text;
        }

        String result = translate(context, "[]" + text);
        if (result.isEmpty()) {
            return text;
        }
        if (params == null) {
            return result;
        } else {
            // Placeholders are numbered from 1: params[0] replaces every %1% and params[1] every
            // %2%. Example: "Host: %1%, code %2%" with params {"Ann", "42"} becomes "Host: Ann,
            // code 42". Placeholders with no matching param stay in the text.
            for (int i = 0; i < params.length; ++i) {
                String param = params[i];
                result = result.replace("%" + (i + 1) + "%", param);
            }

            return result;
        }
    }

    /**
     * Must be called before any translation or language query. Calling it again keeps the existing
     * s2Contexts and reuses the copied file if it is present.
     */
    public static void init(Context ctx) {
        // Built only once. If two resources share the same text, the id that comes later in the
        // SparseArray's ascending key order wins the entry.
        if (s2Contexts.isEmpty()) {
            int staticSize = contexts.size();
            for (int i = 0; i < staticSize; i++) {
                s2Contexts.put(ctx.getString(contexts.keyAt(i)), contexts.valueAt(i));
            }
        }

        // getDir creates the directory when it does not exist yet.
        File translationsDir = ctx.getDir("translations", Context.MODE_PRIVATE);
        String translationsPath = translationsDir.getAbsolutePath() + File.separator;

        File transFile = new File(translationsPath + TRANS_FILENAME);
        // When the file is absent, the whole directory is emptied first, removing any other files,
        // and the bundled raw resource is written under TRANS_FILENAME; an existing file is kept
        // as is.
        if (!transFile.exists()) {
            Helpers.clearDirectory(translationsDir);

            Helpers.exportFileToFileSystem(ctx, R.raw.isl_groop_isl_groop_mobile__1, transFile);
        }

        // Registration happens on every init call.
        App.app.registerOnSharedPreferenceChangeListener(languageChangedListener);

        // The order matters: the native side gets the file path, then the language list is cached,
        // then update resolves the saved preference, which may iterate mLanguages.
        nativeInit(transFile.getAbsolutePath());
        getLanguages();
        update(ctx);
    }

    public static String getCurrentLanguage() {
        return mCurrentLanguage;
    }

    /**
     * Re-reads the language preference from the default shared preferences and applies it through
     * the same path the preference listener uses.
     */
    public static void update(Context ctx) {
        String savedLanguage = PreferenceManager.getDefaultSharedPreferences(App.app)
                .getString(ctx.getString(R.string.pref_key_language), null);
        updateCurrentLanguage(ctx, savedLanguage);
    }

    /**
     * val is either a language code or the special system value from resources. Example: with the
     * system value on a pt_BR device, sysLang is "ptbr"; if mLanguages has that code it becomes
     * active, otherwise "en" does.
     */
    private static void updateCurrentLanguage(Context ctx, String val) {
        if (val.equals(ctx.getString(R.string.pref_value_language_system))) {
            String sysLang = getSystemLanguage();
            boolean found = false;
            for (Language lang : mLanguages) {
                if (sysLang.equals(lang.code)) {
                    found = true;
                    break;
                }
            }

            val = found ? sysLang : FALLBACK_LANGUAGE;
        }

        // Only a real change reaches setLang and the listeners, so re-applying the same preference
        // does no native work and fires no callbacks.
        if (!val.equals(mCurrentLanguage)) {
            mCurrentLanguage = val;
            setLang(val);
            for (LanguageChangedListener lcl : mLanguageChangeListeners) {
                lcl.onLanuguageChanged();
            }
        }
    }

    /**
     * Locale.toString gives forms such as "pt_BR". Only mapped forms get a special code; every
     * other locale falls back to its bare language, so "de_DE" yields "de".
     */
    private static String getSystemLanguage() {
        Locale currentLocale = Locale.getDefault();
        String localeKey = currentLocale.toString();
        String localeValue = mSysToISLLanguage.get(localeKey);
        return localeValue != null ? localeValue : currentLocale.getLanguage();
    }

    /**
     * Fetched from native code on the first call and cached, so later calls return the same array;
     * init calls this right after nativeInit.
     */
    public static Language[] getLanguages() {
        if (mLanguages == null) {
            mLanguages = nativeGetLanguages();
        }

        return mLanguages;
    }

    /**
     * Linear search by code; an unknown code is returned unchanged as its own name. It needs
     * mLanguages filled, as init does.
     */
    public static String getLanguageNativeStr(String lang) {
        for (Language language : mLanguages) {
            if (language.code.equals(lang)) {
                return language.nativeStr;
            }
        }

        return lang;
    }

    /**
     * Listeners are held until removed; remove drops one registration of an equal object.
     */
    public static void addLanguageChangeListener(LanguageChangedListener listener) {
        mLanguageChangeListeners.add(listener);
    }

    public static void removeLanguageChangeListener(LanguageChangedListener listener) {
        mLanguageChangeListeners.remove(listener);
    }

    /**
     * The Java side passes only the file path, label/key pairs and language codes to these JNI
     * methods; the private t checks translate's answer for emptiness.
     */
    private static native void nativeInit(String path);
    private static native Language[] nativeGetLanguages();
    private static native String translate(String context, String key);
    private static native void setLang(String code);

    /**
     * Fixed description of one language as supplied by nativeGetLanguages. code is matched against
     * the system language and passed on to setLang; nativeStr is what getLanguageNativeStr
     * returns.
     */
    public static final class Language {
        public final String code;
        public final String name;
        public final String nativeStr;
        public final boolean rtl;

        public Language(String code, String name, String nativeStr, boolean rtl) {
            this.code = code;
            this.name = name;
            this.nativeStr = nativeStr;
            this.rtl = rtl;
        }

        @Override
        public String toString() {
            // Formats all four fields on one line.
            return String.format("code: %s, name: %s, native: %s, rtl: %b", code, name, nativeStr,
                    rtl);
        }
    }

    /**
     * Called with no arguments after each change of the active language; getCurrentLanguage gives
     * the new code.
     */
    public interface LanguageChangedListener {
        void onLanuguageChanged();
    }
}
