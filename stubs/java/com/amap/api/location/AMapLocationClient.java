package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's location client. AMap's own positioning answers only from its servers, so
 * this takes the fix from Android's LocationManager (the providers that the option's mode allows)
 * and the address from Android's Geocoder. With no fix it reports ERROR_CODE_FAILURE_LOCATION.
 * Results arrive on the main thread.
 */
public class AMapLocationClient {
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    private final Context context;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener updates;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    /** Throws when the user has not been shown and agreed to the privacy policy. */
    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("privacy policy not agreed");
        }
        this.context = context.getApplicationContext();
        geocoder = new Geocoder(this.context);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private AMapLocation toResult(Location fix) {
        if (fix == null) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location fix");
        }
        Address address = null;
        try {
            List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                address = found.get(0);
            }
        } catch (Exception ignored) {
        }
        return new AMapLocation(fix, address);
    }

    private void deliver(final AMapLocation result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(result);
                }
            }
        });
    }

    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : providers()) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
            if (!option.isOnceLocation() && updates == null) {
                updates = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        deliver(toResult(location));
                    }
                };
                for (String provider : providers()) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            fix = null;
        }
        deliver(toResult(fix));
    }

    public void stopLocation() {
        if (updates != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
            updates = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
