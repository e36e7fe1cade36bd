/*
 * Loads the share configuration from the asset mars_share_sdk.xml into the static mapHashMap, with
 * one attribute map per element name, and keeps a list of platform objects built from that map.
 * startThread must parse the XML first, and the base thread starts only if that succeeds. onStart
 * asks MPlatformReflect to build and sort the platforms and refills the list with them. Callers
 * read single attributes through loadLocalHashData and platforms through getMPlatformArray or
 * getMPlatform. Filling and reading the list both lock on the list itself.
 */
package com.evvenia.gup.sharesdk.controller;

import android.content.Context;
import android.os.Message;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.evvenia.gup.sharesdk.tools.IHandlerThread;
import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MPlatformHandlImpl extends IHandlerThread
{

    private static final String CLASSTAG = "MPlatformHandlImpl";
    private static final String LOGTAG = "GiantSDKSocialBase";

    private static final String TAG = "MPlatformHandlImpl";
    /**
     * Platforms built on start; the list object is also the lock that guards filling and reading
     * it.
     */
    private ArrayList<MPlatform> mPlatformList;
    /**
     * Maps each element name to its trimmed attributes and is static so MPlatformReflect can read
     * it directly; every new instance replaces it with an empty map, and getXmlData clears it
     * before each parse.
     */
    public static HashMap<String, HashMap<String, String>> mapHashMap;
    
    public MPlatformHandlImpl() {
        mapHashMap = new HashMap<String, HashMap<String, String>>();
        mPlatformList = new ArrayList<MPlatform>();
    }

    @Override
    public void startThread()
    {
        // The XML is parsed before the thread starts, so the platforms created on start find their
        // configuration; on failure the thread is stopped instead of started.
        boolean startFlag = getXmlData();
        
        if (startFlag) {
            super.startThread();
        }else {
            super.stopThread();
            return;
        }
    }

    @Override
    public void onStart(Message msg)
    {
        super.onStart(msg);
        filterPlatform();
    }
    
    @Override
    protected void onStop(Message msg)
    {
        super.onStop(msg);
    }

    @Override
    protected void onMessage(Message msg)
    {
        GiantSDKLog.getInstance().i(LOGTAG, TAG+":onMessage() " + msg.what );
        switch (msg.what)
        {
        // A message whose what is 2 quits the looper of the inherited handler, which ends its
        // message loop; any other value is only logged.
        case 2:
            handler.getLooper().quit();
            break;
        }
    }

    private void filterPlatform() {
        synchronized (mPlatformList) {
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":filterPlatform()");
            ArrayList<MPlatform> afterSortList = MPlatformReflect.getAfterSortList();
            // A null or empty result keeps the previous list rather than clearing it.
            if (afterSortList != null && afterSortList.size() > 0) {
                GiantSDKLog.getInstance().i(LOGTAG, TAG+":filterPlatform -- get new data ,delete old data");
                mPlatformList.clear();
                mPlatformList.addAll(afterSortList);
            }
            // The returned array is unused; the call is made so that configPlatformValue runs on
            // every stored platform. Java monitors are reentrant, so taking the list lock again
            // inside it does not block.
            getMPlatformArray();
        }
    }

    private synchronized boolean getXmlData() {
        GiantSDKLog.getInstance().i(LOGTAG, TAG+":getXmlData()");
        // Falls back to the base library's context when the share SDK has none; if both are null,
        // the asset open below throws and the method returns false.
        Context context = MShareSDK.getInstance().getContext();
        if (context == null) {
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":getXmlData -- context null");
            context = IZTLibBase.getInstance().getContext();
        }
        mapHashMap.clear();
        InputStream inputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            try
            {
                inputStream = context.getAssets().open("mars_share_sdk.xml");
            }
            catch (Throwable e1)
            {
                e1.printStackTrace();
                return false;
            }

            xmlPullParser.setInput(inputStream, "utf-8");
            int eventType = xmlPullParser.getEventType(); // 产生第一个事件

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_DOCUMENT: // 判断当前事件是否是文档开始事件
                    break;

                case XmlPullParser.START_TAG: // 判断当前事件是否是标签元素开始事件
                    String nameString = xmlPullParser.getName();
                    // Each element gets a fresh map, so a later element with the same name
                    // replaces an earlier one in mapHashMap; two elements named X leave only the
                    // second one's attributes.
                    HashMap<String, String> attHashMap = new HashMap<>(16);

                    int maxSize = xmlPullParser.getAttributeCount();
                    for (int i = 0; i < maxSize; i++)
                    {
                        String key = xmlPullParser.getAttributeName(i);
                        String value = xmlPullParser.getAttributeValue(i);
                        attHashMap.put(key, value.trim());
                    }
                    if (!StringUtils.isEmpty(nameString))
                    {
                        // The element named MarsPlatform is not stored; every other non-empty
                        // element name is.
                        if (!nameString.equals("MarsPlatform"))
                        {
                            mapHashMap.put(nameString, attHashMap);
                        }
                    }
                    break;

                default:
                    break;
                }

                eventType = xmlPullParser.next(); // 进入下一个元素并触发相应事件
            }

            // Reached only after END_DOCUMENT; any parse error jumps to the catch, which closes
            // the stream and returns false.
            inputStream.close();
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":getXmlData() end");
        }
        catch (Throwable e)
        {
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":getXmlData exception " + e.getMessage());
            if (inputStream != null)
            {
                try { inputStream.close(); } catch (IOException ignored) { }
            }
            return false;
        }
        return true;
    }

    /**
     * 功能简述：获取指定配置项的内容
     *
     * @param menu
     *            配置项名称
     * @param key
     *            配置项标签名
     *
     * @return Hash数据
     */
    public synchronized String loadLocalHashData(String menu, String key)
    {
        // menu is the element name and key is an attribute name, so for <X MId="3"/> the call (X,
        // MId) returns "3"; null is returned when either is absent.
        HashMap<String, String> map = MPlatformHandlImpl.mapHashMap.get(menu);
        if (map == null)
        {
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":loadLocalHashData() -- name = " + menu + " no config");
            return null;
        }

        return map.get(key);
    }

    public MPlatform getMPlatform(String platName) {
        GiantSDKLog.getInstance().i(LOGTAG, TAG+":getMPlatform()");
        if (platName == null) { 
            return null;
        }
        
        // Each lookup rebuilds and re-sorts the array, so the first matching platform in sort
        // order is returned.
        MPlatform[] platArray = getMPlatformArray();
        if (platArray == null) {
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":getMPlatform -- MPlatform[] null");
            return null;
        }
        
        for (MPlatform temp : platArray) {
            GiantSDKLog.getInstance().i(LOGTAG, TAG+":getMPlatform -- platName = " + platName + ", getName = " + temp.getPlatformName());
            if (platName.equals(temp.getPlatformName())) {
                GiantSDKLog.getInstance().i(LOGTAG, TAG+":getMPlatform -- release platforms");
                return temp;
            }
        }
        return null;
    }
    
    /**
     * Returns a sorted snapshot so callers can iterate without holding the lock; it returns null,
     * not an empty array, when no platform is stored.
     */
    public MPlatform[] getMPlatformArray() {
        ArrayList<MPlatform> tempList = new ArrayList<MPlatform>();
        // Read under the lock that filterPlatform holds while it refills the list.
        synchronized (mPlatformList) {
            for (MPlatform mPlatform : mPlatformList) {
                GiantSDKLog.getInstance().d(LOGTAG, TAG+":getMPlatformArray -- size " + mPlatformList.size());
                if (mPlatform != null) {
                    mPlatform.configPlatformValue();
                    GiantSDKLog.getInstance().d(LOGTAG, TAG+":getMPlatformArray -- id " + mPlatform.getmPlatformValue().getmId());
                    tempList.add(mPlatform);
                }
            }
        }
        
        // The copy is sorted outside the lock, by sort id and then by platform id.
        MPlatformReflect.sortList(tempList);
        if (tempList.size() <= 0) {
            return null;
        }

        int size = tempList.size();
        MPlatform[] mPlatformArray = new MPlatform[size];
        for (int i = 0; i < size; i++) {
            mPlatformArray[i] = tempList.get(i);
        }
        return mPlatformArray;
    }

}
