package com.quadania.mobileappsdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/** A message from the SDK to the game: an error code and a JSON body. */
public class ZTMessage {
    public int errcode;
    private JSONObject json_obj = new JSONObject();

    public void put(String key, Object value) {
        try {
            json_obj.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public void setJson_obj(JSONObject json_obj) {
        this.json_obj = json_obj;
    }

    public JSONObject getJson_obj() {
        return json_obj;
    }
}
