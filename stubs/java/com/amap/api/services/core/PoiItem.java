package com.amap.api.services.core;

/** Stand-in for AMap's place: name (title), address (snippet), type code and position. */
public class PoiItem {
    private final String title;
    private final String snippet;
    private final String typeCode;
    private final LatLonPoint point;

    public PoiItem(String title, String snippet, String typeCode, LatLonPoint point) {
        this.title = title;
        this.snippet = snippet;
        this.typeCode = typeCode;
        this.point = point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }
}
