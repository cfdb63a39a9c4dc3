// Stand-in for utilcode's PermissionUtils (library not available here): permissions not yet granted are asked
// for by a small transparent PermissionActivity (declared in the manifest), which reports the outcome;
// permissions the manifest lacks count as denied for ever.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PermissionUtils {
    private static PermissionUtils pending;

    private final String[] permissions;
    private final List<String> toRequest = new ArrayList<>();
    private SingleCallback singleCallback;
    private SimpleCallback simpleCallback;

    private PermissionUtils(String[] permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(SingleCallback callback) {
        singleCallback = callback;
        return this;
    }

    public PermissionUtils callback(SimpleCallback callback) {
        simpleCallback = callback;
        return this;
    }

    public void request() {
        List<String> declared = declaredPermissions();
        toRequest.clear();
        for (String permission : permissions) {
            if (declared.contains(permission) && !isGranted(permission)) toRequest.add(permission);
        }
        if (toRequest.isEmpty()) {
            report(null);
            return;
        }
        pending = this;
        Application app = Utils.getApp();
        app.startActivity(new Intent(app, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean isGranted(String... permissions) {
        Application app = Utils.getApp();
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void report(Activity activity) {
        List<String> declared = declaredPermissions();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> deniedForever = new ArrayList<>();
        for (String permission : permissions) {
            if (declared.contains(permission) && isGranted(permission)) {
                granted.add(permission);
                continue;
            }
            denied.add(permission);
            if (!declared.contains(permission) || (activity != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !activity.shouldShowRequestPermissionRationale(permission))) {
                deniedForever.add(permission);
            }
        }
        if (simpleCallback != null) {
            if (denied.isEmpty()) simpleCallback.onGranted();
            else simpleCallback.onDenied();
        }
        if (singleCallback != null) singleCallback.callback(denied.isEmpty(), granted, deniedForever, denied);
    }

    private static List<String> declaredPermissions() {
        Application app = Utils.getApp();
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested == null ? Collections.emptyList() : Arrays.asList(requested);
        } catch (PackageManager.NameNotFoundException e) {
            return Collections.emptyList();
        }
    }

    public interface SingleCallback {
        void callback(boolean isAllGranted, List<String> granted, List<String> deniedForever, List<String> denied);
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    /** Asks the system for the pending request's permissions and hands the answer back. */
    public static class PermissionActivity extends Activity {
        private PermissionUtils request;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            request = pending;
            pending = null;
            if (request == null) {
                finish();
                return;
            }
            requestPermissions(request.toRequest.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            finish();
            if (request != null) request.report(this);
            request = null;
        }
    }
}
