/*
 * Opens an app-store review page for this app, chosen by the device manufacturer and a platform
 * code from the caller. goToComment is the entry point: it calls one of four jumpToComment methods
 * only when Build.MANUFACTURER and the platform code both match. Otherwise it logs or does
 * nothing. Each jump method checks with isAppInstalled or isAppVersionValid whether a store
 * package is present, then starts an ACTION_VIEW intent for the store's own URI scheme or for a
 * web page. The only state held is the lazily created singleton.
 */
package com.quadania.bob;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class MarketCommentUtils {


    private static MarketCommentUtils s_Instance = null;

    public static MarketCommentUtils getInstance() {
        if(s_Instance == null) {
            s_Instance = new MarketCommentUtils();
        }
        return s_Instance;
    }

    /**
     * These are matched by exact, case-sensitive equality in goToComment's switch, so a
     * manufacturer string that differs only in letter case falls to the default branch.
     */
    private static final String MANUFACTURER_SAMSUNG = "samsung";
    private static final String MANUFACTURER_HUAWEI = "HUAWEI";
    private static final String MANUFACTURER_XIAOMI = "Xiaomi";
    private static final String MANUFACTURER_OPPO = "OPPO";
    private static final String MANUFACTURER_VIVO = "vivo";
    private static final String MANUFACTURER_MEIZU = "Meizu";
    private static final String MANUFACTURER_ZTE = "ZTE";
    private static final String MANUFACTURER_SONY = "Sony";
    private static final String MANUFACTURER_LENOVO = "LENOVO";
    private static final String MANUFACTURER_YULONG = "YuLong";
    private static final String MANUFACTURER_LG = "LG";




    /**
     * Both tests must pass. A device matching MANUFACTURER_XIAOMI but called with platform 34
     * enters that case, fails the platform test and breaks out, so nothing opens and nothing is
     * logged. Only manufacturers without a case label log.
     */
    public void goToComment(Activity act,int platform) {
        Log.d("bob", "========= goToComment Build.MANUFACTURER :" + android.os.Build.MANUFACTURER);
        Log.d("bob", "========= goToComment platform :" + platform);
        switch (android.os.Build.MANUFACTURER) {
            case MANUFACTURER_HUAWEI:
                if (platform == 34)
                    jumpToCommentHuawei(act);
                break;
            case MANUFACTURER_XIAOMI:
                if (platform == 28)
                    jumpToCommentXiaomi(act);
                break;
            case MANUFACTURER_OPPO:
                if (platform == 37)
                    jumpToCommentOppo(act);
                break;
            case MANUFACTURER_VIVO:
                if (platform == 42)
                    jumpToCommentVivo(act);
                break;
            default:
                Log.d("bob", "========= goToComment 目前暂不支持此系统");
                break;
        }
    }

    private void jumpToCommentOppo(Activity activity) {
        //应用市场的地址
        String marketUrl = "oaps://mk/developer/comment?pkg=" + activity.getPackageName();
        // Tries com.heytap.market first and com.oppo.market second, each needing versionCode 84000
        // or more. The first that qualifies gets the same oaps URI; if neither is installed or new
        // enough, only a log line results.
        if (isAppVersionValid(activity,"com.heytap.market",84000)){
            jumpAppOppo(activity, Uri.parse(marketUrl),"com.heytap.market");
        }else if (isAppVersionValid(activity,"com.oppo.market",84000)){
            jumpAppOppo(activity, Uri.parse(marketUrl),"com.oppo.market");
        }else{
            Log.d("bob", "=============== 应用商店版本不符合");
        }
    }

    /**
     * Returns false on any exception, such as no matching activity inside packageName, but
     * jumpToCommentOppo ignores the result. Request code 100 sends any result to the activity's
     * onActivityResult.
     */
    private boolean jumpAppOppo(Activity activity,Uri uri,String packageName) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(packageName);
            intent.setData(uri);
            activity.startActivityForResult(intent,100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void jumpToCommentVivo(Activity activity) {
        // isAppVersionValid is false both when the store is older than 5020 and when it is absent,
        // so in either case the web page opens in whatever handles it. Otherwise the store's
        // scheme goes to com.bbk.appstore. Neither branch catches startActivity failures.
        if (!isAppVersionValid(activity,"com.bbk.appstore",5020)){
            Uri uri = Uri.parse("https://h5coml.vivo.com.cn/h5coml/appdetail_h5/browser_v2/index.html?appId=YOUR_VIVO_APP_ID");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }else{
            Uri marketUri = Uri.parse("vivomarket://details?id=" + activity.getPackageName()+"&th_name=need_comment");
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            intent.setPackage("com.bbk.appstore");
            activity.startActivity(intent);
        }
    }


    private void jumpToCommentHuawei(Activity activity) {
        String applicationId = "YOUR_HUAWEI_APP_ID";
        Uri marketUri = Uri.parse("market://com.huawei.appmarket.applink?appId=" + applicationId);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        // When com.huawei.appmarket is absent, both the URI and the intent are replaced with the
        // web page for the same applicationId. The new-task flag is added afterwards, so it
        // applies to whichever intent is started.
        if (!isAppInstalled(activity, "com.huawei.appmarket")) {
            marketUri = Uri.parse("https://appgallery.huawei.com/app/" + applicationId);
            intent = new Intent(Intent.ACTION_VIEW, marketUri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    private void jumpToCommentXiaomi(Activity activity) {
        // 应用商店的地址
        String marketUrl = "https://app.mi.com/details?id=" + activity.getPackageName();
        // 判断手机中是否安装了小米应用商店
        if(isAppInstalled(activity,"com.xiaomi.market")){
            // With the store package installed, the migamecenter scheme opens the comment tab
            // instead; marketUrl is used only on the fallback path.
            jumpXiaomiGameCenter(activity,"migamecenter://game_info_act?gameId=YOUR_XIAOMI_GAME_ID&channel=YOUR_XIAOMI_GAME_ID&tab=comment");
        } else {
            Log.d("bob", "=============== 手机未安装APP应用商店");
            jumpXiaomiMarket(activity, marketUrl);
        }
    }

    /**
     * Every exception, including ActivityNotFoundException when nothing handles the URL, is
     * printed and swallowed, so callers get no signal.
     */
    private void jumpXiaomiMarket(Activity activity, String webUrl) {
        Uri uri = null;
        try {
            uri = Uri.parse(webUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike jumpXiaomiMarket, this catches only ActivityNotFoundException and adds no new-task
     * flag.
     */
    private void jumpXiaomiGameCenter(Activity activity, String webUrl) {
        Uri uri = null;
        uri = Uri.parse(webUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True whenever getPackageInfo finds the package, false on NameNotFoundException.
     */
    private boolean isAppInstalled(Context context, String packagename) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * The comparison is inclusive: with minVersion 84000, versionCode 84000 passes and 83999
     * fails. An absent package also returns false, so callers cannot tell a missing store from an
     * outdated one.
     */
    private boolean isAppVersionValid(Context context, String packagename,int minVersion) {
        boolean ret = false;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
            int versionCode = pinfo.versionCode;
            Log.d("bob", "=============== isAppVersionValid: " + versionCode);
            ret = (versionCode >= minVersion);
            return ret;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ret;
        }
    }
}
