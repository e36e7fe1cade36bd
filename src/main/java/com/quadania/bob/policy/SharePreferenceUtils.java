/*
 * Static getters and setters over one SharedPreferences instance that setDefaultPreference
 * installs; PolicyActivity passes its version-update file. Every method checks that instance
 * first, so before setup the setters do nothing and the getters return 0 or "" instead of the
 * given default. Each setter commits synchronously.
 */
package com.quadania.bob.policy;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtils {
    private static final String TAG = GameConstants.TAG;

    private static Context m_Context;
    private static SharedPreferences m_SharedPreferences = null;
    /**
     * Replaces the store for all later calls; it has to run before any value is read or written.
     */
    public static void setDefaultPreference(Context context, SharedPreferences sharedPreferences) {
        m_SharedPreferences = sharedPreferences;
        m_Context = context;
    }
//==================================================
    // 存取 int
    //==================================================
    public static void setPrefInt(String sKey, int sValues){
        if (m_SharedPreferences == null) {
            return;
        }
        // commit writes to disk before returning and blocks the calling thread; its boolean result
        // is not checked.
        m_SharedPreferences.edit().putInt(sKey,sValues).commit();
    }

    public static int getPrefInt(String sKey, int defValues){
        if (m_SharedPreferences == null) {
            // Before setup the default is ignored: getPrefInt("k", 5) gives 0.
            return 0;
        }

        int iValues = m_SharedPreferences.getInt(sKey,defValues);
        return iValues;
    }

    //==================================================
    // 存取 long
    //==================================================
    public static void setPerfLong(String sKey, long sValues){
        if (m_SharedPreferences == null) {
            return;
        }
        m_SharedPreferences.edit().putLong(sKey,sValues).commit();
    }

    public static long getPrefLong(String sKey, long defValues){
        if (m_SharedPreferences == null) {
            return 0;
        }

        long lValues = m_SharedPreferences.getLong(sKey,defValues);
        return lValues;
    } 

    //==================================================
    // 存取 string
    //==================================================
    public static void setPerfString(String sKey, String sValues){
        if (m_SharedPreferences == null) {
            return;
        }
        m_SharedPreferences.edit().putString(sKey,sValues).commit();
    }

    public static String getPrefString(String sKey, String defValues){
        if (m_SharedPreferences == null) {
            return "";
        }
        // Returns defValues, which may be null, when the key is absent.
        String sValues = m_SharedPreferences.getString(sKey, defValues);
        return sValues;
    } 
}
