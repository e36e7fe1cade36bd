/*
 * Shared constants: a log tag, a user-agent string that is not final and can be reassigned, the
 * preference file name and flag key, and the policy page address that both dialogs open.
 */
package com.quadania.bob.policy;

/** 常量参数定义 */
public class GameConstants
{
    /*
     * tag
     */
    public static final String TAG = "Unity [JeNative]";

    public static String WEB_USER_AGENT_STRING = "taikongsha";

    /*
     * SharedPreferences name/key
     */
    public static final String PREFKEY_VERSIONUPDATESTATE = "VersionUpdateState";
    public static final String PREFKEY_PERMISSIONS_CLICKED = "permissions_clicked";

    /*
     * 用户协议与隐私政策 url
     */
    public static final String URL_PRIVACY_USERANDSECRET = "https://static.example/ingame/agreement/UserAndSecret.html";

}
