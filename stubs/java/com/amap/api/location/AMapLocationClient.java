package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for AMap's location client. AMap's own positioning answers only from its servers, so
 * this takes one fix, the newest that Android's LocationManager has from satellites or the network,
 * and the address from Android's Geocoder. With no fix it reports ERROR_CODE_FAILURE_LOCATION.
 * The result arrives on the main thread.
 */
public class AMapLocationClient {
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    private final Context context;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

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

    /** The app asks one high-accuracy fix, which is what every start gives. */
    public void setLocationOption(AMapLocationClientOption option) {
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
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
        } catch (SecurityException e) {
            fix = null;
        }
        deliver(toResult(fix));
    }

    /** Each start asks one fix, so nothing keeps running to be stopped. */
    public void stopLocation() {
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
