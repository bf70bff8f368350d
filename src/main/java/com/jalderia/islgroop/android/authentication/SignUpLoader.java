/*
 * Prepares the form fields for the account signup call of the website API. The constructor hands
 * the fixed method path to WebsiteApiLoader and keeps the credentials. getRequestData then returns
 * them as user_name and password pairs, plus an origin pair whose JSON describes the app build, OS
 * version, languages, installation id and MAC addresses.
 */
package com.jalderia.islgroop.android.authentication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Pair;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.Installation;
import com.jalderia.islgroop.android.webapi.WebsiteApiLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignUpLoader extends WebsiteApiLoader {
    public static final int ID = 2002;

    private static final String METHOD = "account/signup/1";

    private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration = new Flag("2022-03-02 ISLGROOP-1203 add support for meeting registration");

    final String mEmail;
    final String mPassword;

    public SignUpLoader(Context context, String email, String password) {
        super(context, METHOD);
        mEmail = email;
        mPassword = password;
    }

    @Override protected ArrayList<Pair<String, String>> getRequestData() throws Exception {
        Context context = getContext();
        // Flags 0 asks for no extra package details; if the lookup throws, the exception leaves
        // getRequestData through its throws clause.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject origin = new JSONObject();
        origin.put("type", "program");
        origin.put("program_name", "ISL Groop");
        origin.put("platform", "Android");
        origin.put("program_version", packageInfo.versionName);
        origin.put("program_version_code", packageInfo.versionCode);
        origin.put("platform_version", Build.VERSION.RELEASE);
        origin.put("platform_version_code", Build.VERSION.SDK_INT);
        origin.put("program_language", Translations.getCurrentLanguage());
        origin.put("platform_language", Locale.getDefault().getLanguage());
        origin.put("UUID", Installation.getId(context));
        // The MAC address list is wrapped as a JSON array, so origin carries it as a nested array
        // rather than a single string.
        origin.put("mac_address", new JSONArray(Helpers.getMACAddresses()));
        origin.put("If-Match", "YOUR_IF_MATCH_TOKEN");

        ArrayList<Pair<String, String>> pairs = new ArrayList<>(3);
        // With this flag enabled the credentials are sent as given; otherwise both pass through
        // the inherited unicodeEscape first. The origin pair is added in both cases, making three
        // pairs, which matches the list's initial capacity.
        if(flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled()) {
            pairs.add(new Pair<>("user_name", mEmail));
            pairs.add(new Pair<>("password", mPassword));
        }
        else
        {
            pairs.add(new Pair<>("user_name", unicodeEscape(mEmail)));
            pairs.add(new Pair<>("password", unicodeEscape(mPassword)));
        }
        pairs.add(new Pair<>("origin", origin.toString()));
        return pairs;
    }
}
