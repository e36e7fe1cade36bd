package com.quadania.mobileappsdk.datasdk.internal;

import java.util.HashMap;

/** The collected values of one data group, by key. */
public class GADCHashMap extends HashMap<String, Object> {
}
