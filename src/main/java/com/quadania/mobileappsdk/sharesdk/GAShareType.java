package com.quadania.mobileappsdk.sharesdk;

/** The kinds of share content, and the ids that tie platform actions to share and login types. */
public class GAShareType {
    public static final int GAShareTypeText = 0;
    public static final int GAShareTypeImage = 1;
    public static final int GAShareTypeWebPage = 2;
    public static final int GAShareTypeVideo = 4;
    public static final int GAShareTypeMiniProgram = 5;

    /** The platform tag that logs in for a login type (3: WeChat), or null. */
    public static String getLoginTagByActionId(int actionId) {
        return actionId == 3 ? "MPlatformWX" : null;
    }

    /**
     * The share id (the platform's MId) for a platform's action type: 22 WeChat, 23 WeChat
     * moments, 24 Fanbook; -1 for any other.
     */
    public static int getShareIdByActionType(int actionType) {
        switch (actionType) {
            case 22:
                return 1;
            case 23:
                return 2;
            case 24:
                return 3;
            default:
                return -1;
        }
    }
}
