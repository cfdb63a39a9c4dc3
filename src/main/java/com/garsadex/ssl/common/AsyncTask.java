package com.garsadex.ssl.common;

import com.garsadex.bugreport.logger.Log;

/**
 * Types shared by the SDK's background tasks and the callbacks that follow them.
 */
public final class AsyncTask {

    private AsyncTask() {
    }

    public enum AsyncTaskState {
        TASK_PRE_EXECUTED,
        TASK_STARTED,
        TASK_FINISHED
    }

    /**
     * TYPE_LOGOUT is the only task type.
     */
    public enum AsyncTaskType {
        TYPE_LOGOUT
    }

    /**
     * Result of a task; tasks without a result report null.
     */
    public static class AsyncResult {
    }

    /**
     * Callback of a task's lifecycle; subclasses override the steps they handle.
     */
    public static class AsyncTaskCallback {
        private static final String TAG = "AsyncTaskCallback";

        /**
         * The default steps only log, so a subclass may leave any of them unhandled.
         */
        public void onTaskStart(AsyncTaskType type) {
            Log.debug(TAG, "task start: " + type);
        }

        public void onTaskRunning(AsyncTaskType type) {
            Log.debug(TAG, "task running: " + type);
        }

        public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
            Log.debug(TAG, "task finish: " + type);
        }

        public void onTaskCancel(AsyncTaskType type) {
            Log.debug(TAG, "task cancel: " + type);
        }
    }
}
