package com.garsadex.ssl.service.setting;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value settings of the SDK. Global values live for the process; session values (get/set)
 * belong to one login: after a logout marks them unusable (isAbleWork false) they read as the
 * default, and the next session's first write starts them afresh.
 */
public class SettingManager {
    /**
     * Starts true. Once cleared at logout, it hides session values until the next set.
     */
    public static volatile boolean isAbleWork = true;

    private static final SettingManager INSTANCE = new SettingManager();

    private final Map<String, Object> mGlobalValues = new HashMap<>();
    private final Map<String, Object> mSessionValues = new HashMap<>();

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        return INSTANCE;
    }

    public synchronized Object getGlobalValue(String key) {
        return mGlobalValues.get(key);
    }

    public synchronized Object getGlobalValue(String key, Object defaultValue) {
        Object value = mGlobalValues.get(key);
        // A stored null reads as the default, the same as a missing key.
        return value == null ? defaultValue : value;
    }

    public synchronized void setGlobalValue(String key, Object value) {
        mGlobalValues.put(key, value);
    }

    public synchronized Object get(String key) {
        return get(key, null);
    }

    public synchronized Object get(String key, Object defaultValue) {
        // After a logout, reads give the default even though the old values are still stored.
        Object value = isAbleWork ? mSessionValues.get(key) : null;
        return value == null ? defaultValue : value;
    }

    public synchronized void set(String key, Object value) {
        if (!isAbleWork) {
            // The first write after a logout drops every stale value, so no key from the old
            // session carries over.
            mSessionValues.clear();
            isAbleWork = true;
        }
        mSessionValues.put(key, value);
    }
}
