package com.garsadex.ssl.l3vpn.service;

import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;

/**
 * State of the logout task, written from the main thread and the task callbacks.
 */
public class LogoutTaskState {
    /**
     * Volatile, so a write on one thread is seen on the other without locking.
     */
    public volatile AsyncTaskState taskState;
    public volatile LogoutType logoutType;

    public enum LogoutType {
        USER_LOGOUT,
        VPN_REVOKE_LOGOUT
    }
}
