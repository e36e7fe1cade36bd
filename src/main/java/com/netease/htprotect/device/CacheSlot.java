package com.netease.htprotect.device;

/** One cached provider value: its key, the value, when it expires (ms) and the provider's code. */
public final class CacheSlot {
    final String key;
    String value;
    long expiry;
    int code;

    CacheSlot(String key) {
        this.key = key;
    }
}
