/*
 * Turns the parsed share configuration into platform objects and serves as the static entry point
 * to it. getMPlatformList uses reflection to create each listed platform class whose name ends
 * with an element name in MPlatformHandlImpl.mapHashMap, and getAfterSortList orders the result
 * with sortList. Each public getter first makes sure the single shared MPlatformHandlImpl has been
 * created and started, then delegates to it.
 */
package com.evvenia.gup.sharesdk.controller;

import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.utils.ReflectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MPlatformReflect {

    private static final String CLASSTAG = "MPlatformReflect";
    private static final String TAG = "GiantSDKSocialBase";
    /**
     * The single shared instance, created lazily by startPlatformHandlThread and never cleared.
     */
    private static MPlatformHandlImpl mPlatformHandlThread;

    private static ArrayList<MPlatform> getMPlatformList()
    {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG+":getMPlatformList()");
        String[] className = {
                "com.evvenia.gup.sharesdk.wx.MPlatformWX",
                "com.evvenia.gup.sharesdk.wx.MPlatformWXMoments",
                "com.evvenia.gup.sharesdk.qq.MPlatformQQ",
                "com.evvenia.gup.sharesdk.qq.MPlatformQzone",
                "com.evvenia.gup.sharesdk.gp.MPlatformGP",
                "com.evvenia.gup.sharesdk.fb.MPlatformFB",
                "com.evvenia.gup.sharesdk.wb.MPlatformWB",
                "com.evvenia.gup.sharesdk.line.MPlatformLINE",
                "com.evvenia.gup.sharesdk.ins.MPlatformINS",
                "com.evvenia.gup.sharesdk.gamm.MPlatformGamm",
                "com.evvenia.gup.sharesdk.tt.MPlatformTT",
                "com.evvenia.gup.sharesdk.wework.MPlatformWW",
                "com.evvenia.gup.sharesdk.douyin.MPlatformDY",
                "com.evvenia.gup.sharesdk.douyin.MPlatformDYMsg",
                "com.evvenia.gup.sharesdk.douyin.MPlatformDYDaily",
                "com.evvenia.gup.sharesdk.taptap.MPlatformTapTap",
                "com.evvenia.gup.sharesdk.ali.MPlatformAli",
                "com.evvenia.gup.sharesdk.hykb.MPlatformHYKB",
                "com.evvenia.gup.sharesdk.ztcommunity.MPlatformZTCommunity",
                "com.evvenia.gup.sharesdk.fanbook.MPlatformFan",
                "com.evvenia.gup.sharesdk.kakao.MPlatformKakao",
                "com.evvenia.gup.sharesdk.gp.MPlatformGPPlay",
                "com.evvenia.gup.sharesdk.xhs.MPlatformXHS"
        };

        ArrayList<MPlatform> platformList = new ArrayList<>();
        try {
            for(String clazz: className){

                // Each class name is matched against every element name by suffix; for example, an
                // element MPlatformQQ matches com.evvenia.gup.sharesdk.qq.MPlatformQQ. One
                // instance is created per matching entry, so a class matched by two element names
                // is created twice.
                for (Map.Entry<String,HashMap<String, String>> entry:MPlatformHandlImpl.mapHashMap.entrySet())
                {
                    if(clazz.endsWith(entry.getKey())){
                        try
                        {
                            GiantSDKLog.getInstance().d(TAG, CLASSTAG+":getMPlatformList -- key" + entry.getKey());
                            ReflectUtils rf = ReflectUtils.reflect(clazz);
                            MPlatform platform = (MPlatform) rf.newInstance().get();
                            platformList.add(platform);
                        } catch (Throwable e) {
                            GiantSDKLog.getInstance().i(TAG, CLASSTAG+":getMPlatformList exception" + e.getMessage());
                        }
                    }
                }
            }
        }catch (Throwable e) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG+":getMPlatformList -- exception" + e.getMessage());
        }
        // Empty when no element name matches any class name.
        return platformList;
    }

    public static ArrayList<MPlatform> getAfterSortList(){
        GiantSDKLog.getInstance().i(TAG, CLASSTAG+":getAfterSortList()");
        ArrayList<MPlatform> platformList = getMPlatformList();
        sortList(platformList);
        return platformList;
    }

    public static void sortList(ArrayList<MPlatform> platformList){
        GiantSDKLog.getInstance().i(TAG, CLASSTAG+":sortList()");
        if (platformList == null) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG+":sortList -- arrayList null");
            return;
        }
        // 排序sort依次为key；id依次为key
        Collections.sort(platformList, new Comparator<MPlatform>() {
            @Override
            public int compare(MPlatform o1, MPlatform o2) {
                // Ascending by sort id, with ties broken by platform id: sort ids 2 and 1 put the
                // second first, and equal sort ids with platform ids 5 and 7 put 5 first.
                if (o1.getSortId() != o2.getSortId())
                    return o1.getSortId() - o2.getSortId();
                else {
                    return o1.getPlatformId() - o2.getPlatformId();
                }
            }
        });
    }

    /**
     * Returns null when no platform has that name or when none exist.
     */
    public static MPlatform getMPlatform(String platName) {
        startPlatformHandlThread();
        return mPlatformHandlThread.getMPlatform(platName);
    }

    /**
     * MPlatformValue.parseValue calls this for each of its settings, reading one attribute of one
     * element from the parsed XML.
     */
    public static String getPlatformData(String name, String attrName) {
        startPlatformHandlThread();
        return mPlatformHandlThread.loadLocalHashData(name, attrName);
    }
    
    /**
     * Returns null when no platforms were built.
     */
    public static MPlatform[] getPlatformList() {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG+":getPlatformList()");
        startPlatformHandlThread();
        return mPlatformHandlThread.getMPlatformArray();
    }

    public static void startPlatformHandlThread() {
        // The instance is created on first use and kept even if its XML load failed. The
        // configuration is therefore not reloaded on later calls.
        // The instance is kept before its thread starts, because the platforms that the thread
        // configures on start read their settings back through this class.
        if (mPlatformHandlThread == null) {
            MPlatformHandlImpl impl = new MPlatformHandlImpl();
            mPlatformHandlThread = impl;
            impl.startThread();
        }
    }
    
    /**
     * Stops the thread but keeps the reference, so later calls reuse this instance and do not
     * reload the XML.
     */
    public static void stopPlatformHandlThread(){
        if (mPlatformHandlThread == null){
            return;
        }
        mPlatformHandlThread.stopThread();
    }
}
