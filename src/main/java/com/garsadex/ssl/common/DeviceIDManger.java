/*
 * Caches the Android id in a static field after the first successful lookup. An id found in the
 * shared storage is preferred over the system one, and the system id is written into the storage
 * when the storage has none. A listener registered once on the storage writes the cached id back
 * whenever the storage content changes. Both methods hold the class lock.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The device's Android id, kept in the shared device-id storage so that it stays the same for the
 * SDK's apps; the storage is written back when its file is removed.
 */
public class DeviceIDManger {

    private static IDeviceIdStorage sStorage = null;
    private static String sAndroidId = null;

    public static synchronized String getAndroidID(Context context) {
        // Once an id is cached, later calls skip both the system lookup and the storage.
        if (!TextUtils.isEmpty(sAndroidId)) {
            return sAndroidId;
        }
        String systemId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (sStorage == null) {
            sStorage = SharedDeviceIdStorage.create(context);
            if (sStorage == null) {
                // When no storage can be created, the system id is returned without being cached,
                // so the next call tries again.
                return systemId;
            }
            // Registered only once, because sStorage stays non-null from here on.
            sStorage.registerContentChangedListener(new IDeviceIdStorage.ContentChangedListener() {
                @Override
                public void onContentChanged(IDeviceIdStorage storage) {
                    storeId(storage);
                }
            });
        }
        // Every get and put is wrapped in lockAndLoad and saveAndRelease, as the storage contract
        // requires.
        sStorage.lockAndLoad();
        String storedId = sStorage.getId(IDeviceIdStorage.IdType.ANDROID_ID);
        // A stored id wins over the system id, so every app sharing the storage gets the same
        // value.
        sAndroidId = TextUtils.isEmpty(storedId) ? systemId : storedId;
        if (TextUtils.isEmpty(storedId) && !TextUtils.isEmpty(sAndroidId)) {
            sStorage.putId(IDeviceIdStorage.IdType.ANDROID_ID, sAndroidId);
        }
        sStorage.saveAndRelease();
        return sAndroidId;
    }

    private static synchronized void storeId(IDeviceIdStorage storage) {
        // Nothing is written back before an id has been cached.
        if (TextUtils.isEmpty(sAndroidId)) {
            return;
        }
        storage.lockAndLoad();
        storage.putId(IDeviceIdStorage.IdType.ANDROID_ID, sAndroidId);
        storage.saveAndRelease();
    }
}
