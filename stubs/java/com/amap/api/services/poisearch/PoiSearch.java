package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for AMap's place search, which answers only from AMap's servers. This one answers from
 * the data file amap/poi.tsv (type code, latitude, longitude, name, address), keeping the places
 * inside the bound's circle whose type code starts with one of the query's "|"-separated types
 * (all when none are given), nearest first when the bound asks for it, one zero-based page of them.
 * The answer comes on the main thread with code 1000.
 */
public class PoiSearch {
    public static final int CODE_SUCCESS = 1000;
    private static final String DATA = "/amap/poi.tsv";

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String types;
        private int pageSize = 20;
        private int pageNum;

        /** The app searches with no keyword and in no city, so both are not read. */
        public Query(String keyword, String types, String city) {
            this.types = types == null ? "" : types;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean isDistanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.isDistanceSort = isDistanceSort;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    /**
     * The context is ignored in this stub, where AMap's search uses it to reach its servers.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    private static float distance(LatLonPoint a, LatLonPoint b) {
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return result[0];
    }

    private boolean matches(PoiItem item) {
        if (bound != null && distance(bound.center, item.getLatLonPoint()) > bound.radiusInMeters) {
            return false;
        }
        if (query.types.isEmpty()) {
            return true;
        }
        for (String type : query.types.split("\\|")) {
            if (!type.isEmpty() && item.getTypeCode().startsWith(type)) {
                return true;
            }
        }
        return false;
    }

    PoiResult search() throws Exception {
        List<PoiItem> found = new ArrayList<>();
        try (InputStream in = PoiSearch.class.getResourceAsStream(DATA)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t");
                if (f.length < 5 || line.startsWith("#")) {
                    continue;
                }
                PoiItem item = new PoiItem(f[3], f[4], f[0],
                        new LatLonPoint(Double.parseDouble(f[1]), Double.parseDouble(f[2])));
                if (matches(item)) {
                    found.add(item);
                }
            }
        }
        // Without distance sorting the places keep the data file's order, while AMap's server
        // ranks them itself.
        if (bound != null && bound.isDistanceSort) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return Float.compare(distance(bound.center, a.getLatLonPoint()), distance(bound.center, b.getLatLonPoint()));
                }
            });
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        int to = Math.min(found.size(), from + query.pageSize);
        return new PoiResult(query, new ArrayList<>(found.subList(from, to)));
    }

    public void searchPOIAsyn() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                PoiResult result;
                int code;
                try {
                    result = search();
                    code = CODE_SUCCESS;
                } catch (Exception e) {
                    result = null;
                    code = 1900;
                }
                final PoiResult answer = result;
                final int rCode = code;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPoiSearched(answer, rCode);
                        }
                    }
                });
            }
        }).start();
    }
}
