/*
 * Stores and reads the twfid value under the setting key "twfid.twfid" through the SettingManager
 * singleton, with writes and reads serialized on one shared lock.
 */
package com.garsadex.ssl.service.setting;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

public class GlobalSettingUtils {
    private static final String TAG = "GlobalSettingUtils";
    private final static Object LOCK = new Object();

    /**
     * 更新twfid
     * 
     * @param twfid 认证码
     */
    public static void updateTwfid(String twfid) {
        // Passing a new Throwable logs the caller's stack trace on every update.
        Log.error(TAG, "Call updateTwfid!", new Throwable());
        synchronized (LOCK) {
            // An empty or null value only triggers a warning and is still written, replacing the
            // stored value.
            if (TextUtils.isEmpty(twfid)) {
                Log.warn(TAG, "updateTwfid failed! twfid is empty!");
            }
            SettingManager.getInstance().set("twfid.twfid", twfid);
        }
    }

    /**
     * 获取twfid
     * 
     * @return 认证码
     */
    public static String getTwfid() {
        Log.info(TAG, "Call getTwfid!");
        synchronized (LOCK) {
            // The cast throws ClassCastException if the stored object is not a String; null passes
            // through.
            return (String) SettingManager.getInstance().get("twfid.twfid");
        }
    }
}
