/*
 * Runs one line selection for a URL on a dedicated thread through a native selector, and reports
 * either a LineResult or an error code to a Callback. start spawns the thread, and run creates,
 * drives and destroys the selector. The dispatch methods deliver directly on the worker thread or,
 * when a Handler was supplied, post a shared runnable that reads stored result fields. cancel may
 * be called from any thread; the object's monitor guards mCanceled and mNativeSelector so
 * cancellation and selector teardown do not overlap.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.Arrays;

public class LineSelectionTask {

    private static final String TAG = "LineSelectionTask";

    private final String mInputUrl;

    private final Handler mHandler;

    private final Callback mCallback;

    private final NetworkBean mNetworkBean;

    interface Callback {

        void onSelectLineSuccess(LineResult lineResult, boolean lineChanged,
                LineSelectManager.UserTaskInfo taskInfo);

        void onSelectLineFailed(int errorCode, LineSelectManager.UserTaskInfo taskInfo);
    }

    private Thread mThread;

    /**
     * Non-zero only between successful creation and destruction in run, which lets cancel tell
     * whether there is a selector to abort.
     */
    private long mNativeSelector;

    /**
     * mErrorCode, mLineResult and mLineChanged pass a result to mCallbackRunnable on the Handler's
     * thread; NONE selects the success path.
     */
    private int mErrorCode = ErrorCode.NONE;

    private LineResult mLineResult;

    private boolean mLineChanged;

    private boolean mCanceled;

    private LineSelectManager.UserTaskInfo mUserTaskInfo;

    public LineSelectionTask(LineSelectManager.UserTaskInfo userTaskInfo, Callback callback,
            NetworkBean networkInfo) {
        if (userTaskInfo == null || callback == null || networkInfo == null) {
            throw new IllegalArgumentException("callback cannot be empty/null");
        }
        mUserTaskInfo = userTaskInfo;
        mInputUrl = userTaskInfo.inputUrl;
        mHandler = userTaskInfo.handler;
        mCallback = callback;
        mNetworkBean = networkInfo;
    }

    public synchronized void start() {
        // A task is single use; a second start throws even after the first run has finished.
        if (mThread != null) {
            throw new IllegalStateException("cannot start LineSelectionTask twice");
        }
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                LineSelectionTask.this.run();
            }
        });
        mThread.start();
    }

    public synchronized void cancel() {
        // The flag stops later dispatches, removeCallbacks drops a result already queued on the
        // handler, and cancelSelectorNative aborts a selection in progress.
        mCanceled = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mCallbackRunnable);
        }
        if (mNativeSelector != 0) {
            cancelSelectorNative(mNativeSelector);
        }
    }

    private void run() {
        long nativeSelector;
        // Under the lock, a cancel either comes first and nothing is created, or comes later and
        // sees the non-zero handle to abort. A zero handle is reported as OUT_OF_MEMORY.
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mNativeSelector = nativeSelector = createSelectorNative(mInputUrl);
            if (nativeSelector == 0) {
                dispatchSelectLineFailed(ErrorCode.OUT_OF_MEMORY);
                return;
            }
        }

        boolean result;
        try {
            // Runs outside the lock so cancel can enter and call cancelSelectorNative while this
            // call is blocked.
            result = performLineSelectionNative(nativeSelector);
            if (!result) {
                Log.error(TAG, "native callback failed");
                dispatchSelectLineFailed(ErrorCode.OUT_OF_MEMORY);
            }
        } finally {
            // Destroying and zeroing under the lock keeps cancel from passing a freed handle to
            // native code.
            synchronized (this) {
                destroySelectorNative(mNativeSelector);
                mNativeSelector = 0;
            }
        }
    }

    private void dispatchSelectLineFailed(int code) {
        Log.error(TAG, "dispatchSelectLineFailed() called with: code = [" + code + "]");
        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }
        // Without a handler the callback runs synchronously on the worker thread.
        if (null == mHandler) {
            mCallback.onSelectLineFailed(code, mUserTaskInfo);
        } else {
            mErrorCode = code;
            mHandler.post(mCallbackRunnable);
        }
    }

    private void dispatchSelectLineSuccess(String selectedUrl, String ipUrl, int networkFlag,
            String[] allIpUrl) {
        Log.debug(TAG, "dispatchSelectLineSuccess() called with: selectedUrl = [" + selectedUrl
                + "], ipUrl = [" + ipUrl + "], type = [" + networkFlag
                + "], candidates = [" + Arrays.toString(allIpUrl) + "]");
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        String lastSelectIp = networkMonitor.getCacheSelectLine(mNetworkBean.networkType);
        // Example: a cached line of null and a selected URL of a.example give lineChanged true;
        // equal strings give false.
        boolean lineChanged = !TextUtils.equals(selectedUrl, lastSelectIp);
        LineResult lineResult = new LineResult(selectedUrl, networkFlag, ipUrl, allIpUrl);
        // The cache is written only when networkFlag is 2, and before the cancel check below, so a
        // cancelled task can still update it.
        if (networkFlag == 2) {
            // Cache the selected line for this network.
            NetworkMonitor.getInstance()
                    .updateCacheNetworkInfo(mInputUrl, lineResult, mNetworkBean);
        }
        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }
        if (null == mHandler) {
            mCallback.onSelectLineSuccess(lineResult, lineChanged, mUserTaskInfo);
        } else {
            mErrorCode = ErrorCode.NONE;
            mLineResult = lineResult;
            mLineChanged = lineChanged;
            mHandler.post(mCallbackRunnable);
        }
    }

    private final Runnable mCallbackRunnable = new Runnable() {

        @Override
        public void run() {
            if (mErrorCode != ErrorCode.NONE) {
                mCallback.onSelectLineFailed(mErrorCode, mUserTaskInfo);
            } else {
                mCallback.onSelectLineSuccess(mLineResult, mLineChanged, mUserTaskInfo);
            }
        }
    };

    private native long createSelectorNative(String inputUrl);

    private native boolean performLineSelectionNative(long nativeSelector);

    private native void destroySelectorNative(long nativeSelector);

    private native void cancelSelectorNative(long nativeSelector);

    /**
     * Each value is a separate slot in LineSelectManager, so tasks of different types can run at
     * the same time.
     */
    public enum TaskType {
        CONNECT,
        LOGIN_FAILED,
        NETWORK_CHANGE,
        CONNECT_FAILED,
        OTHER
    }

    public static class ErrorCode {

        public static final int NONE = 0;

        public static final int URL_EMPTY = -1;

        public static final int NOT_CONN = -2;

        public static final int NOT_ADDR = -3;

        public static final int ADDR_FORMAT_ERROR = -4;

        public static final int OUT_OF_MEMORY = -5;

        public static final int NAME_RESOLVING_FAILED = -6;
    }
}
