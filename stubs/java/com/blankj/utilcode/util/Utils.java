// Stand-in for utilcode's Utils (library not available here): the running Application and its activities,
// read from the platform's ActivityThread the way the real library falls back to.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Package-private with no init(Application), unlike utilcode's public Utils, so the application
 * always comes from ActivityThread and nothing needs registering first.
 */
final class Utils {
    private Utils() {
    }

    static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Activity> getActivities() {
        List<Activity> activities = new ArrayList<>();
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field records = threadClass.getDeclaredField("mActivities");
            records.setAccessible(true);
            for (Object record : ((Map<?, ?>) records.get(thread)).values()) {
                Field field = record.getClass().getDeclaredField("activity");
                field.setAccessible(true);
                activities.add((Activity) field.get(record));
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return activities;
    }
}
