// Stand-in for AMap's AMapLocationClient (location SDK not available here): fed by LocationManager's GPS and
// network providers at the option's interval, address fields from Geocoder (looked up off the main thread),
// fixes delivered on the main thread. Without location permission it reports errorCode 12 and tries again
// each interval.
package com.amap.api.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AMapLocationClient {
    private static final ExecutorService GEOCODER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "amap-geocoder");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GEOCODER.execute(() -> {
                // Coordinates pass through unchanged from the platform provider in WGS-84, whereas
                // AMap reports fixes inside mainland China in its offset GCJ-02 system, so the
                // same spot can differ by hundreds of metres.
                AMapLocation fix = withAddress(new AMapLocation(location));
                main.post(() -> deliver(fix));
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Shows the notification that marks location running in the background. */
    public void enableBackgroundLocation(int notificationId, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }

    public void startLocation() {
        started = true;
        register();
    }

    /** Stops the updates and the retries; the client is not used again. */
    public void onDestroy() {
        started = false;
        main.removeCallbacksAndMessages(null);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }

    public boolean isStarted() {
        return started;
    }

    private void register() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, option.getInterval(), 0f, updates, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            AMapLocation error = new AMapLocation(new Location(""));
            error.errorCode = 12;
            deliver(error);
            main.postDelayed(this::register, option.getInterval());
        }
    }

    private void deliver(AMapLocation location) {
        if (listener != null) listener.onLocationChanged(location);
    }

    private AMapLocation withAddress(AMapLocation fix) {
        // Address fields come only from the platform Geocoder, so they all stay empty where no
        // geocoder is present; AMap instead looks them up through its own service.
        if (!Geocoder.isPresent()) return fix;
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                fix.province = orEmpty(address.getAdminArea());
                fix.city = orEmpty(address.getLocality());
                fix.district = orEmpty(address.getSubLocality());
                fix.street = orEmpty(address.getThoroughfare());
                fix.poiName = orEmpty(address.getFeatureName());
                // The area-of-interest name only repeats the feature name here, whereas AMap fills
                // it in separately.
                fix.aoiName = fix.poiName;
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return fix;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
