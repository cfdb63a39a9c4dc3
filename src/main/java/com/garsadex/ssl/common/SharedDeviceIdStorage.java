/*
 * Keeps device ids as a JSON map stored encrypted in a file under a hidden directory on external
 * storage, with a separate lock file whose exclusive file lock lets several processes take turns
 * on it. Callers must pair lockAndLoad, which takes the lock and reads the map into mCachedMap,
 * with saveAndRelease, which writes the map back before releasing; getId and putId work only on
 * that cached map in between. registerContentChangedListener watches the directory and calls the
 * listener once the map file or the directory is deleted or moved away, after recreating the
 * directory.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceIdStorage implements IDeviceIdStorage {
    private static final String TAG = "SharedDeviceIdStorage";

    private static final String GARSADEX_SHARED_DIR = ".garsadex";
    /**
     * Fixed names inside the shared directory: the map file holds the encrypted JSON, and the lock
     * file exists only as the target of the file lock.
     */
    private static final String MAP_FILE_NAME = "1958DD0946ABCD8ACB5E24D929F26CAB.db";
    private static final String LOCK_FILE_NAME = ".lock";
    /**
     * The same key is passed to Common.encrypt on write and Common.decrypt on read, so both sides
     * must agree on it.
     */
    private static final String CRYPTO_KEY = "8274/&(L:>KJHR%$ ><>N&^RVHJG^&INH&*NK<";

    private final File mMapFile;
    private final File mLockFile;

    /**
     * Both are set by lockAndLoad and cleared by saveAndRelease; a non-null mLock means this
     * instance holds the lock.
     */
    private FileOutputStream mLockOutputStream;
    private FileLock mLock;
    private JSONObject mCachedMap;
    private FileObserver mFileObserver;
    private ContentChangedListener mListener;

    private SharedDeviceIdStorage(File mapFile, File lockFile) {
        mMapFile = mapFile;
        mLockFile = lockFile;
    }

    /**
     * 创建一个 SharedDeviceIdStorage，如果sdcard不可用，或者创建目录失败，返回null。
     */
    public static SharedDeviceIdStorage create(Context context) {
        // Gives null when external storage is not mounted or the directory cannot be made.
        File dir = createSharedDir();
        if (dir == null) {
            return null;
        }

        return new SharedDeviceIdStorage(new File(dir, MAP_FILE_NAME),
                new File(dir, LOCK_FILE_NAME));
    }

    @Override
    public void lockAndLoad() {
        // A second call while locked returns early and keeps the cached map, so values set with
        // putId are not replaced by a reload.
        if (mLock != null) {
            Log.warn(TAG, "locked before, reentrant");
            return;
        }

        // If locking throws, the stream is closed and the map is still loaded, but without a lock;
        // saveAndRelease then writes it and has nothing to release.
        try {
            mLockOutputStream = new FileOutputStream(mLockFile);
            // lock会阻塞
            mLock = mLockOutputStream.getChannel().lock();
        } catch (IOException e) {
            Log.error(TAG, "lock failed", e);
            closeQuietly(mLockOutputStream);
            mLockOutputStream = null;
        }

        // 锁之后再加载
        mCachedMap = loadMap();
    }

    @Override
    public void saveAndRelease() {
        // 先写入文件
        if (mCachedMap != null) {
            // Writing before the release means the next process to take the lock reads this
            // process's updates. mCachedMap stays set afterwards, so getId keeps answering from
            // this copy.
            saveFileContent(mMapFile, mCachedMap.toString());
        }

        // 再释放锁
        if (mLock != null) {
            try {
                mLock.release();
            } catch (IOException e) {
                Log.error(TAG, "release lock failed", e);
            } finally {
                closeQuietly(mLockOutputStream);
            }
        }

        mLock = null;
        mLockOutputStream = null;
    }

    @Override
    public String getId(IdType type) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(type);
        // Gives null when the key is absent from the map.
        return mCachedMap.optString(key, null);
    }

    @Override
    public void putId(IdType type, String value) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(type);
        try {
            // With org.json, putting a null value removes the key from the map instead of storing
            // it.
            mCachedMap.put(key, value);
        } catch (Exception e) {
            Log.error(TAG, "put value to json failed", e);
        }
    }

    @Override
    public void registerContentChangedListener(ContentChangedListener listener) {
        // Registering again stops the earlier observer and replaces the listener, so only one
        // watch is active at a time.
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        mListener = listener;

        // Covers the directory itself being moved or deleted, and entries inside it being deleted
        // or moved out.
        int evMask = FileObserver.MOVE_SELF | FileObserver.DELETE_SELF
                | FileObserver.DELETE | FileObserver.MOVED_FROM;
        mFileObserver = new FileObserver(mMapFile.getParent(), evMask) {
            @Override
            public void onEvent(int event, String path) {
                Log.info(TAG, "event=0x" + Integer.toHexString(event) + ", path=" + path);
                if ((event & (FileObserver.MOVE_SELF | FileObserver.DELETE_SELF
                        | FileObserver.DELETE | FileObserver.MOVED_FROM)) == 0) {
                    // 与我们关心的事件无交集，不触发回调
                    return;
                }

                boolean fileDeleted = (event & FileObserver.DELETE) != 0
                        || (event & FileObserver.MOVED_FROM) != 0;
                // For DELETE and MOVED_FROM the path is the entry name inside the directory.
                // Example: deleting ".lock" is ignored, deleting the map file goes on; self events
                // on the directory skip this check.
                if (fileDeleted && !MAP_FILE_NAME.equals(path)) {
                    // 并不是我们关心的文件被删除了
                    return;
                }

                File dir = createSharedDir();
                if (dir == null) {
                    // 创建目录失败，则等下一次sdcard相关的事件，再尝试创建
                    Log.error(TAG, "map file deleted but create shared dir failed");
                    return;
                }
                // Watching pauses while the listener runs and restarts afterwards on the same
                // path, which by then names the recreated directory.
                stopWatching();
                if (mListener != null) {
                    mListener.onContentChanged(SharedDeviceIdStorage.this);
                }
                startWatching();
            }
        };
        mFileObserver.startWatching();
    }

    /**
     * Only ANDROID_ID has a key; any other IdType makes getId and putId throw
     * IllegalArgumentException.
     */
    private static String getKey(IdType type) {
        String key;
        switch (type) {
            case ANDROID_ID:
                key = "android_id";
                break;
            default:
                throw new IllegalArgumentException("Unhandled id type: " + type);
        }
        return key;
    }

    /**
     * 在使用这个方法之前，要加锁。
     */
    private JSONObject loadMap() {
        // A missing file (readFileContent gives null), empty content or invalid JSON all yield an
        // empty map, so first use starts with no ids.
        String text = readFileContent(mMapFile);
        Log.debug(TAG, "content=" + text);
        if (TextUtils.isEmpty(text)) {
            return new JSONObject();
        }

        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.error(TAG, "create json failed", e);
        }

        return new JSONObject();
    }

    private static String readFileContent(File file) {
        FileInputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = new FileInputStream(file);
            baos = new ByteArrayOutputStream(2048);

            byte[] buff = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until read returns -1 at end of file.
            while ((n = is.read(buff)) > 0) {
                baos.write(buff, 0, n);
            }

            return Common.decrypt(baos.toByteArray(), CRYPTO_KEY);
        } catch (IOException e) {
            Log.error(TAG, "readFileContent failed: " + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(baos);
            closeQuietly(is);
        }
        return null;
    }

    private static void saveFileContent(File file, String text) {
        FileOutputStream os = null;
        try {
            // Opening the stream truncates the old file; the sync on the descriptor pushes the
            // bytes to the device before saveAndRelease drops the lock.
            os = new FileOutputStream(file);
            byte[] encryptedText = Common.encrypt(text, CRYPTO_KEY);
            os.write(encryptedText);
            os.getFD().sync();
        } catch (IOException e) {
            Log.error(TAG, "saveFileContent failed: " + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(os);
        }
    }

    private static void closeQuietly(Closeable res) {
        if (res != null) {
            try {
                res.close();
            } catch (IOException e) {
            }
        }
    }

    private static <T> T checkNotNull(T object, String msg) {
        if (object == null) {
            throw new NullPointerException("" + msg);
        }
        return object;
    }

    /**
     * 创建共享目录，总是在sdcard上创建：/sdcard/.sangfor目录。
     * <br>可能有如下情况下，这个方法返回null：
     * <br>1. sdcard未挂载
     * <br>2. 创建.sangfor目录的时候，磁盘或权限原因导致创建失败
     */
    private static File createSharedDir() {
        // Returns null unless external storage is mounted for reading and writing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.error(TAG, "sdcard not mounted");
            return null;
        }

        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, GARSADEX_SHARED_DIR);
        // A plain file occupying the directory name is deleted so mkdir can succeed; mkdir failing
        // on an existing directory still counts as success.
        if (dir.isFile()) {
            // 存在一个同名文件
            dir.delete();
        }

        // 如果已经存在一个同名目录，那么会创建失败，需再次判断一下
        if (!dir.mkdir() && !dir.isDirectory()) {
            Log.error(TAG, "create shared directory failed");
            return null;
        }

        return dir;
    }

}
