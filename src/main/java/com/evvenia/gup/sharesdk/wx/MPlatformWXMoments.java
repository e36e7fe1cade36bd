/*
 * Keeps the WeChat login and share flow as it is and changes only the reported action value (23),
 * the platform id (2), the name, and the target scene, which becomes the timeline.
 */
package com.evvenia.gup.sharesdk.wx;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/** WeChat moments: the WeChat login, and shares to the timeline. */
public class MPlatformWXMoments extends MPlatformWX {
    public static String NAME = "MPlatformWXMoments";

    public MPlatformWXMoments() {
        action = 23;
    }

    @Override
    int getShareType() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }

    @Override
    public int getPlatformId() {
        return 2;
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }
}
