package com.quadania.mobileappsdk.utils;

public class StringUtils {

    /** True for null and for "". */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
