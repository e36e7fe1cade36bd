package com.quadania.mobileappsdk.sharesdk;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * What to share. The media object is typed by getObjMediaType: 1 a Bitmap, 2 a local file, 3 a
 * network image url, 4 a resource id, -1 none. A String is a url when it starts with http:// or
 * https://, a file path otherwise, and none when empty.
 */
public class GAShareParams {
    private String title;
    private String text;
    private Object objMedia;
    private String targetUrl;
    private String videoUrl;
    private HashMap<String, String> extraMap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setObjMedia(Object objMedia) {
        if (objMedia instanceof String && !((String) objMedia).isEmpty()
                && !((String) objMedia).matches("(?i)https?://.*")) {
            objMedia = new File((String) objMedia);
        }
        this.objMedia = objMedia;
    }

    public int getObjMediaType() {
        if (objMedia instanceof Bitmap) {
            return 1;
        }
        if (objMedia instanceof File) {
            return 2;
        }
        if (objMedia instanceof String && !((String) objMedia).isEmpty()) {
            return 3;
        }
        if (objMedia instanceof Integer) {
            return 4;
        }
        return -1;
    }

    public File getFile() {
        return objMedia instanceof File ? (File) objMedia : null;
    }

    public String getNetImgUrl() {
        return getObjMediaType() == 3 ? (String) objMedia : null;
    }

    public int getResId() {
        return objMedia instanceof Integer ? (Integer) objMedia : 0;
    }

    public Bitmap getBitmap() {
        return objMedia instanceof Bitmap ? (Bitmap) objMedia : null;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public HashMap<String, String> getExtraMap() {
        return extraMap;
    }

    /** Keeps each value as its text. */
    public void setExtraMap(Map<String, ?> extraMap) {
        this.extraMap = new HashMap<>();
        for (Map.Entry<String, ?> entry : extraMap.entrySet()) {
            this.extraMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
    }

    @Override
    public String toString() {
        return "GAShareParams{title=" + title + ", text=" + text + ", objMedia=" + objMedia
                + ", targetUrl=" + targetUrl + ", videoUrl=" + videoUrl + ", extraMap=" + extraMap + "}";
    }
}
