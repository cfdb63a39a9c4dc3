package com.garsadex.ssl;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide registry that passes VPN status changes to registered listeners. There is one
 * instance, reached through getInstance().
 */
public class StatusChangeManager {

    /**
     * The list itself is the lock for every read and write, so all access to it goes through
     * synchronized blocks on it.
     */
    private List<OnStatusChangedListener> statusChangedListenerList = new ArrayList<OnStatusChangedListener>();

    private static final StatusChangeManager INSTANCE = new StatusChangeManager();

    private StatusChangeManager() {

    }

    /**
     * Get status change manager instance
     *
     * @return Status change manager instance
     */
    public static StatusChangeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Add the current status listener
     *
     * @param statusChangedListener Listener/callback for the current status
     */
    public void addStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        // A listener that is already registered is not added twice, so each one gets a single
        // callback per notification.
        synchronized (statusChangedListenerList) {
            if (!statusChangedListenerList.contains(statusChangedListener)) {
                statusChangedListenerList.add(statusChangedListener);
            }
        }
    }

    /**
     * Remove the current status listener
     *
     * @param statusChangedListener Listener/callback for the current status
     */
    public void removeStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        synchronized (statusChangedListenerList) {
            // Removing a listener that is not registered does nothing.
            if (statusChangedListenerList.contains(statusChangedListener)) {
                statusChangedListenerList.remove(statusChangedListener);

            }
        }
    }

    /**
     * Delete all current status listening
     */
    public void clearStatusChangedListener() {
        synchronized (statusChangedListenerList) {
            statusChangedListenerList.clear();
        }
    }

    /**
     * Notice the status and cause
     *
     * @param status  current status
     * @param reason the cause of the present state
     */
    public void notifyStatusListener(IConstants.VPNStatus status, StatusChangedReason reason) {
        // Callbacks run on the caller's thread while the lock is held, over a copy of the list, so
        // a listener may add or remove listeners from inside its callback. A slow listener blocks
        // registration on other threads.
        synchronized (statusChangedListenerList) {
            for (OnStatusChangedListener statusChangedListener : new ArrayList<>(statusChangedListenerList)) {
                statusChangedListener.onStatusCallback(status, reason);
            }
        }
    }

}
