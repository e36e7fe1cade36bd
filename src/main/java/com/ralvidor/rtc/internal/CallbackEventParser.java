package com.ralvidor.rtc.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an engine event: {"evtType", "statusCode", "message", "index", "data"}, with data a JSON
 * string holding the event's own fields. Fields read before a parse error keep their values.
 */
public class CallbackEventParser {
    private int eventType;
    private int code;
    private JSONObject data = new JSONObject();

    public void parse(String message) throws JSONException {
        JSONObject event = new JSONObject(message);
        eventType = event.optInt("evtType");
        code = event.optInt("statusCode");
        String text = event.optString("data");
        if (!text.isEmpty()) {
            data = new JSONObject(text);
        }
    }

    public int getEventType() {
        return eventType;
    }

    public int getCode() {
        return code;
    }

    public String getRoomName() {
        return data.optString("roomName");
    }

    public String getMemberId() {
        return data.optString("memberId");
    }

    public String getVolumeInfo() {
        return data.optString("volumeInfo");
    }

    public String getMusicInfo() {
        return data.optString("musicInfo");
    }

    public int getAudioType() {
        return data.optInt("audioType");
    }

    public int getQualityLevel() {
        return data.optInt("qualityLevel");
    }

    public int getQualityScore() {
        return data.optInt("qualityScore");
    }

    public String getQualityDetail() {
        return data.optString("qualityDetail");
    }
}
