package com.garsadex.ssl.common;

/**
 * Storage of device ids shared by the apps on the device. Call lockAndLoad before getId/putId and
 * saveAndRelease after.
 */
public interface IDeviceIdStorage {

    enum IdType {
        ANDROID_ID
    }

    interface ContentChangedListener {
        void onContentChanged(IDeviceIdStorage storage);
    }

    /**
     * Each call needs a matching saveAndRelease after its getId/putId calls.
     */
    void lockAndLoad();

    void saveAndRelease();

    String getId(IdType type);

    void putId(IdType type, String value);

    void registerContentChangedListener(ContentChangedListener listener);
}
