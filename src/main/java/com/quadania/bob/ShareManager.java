/*
 * Passes a share request, given as a JSON string, to the IZTLibBase share SDK and reports the
 * result back to the Unity side. Share initializes the SDK on first use, builds GAShareParams plus
 * an optional extra map, converts the caller's platform and type codes to the SDK's, and calls
 * share. The SDK listener hands message 82 to OnShareCallBack, which posts the error code to
 * SetShareCallBack on "Main Camera" on the UI thread. The singleton keeps the activity from the
 * latest Share call and uses it for that callback.
 */
package com.quadania.bob;

import android.app.Activity;
import android.util.Log;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.unity3d.player.UnityPlayer;
import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.common.ZTMessage;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;
import com.quadania.mobileappsdk.sharesdk.GAShareType;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {
    private static ShareManager instance;
    private Activity activity;
    Boolean isInitSDK = false;

    /** Hears the SDK's messages beside the game's own listener; it is added once. */
    private final IZTLibBase.ZTListener shareListener = new IZTLibBase.ZTListener() {
        @Override
        public void onFinished(int what, ZTMessage message) {
            if (what == 82) {
                OnShareCallBack(message.errcode, message.getJson_obj());
            }
        }
    };

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    private ShareManager() {

    }

    /**
     * type, title, description, image and url are required: a missing key makes getString throw
     * JSONException, which is printed, and the share is skipped. InitSDK has already run by then.
     * video, sgName, secName and sgExtParam are optional. For type "1" the image value is wrapped
     * as a File path; for every other type it is passed as a string.
     */
    public void Share(Activity act, int platName, String params) {
        activity = act;
        InitSDK();
        try {
            JSONObject _res = new JSONObject(params);
            int type = GetShareType(_res.getString("type"));
            GAShareParams share_params = new GAShareParams();
            share_params.setTitle(_res.getString("title"));
            share_params.setText(_res.getString("description"));
            if (type == GAShareType.GAShareTypeImage) {
                File file = new File(_res.getString("image"));
                share_params.setObjMedia(file);
            } else {
                share_params.setObjMedia(_res.getString("image"));
            }
            share_params.setTargetUrl(_res.getString("url"));

            if (_res.has("video")) {
                share_params.setVideoUrl(_res.getString("video"));
            }

            HashMap<String, Object> map = new HashMap<String, Object>();
            if (_res.has("sgName")) {
                map.put("sgName", _res.getString("sgName"));
            }
            if (_res.has("secName")) {
                map.put("secName", _res.getString("secName"));
            }
            if (_res.has("sgExtParam")) {
                map.put("sgExtParam", _res.getString("sgExtParam"));
            }
            // Attached only when at least one of the three optional keys was present, so an empty
            // map is never set.
            if (map.size() != 0) {
                share_params.setExtraMap(map);
            }

            IZTLibBase.getInstance().share(act, GetSharePlatName(platName), share_params, type);
            Log.d("Share1", "IZTLibBase.getInstance().share platname ："+platName+" type :"+_res.getString("type")+" title:"+_res.getString("title")+" description: "+_res.getString("description")+" image: "+_res.getString("image")+" url: "+_res.getString("url"));
            Log.d("Share2", "IZTLibBase.getInstance().share GetSharePlatName ："+GetSharePlatName(platName)+" GetShareType :"+type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts "0", "1", "2" and "4" to text, image, web page and video. Any other string, such as
     * "3", falls back to image, so Share then treats the image value as a file path.
     */
    private int GetShareType(String type) {
        if (type.equals("0")) {
            return GAShareType.GAShareTypeText;
        }
        if (type.equals("1")) {
            return GAShareType.GAShareTypeImage;
        }
        if (type.equals("2")) {
            return GAShareType.GAShareTypeWebPage;
        }
        if (type.equals("4")) {
            return GAShareType.GAShareTypeVideo;
        }
        return GAShareType.GAShareTypeImage;
    }

    /**
     * Sets the SDK up once, for the activity of the first share: the share result (message 82)
     * goes to OnShareCallBack.
     */
    private void InitSDK() {
        if (isInitSDK == true)
            return;
        IZTLibBase.getInstance().init(activity, shareListener);
        MShareSDK.initSdk(activity);
        isInitSDK = true;
    }

    /**
     * Only errcode is forwarded; json is ignored. The message is posted to the UI thread before
     * UnitySendMessage. Any exception, including a null activity when no Share has run, is
     * swallowed.
     */
    public void OnShareCallBack(int errcode, JSONObject json) {
        try {
            Log.d("OnShareCallBack", "errcode:" + errcode);
            String errcodestr = String.valueOf(errcode);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage("Main Camera", "SetShareCallBack", errcodestr);
                }
            });
        } catch (Exception e) {

        }

    }

    // Maps the game's share platform id to the SDK's platform id
    private int GetSharePlatName(int platName) {

        if (platName == 22) {
            return 1;
        }

        if (platName == 23) {
            return 2;
        }

        if (platName == 24) {
            return 3;
        }

        if (platName == 6) {
            return 4;
        }

        if (platName == 1) {
            return 5;
        }

        if (platName == 49) {
            return 11;
        }

        // Any id not listed, such as 0, falls back to 1, the same result as 22.
        return 1;
    }
}
