package com.ralvidor.rtc.network.model;

/** The kind of the default network. Native code receives the ordinal: keep the order. */
public enum NetworkType {
    DISCONNECTED,
    WIFI,
    MOBILE_2G,
    MOBILE_3G,
    MOBILE_4G,
    MOBILE_5G,
    MOBILE_UNKNOWN,
    ETHERNET,
    OTHER
}
