package com.amap.api.location;

/**
 * Stand-in for AMap's location options. The app asks one high-accuracy fix, which is all that the
 * client stand-in gives, so the options are taken and not kept.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode {
        /** Satellites first, then the network. */
        Hight_Accuracy
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        return this;
    }
}
