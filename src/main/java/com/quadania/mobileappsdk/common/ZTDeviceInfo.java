package com.quadania.mobileappsdk.common;

/** Device facts that the SDK gathers once and shares; the web user agent among them. */
public class ZTDeviceInfo {
    private static final ZTDeviceInfo INSTANCE = new ZTDeviceInfo();

    private String ua = "";

    public static ZTDeviceInfo getInstance() {
        return INSTANCE;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getUa() {
        return ua;
    }
}
