/*
 * Coordinates line selection so that at most one LineSelectionTask per TaskType is registered, and
 * provides a single background thread for reconnect work. doLineSelectTask takes a network
 * snapshot, cancels any task already registered for the same type, then starts and registers a new
 * one with the manager as its Callback. When a task reports back, the manager removes that type's
 * map entry and forwards the result to the caller's SelectLineCallback. The instance is a lazily
 * built singleton whose constructor starts the reconnect thread.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineSelectionTask.TaskType;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.concurrent.ConcurrentHashMap;

public class LineSelectManager implements LineSelectionTask.Callback {

    private static final String TAG = "LineSelectManager";
    private static final String RECONNECT_THREAD = "RECONNECT_THREAD";

    private Handler mReconnectHandler = null;
    private boolean inited = false;
    /**
     * Keyed by task type. It is a ConcurrentHashMap because task results arrive on worker or
     * handler threads while callers add and cancel entries.
     */
    private ConcurrentHashMap<TaskType, LineSelectionTask> mSelectTaskMap
            = new ConcurrentHashMap<>();

    private LineSelectManager() {
        initReconnectThread();
        inited = true;
    }

    /**
     * Holder idiom: the instance, and with it the reconnect thread, is created on the first
     * getInstance call, and JVM class initialization makes that happen once.
     */
    private static class SingletonHolder {

        private static final LineSelectManager INSTANCE = new LineSelectManager();
    }

    public final static LineSelectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void onSelectLineSuccess(final LineResult lineResult, final boolean lineChanged,
            final UserTaskInfo info) {
        Log.debug(TAG, "select line success, and this line changed:" + lineChanged);
        // Unregistering first means a caller that starts another task of the same type from inside
        // this callback does not find the finished task and cancel it as a duplicate.
        removeSelectTask(info.type);
        info.callback.onSelectLineSuccess(lineResult, lineChanged);
    }

    @Override
    public void onSelectLineFailed(int code, UserTaskInfo taskInfo) {
        Log.error(TAG, "select line failed, error:" + code);
        removeSelectTask(taskInfo.type);
        taskInfo.callback.onSelectLineFailed(code);
    }

    public boolean doLineSelectTask(String inputUrl, final TaskType taskType,
            SelectLineCallback callback, Handler handler) {
        // handler may be null; the task then invokes the callbacks on its own worker thread.
        if (taskType == null || TextUtils.isEmpty(inputUrl) || callback == null) {
            throw new IllegalArgumentException("inputUrl/callback cannot be empty/null");
        }
        Log.info(TAG, "start line selection, task type:" + taskType);
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        NetworkBean networkInfo = networkMonitor.buildNetworkInformation();
        // Returns false without starting anything when no network information is available. A true
        // result means a task was started, not that it succeeded.
        if (networkInfo == null) {
            return false;
        }
        switch (taskType) {
            default: {
                LineSelectionTask selectionTask = mSelectTaskMap.get(taskType);
                // A new request of the same type replaces the old one: cancelling stops a result
                // it has not yet dispatched, and its map entry is dropped.
                if (selectionTask != null) {
                    Log.warn(TAG, "Reduplicate line selection task.");
                    selectionTask.cancel();
                    removeSelectTask(taskType);
                }
                UserTaskInfo userTaskInfo = new UserTaskInfo(inputUrl, taskType, callback, handler);
                LineSelectionTask task = new LineSelectionTask(userTaskInfo, this, networkInfo);
                task.start();
                putSelectTask(taskType, task);
                return true;
            }
        }
    }

    public void doCancelLineTask(TaskType taskType) {
        LineSelectionTask task = mSelectTaskMap.get(taskType);
        if (task != null) {
            task.cancel();
            removeSelectTask(taskType);
        }
    }

    static class UserTaskInfo {

        String inputUrl;
        TaskType type;
        SelectLineCallback callback;
        Handler handler;

        UserTaskInfo(String inputUrl, TaskType type, SelectLineCallback callback, Handler handler) {
            this.inputUrl = inputUrl;
            this.type = type;
            this.callback = callback;
            this.handler = handler;
        }
    }

    private void putSelectTask(TaskType taskType, LineSelectionTask task) {
        mSelectTaskMap.put(taskType, task);
    }

    private void removeSelectTask(TaskType taskType) {
        mSelectTaskMap.remove(taskType);
    }

    private void initReconnectThread() {
        HandlerThread reconnectHandlerThread = new HandlerThread(RECONNECT_THREAD);
        reconnectHandlerThread.start();
        mReconnectHandler = new Handler(reconnectHandlerThread.getLooper());
    }

    /**
     * Posts a reconnect task to the single reconnect thread.
     * @param runnable reconnect runnable.
     */
    public void postReconnectTask(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Runnables run one at a time, in posting order, on the RECONNECT_THREAD looper.
        mReconnectHandler.post(runnable);
    }

}
