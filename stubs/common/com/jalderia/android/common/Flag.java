// Stand-in for the feature flag class of the maker's shared Android library
// com.jalderia.android.common, written from its callers in this app.
package com.jalderia.android.common;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A feature flag named by its description, which begins with the date it was made. A flag is on
 * unless the Flags screen set it off (or it was declared with default false). Flags are made in
 * field initialisers, static ones included, so construction needs no Context.
 */
public class Flag {
    /**
     * Description to default value; the first registration of a description keeps its default.
     */
    private static final ConcurrentHashMap<String, Boolean> sRegistry = new ConcurrentHashMap<>();

    private final String mDescription;
    private final boolean mDefaultValue;

    public Flag(String description) {
        this(description, true);
    }

    public Flag(String description, boolean defaultValue) {
        mDescription = description;
        mDefaultValue = defaultValue;
        sRegistry.putIfAbsent(description, defaultValue);
    }

    /**
     * The status stored through the Flags screen, else the default.
     */
    public boolean enabled() {
        Boolean stored = CommonBridge.storedStatus(mDescription);
        return stored != null ? stored : mDefaultValue;
    }

    /**
     * A copy of the registered flags: description to default value.
     */
    static HashMap<String, Boolean> registered() {
        return new HashMap<>(sRegistry);
    }
}
