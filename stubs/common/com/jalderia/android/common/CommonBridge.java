// Stand-in for the bridge class of the maker's shared Android library com.jalderia.android.common,
// written from its callers in this app (App.initialize and FlagsActivity).
package com.jalderia.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the application context for the library and the flag statuses the user set. Statuses are
 * stored in the private preferences "flags" (description to boolean) and kept across runs.
 */
public class CommonBridge {
    private static final String PREFS_NAME = "flags";

    private static volatile Context sContext;
    private static final ConcurrentHashMap<String, Boolean> sStatuses = new ConcurrentHashMap<>();

    private CommonBridge() {
    }

    /**
     * Remembers the application context and loads the stored flag statuses.
     */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        sContext = app;
        sStatuses.clear();
        for (Map.Entry<String, ?> entry : prefs(app).getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                sStatuses.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
    }

    /**
     * The registered flags grouped by the date at the start of their description. Each entry has
     * "desc", "status" and "default_value" ("true" or "false"); entries are sorted by description
     * and the groups come in date order (the map iterates in insertion order).
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, HashMap<String, String>[]> getFlags() {
        TreeMap<String, ArrayList<String>> groups = new TreeMap<>();
        HashMap<String, Boolean> registered = Flag.registered();
        for (String description : registered.keySet()) {
            groups.computeIfAbsent(groupOf(description), k -> new ArrayList<>()).add(description);
        }

        HashMap<String, HashMap<String, String>[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<String>> group : groups.entrySet()) {
            ArrayList<String> descriptions = group.getValue();
            Collections.sort(descriptions);
            HashMap<String, String>[] flags = new HashMap[descriptions.size()];
            for (int i = 0; i < flags.length; i++) {
                String description = descriptions.get(i);
                boolean defaultValue = registered.get(description);
                Boolean stored = sStatuses.get(description);
                HashMap<String, String> flag = new HashMap<>();
                flag.put("desc", description);
                flag.put("status", String.valueOf(stored != null ? stored : defaultValue));
                flag.put("default_value", String.valueOf(defaultValue));
                flags[i] = flag;
            }
            result.put(group.getKey(), flags);
        }
        return result;
    }

    /**
     * Sets a flag on or off; the status is stored when init has run.
     */
    public static void updateFlagStatus(String description, boolean on) {
        sStatuses.put(description, on);
        Context context = sContext;
        if (context != null) {
            prefs(context).edit().putBoolean(description, on).apply();
        }
    }

    /**
     * The status the user set for a flag, or null.
     */
    static Boolean storedStatus(String description) {
        return sStatuses.get(description);
    }

    /**
     * The application context given to init, or null before it.
     */
    static Context getContext() {
        return sContext;
    }

    /**
     * The date (first word) at the start of a description.
     */
    private static String groupOf(String description) {
        int space = description.indexOf(' ');
        return space > 0 ? description.substring(0, space) : description;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
