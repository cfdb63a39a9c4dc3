/*
 * Boots the app under Robolectric, lets it run for a few seconds and prints a summary: the
 * application class and name, the loaded page, the class behind the "android" JavaScript object,
 * and every toast and notification shown.
 */
package com.obvarix.hongshanwater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Android's part, played by Robolectric. Creates the app from the manifest, takes MainActivity through its
 * lifecycle, starts the services the app asks the system for, runs the main looper and prints what the app did.
 * Run with the README's start command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds: each idles the main looper and starts at most one requested service, or
        // sleeps 100 ms when none is queued, so the run takes up to about 5 s and services
        // requested by other services are picked up in later rounds.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // The service class is loaded by the name in the intent's component, hence the
                // unchecked cast.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                // Robolectric does not run started services itself, so each one is created and
                // given one start command.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
                System.out.println("service started: " + type.getName());
            } else {
                Thread.sleep(100);
            }
        }
        // findWebView gives null when no WebView lies under the web container.
        WebView web = findWebView(activity.findViewById(R.id.web));
        System.out.println("app: " + app.getClass().getName() + " \"" + app.getString(R.string.app_name) + "\"");
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
        Object js = shadowOf(web).getJavascriptInterface("android");
        System.out.println("JavaScript object \"android\": " + (js == null ? null : js.getClass().getName()));
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast text is read from the shadow's private text field.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Depth-first search: checks the view itself, then its children in index order, and returns
     * the first WebView found or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
