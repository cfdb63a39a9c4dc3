/*
 * Tracks whether any activity of the app is on screen, by registering as lifecycle callbacks on
 * the Application and telling listeners about each foreground or background transition.
 * onActivityStarted marks the app foreground and remembers that activity as current.
 * onActivityStopped, or a check posted CHECK_DELAY ms after onActivityPaused, marks it background
 * only when the ceasing activity is still current and is not being recreated for a configuration
 * change. One shared instance comes from init or get(Application).
 */
package com.garsadex.ssl.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.garsadex.bugreport.logger.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "Foreground";
    /**
     * Milliseconds a paused activity waits before counting as ceased; any activity start within
     * that time cancels the check.
     */
    public static final long CHECK_DELAY = 2000;

    public interface Listener {

        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    private boolean foreground;
    private Activity current;
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so init
     * must run on a thread that has one, usually the main thread.
     */
    private Handler handler = new Handler();
    private ArrayList<Listener> listeners = new ArrayList<Listener>(4);
    /**
     * Only the most recently posted check is remembered, so removeCallbacks cancels that one
     * alone.
     */
    private Runnable check;

    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * Throws unless init or get(Application) has already run in this process.
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not " +
                    "initialised - first invocation must use parameterised init/get");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!activity.isChangingConfigurations()) {
            // Held weakly so a pending check does not keep a finished activity alive; if it is
            // collected, ref.get() is null and onActivityCeased does nothing.
            final WeakReference<Activity> ref = new WeakReference<>(activity);
            check = new Runnable() {
                @Override
                public void run() {
                    onActivityCeased(ref.get());
                }
            };
            handler.postDelayed(check, CHECK_DELAY);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // current is updated first so later cease checks compare against the newest started
        // activity. Example: A pauses, B starts and becomes current, then A stops; A is not
        // current, so no background event fires.
        current = activity;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        if (!foreground && activity != null && !activity.isChangingConfigurations()) {
            foreground = true;
            Log.warn(TAG, "became foreground");

            dispatchBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (check != null) {
            handler.removeCallbacks(check);
        }
        onActivityCeased(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Reports background only when all hold: app currently foreground, the activity is the last
     * started one, non-null, and not changing configuration.
     */
    private void onActivityCeased(Activity activity) {
        if (foreground && activity == current
                && activity != null
                && !activity.isChangingConfigurations()) {
            foreground = false;
            Log.warn(TAG, "went background");
            dispatchBecameBackground();
        }
    }

    private void dispatchBecameForeground() {
        Listener[] callbacks;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            // The listeners are copied under the lock and called outside it, so a callback may add
            // or remove listeners without disturbing the loop.
            callbacks = new Listener[listeners.size()];
            listeners.toArray(callbacks);
        }

        for (Listener cb : callbacks) {
            cb.onBecameForeground();
        }
    }

    private void dispatchBecameBackground() {
        Listener[] callbacks;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            callbacks = new Listener[listeners.size()];
            listeners.toArray(callbacks);
        }

        for (Listener cb : callbacks) {
            cb.onBecameBackground();
        }
    }
}
