package com.quadania.mobileappsdk.datasdk.data;

import android.content.Context;

import com.quadania.mobileappsdk.datasdk.internal.GADCHashMap;

/** One group of collected device data: build() fills dataMap once from the context and returns it. */
public abstract class GADCIData {
    protected final Context context;
    protected final GADCHashMap dataMap = new GADCHashMap();

    public GADCIData(Context context) {
        this.context = context;
    }

    public abstract GADCHashMap build();
}
