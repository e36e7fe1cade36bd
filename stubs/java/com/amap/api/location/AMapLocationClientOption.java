package com.amap.api.location;

/** Stand-in for AMap's location options: the mode picks the providers, once stops after one fix. */
public class AMapLocationClientOption {
    public enum AMapLocationMode {
        /** Network positioning only. */
        Battery_Saving,
        /** Satellites only. */
        Device_Sensors,
        /** Satellites first, then the network. */
        Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
        return this;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        onceLocation = once;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }
}
