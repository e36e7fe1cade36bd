/*
 * Holds one platform's settings, which parseValue reads through MPlatformReflect.getPlatformData
 * from the attributes of the XML element named after the platform; getters and setters expose each
 * value.
 */
package com.evvenia.gup.sharesdk.controller;

import android.text.TextUtils;

public class MPlatformValue
{
    /**
     * Stays -1, as does mSortId, when the attribute is missing or empty.
     */
    private int mId = -1;
    private int mSortId = -1;
    private String mName;
    private String mAppID_Share = null;
    private String mAppID = null;
    private String mVideoSharingSwitch = null;
    private String mMShotSharingSwitch = null;

    public void parseValue(String platName) {
        // A missing element or attribute gives null here, and the isEmpty checks below treat null
        // like an empty string.
        String mId =MPlatformReflect.getPlatformData(platName, "MId");
        String mSortId = MPlatformReflect.getPlatformData(platName, "MSortId");
        String mAppID_Share = MPlatformReflect.getPlatformData(platName, "MAppID_Share");
        String mAppID = MPlatformReflect.getPlatformData(platName, "MAppID");
        mName = platName;
        // A non-numeric value stops the block: with MId="abc" the parseInt throws, mId stays -1,
        // and the sort id, switches and app ids keep their earlier values, while mName is already
        // set.
        try {
            if (!TextUtils.isEmpty(mId)) {
                this.mId = Integer.parseInt(mId);
            }

            if (!TextUtils.isEmpty(mSortId)) {
                this.mSortId = Integer.parseInt(mSortId);
            }
            // The two switches are kept as raw strings and are not parsed.
            this.mVideoSharingSwitch = MPlatformReflect.getPlatformData(platName, "MVideoSharingSwitch");
            this.mMShotSharingSwitch = MPlatformReflect.getPlatformData(platName, "MShotSharingSwitch");
            this.mAppID_Share = mAppID_Share;
            this.mAppID = mAppID;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public int getmId()
    {
        return mId;
    }

    public void setmId(int mId)
    {
        this.mId = mId;
    }

    public int getmSortId()
    {
        return mSortId;
    }

    public void setmSortId(int mSortId)
    {
        this.mSortId = mSortId;
    }

    public String getmName()
    {
        return mName;
    }

    public void setmName(String mName)
    {
        this.mName = mName;
    }

    public String getmAppID_Share()
    {
        return mAppID_Share;
    }

    public void setmAppID_Share(String mAppID_Share)
    {
        this.mAppID_Share = mAppID_Share;
    }

    public String getmAppID()
    {
        return mAppID;
    }

    public void setmAppID(String mAppID)
    {
        this.mAppID = mAppID;
    }

    public String getmVideoSharingSwitch() { return mVideoSharingSwitch; }

    public void setmVideoSharingSwitch(String mVideoSharingSwitch) { this.mVideoSharingSwitch = mVideoSharingSwitch; }

    public String getmMShotSharingSwitch() { return mMShotSharingSwitch; }

    public void setmMShotSharingSwitch(String mMShotSharingSwitch) { this.mMShotSharingSwitch = mMShotSharingSwitch; }
}
