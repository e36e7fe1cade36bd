package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/**
 * Stand-in for AMap's location result: the fix with its address fields, or an error code and text
 * when there is none. The city code and the adcode are AMap's administrative codes, which nothing
 * here can know, so both stay empty.
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** No provider could give a fix. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_WIFI = 5;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private int locationType;
    private String country = "";
    private String province = "";
    private String city = "";
    private final String cityCode = "";
    private String district = "";
    private String street = "";
    private final String adCode = "";

    AMapLocation(Location fix, Address address) {
        super(fix);
        locationType = android.location.LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? LOCATION_TYPE_GPS : LOCATION_TYPE_WIFI;
        if (address != null) {
            country = orEmpty(address.getCountryName());
            province = orEmpty(address.getAdminArea());
            city = orEmpty(address.getLocality());
            district = orEmpty(address.getSubLocality());
            street = orEmpty(address.getThoroughfare());
        }
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAdCode() {
        return adCode;
    }
}
