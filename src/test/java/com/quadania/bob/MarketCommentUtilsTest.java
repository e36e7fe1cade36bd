/*
 * Tests MarketCommentUtils.goToComment, which picks a review screen from Build's manufacturer and
 * a platform number. For each manufacturer tested, an https page opens while no store package is
 * installed, and a store-specific URI opens once that store is present. Some stores must also
 * reach a minimum versionCode before anything opens. A wrong platform number, a manufacturer
 * string in different case or an unknown manufacturer starts nothing.
 */
package com.quadania.bob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MarketCommentUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Installs a bare package whose versionCode the store checks read.
     */
    private void installStore(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Sets the manufacturer for this one call and returns the started activity, or null when
     * nothing was started; reading it also removes it from the shadow's queue.
     */
    private Intent comment(String manufacturer, int platform) {
        ShadowBuild.setManufacturer(manufacturer);
        MarketCommentUtils.getInstance().goToComment(activity, platform);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachBrandOpensItsStoreAndFallsBackWithoutIt() {
        assertEquals("https://appgallery.huawei.com/app/YOUR_HUAWEI_APP_ID", comment("HUAWEI", 34).getDataString());
        installStore("com.huawei.appmarket", 1);
        assertEquals("market", comment("HUAWEI", 34).getData().getScheme());

        assertEquals("https://app.mi.com/details?id=com.quadania.bob", comment("Xiaomi", 28).getDataString());
        installStore("com.xiaomi.market", 1);
        assertEquals("migamecenter", comment("Xiaomi", 28).getData().getScheme());

        // With no store installed this manufacturer gets an https page as well.
        assertEquals("https", comment("vivo", 42).getData().getScheme());
        installStore("com.bbk.appstore", 5020);
        Intent vivo = comment("vivo", 42);
        // Once a store of versionCode 5020 is present, the URI carries th_name=need_comment and
        // the intent is pinned to that store's package.
        assertEquals("vivomarket://details?id=com.quadania.bob&th_name=need_comment", vivo.getDataString());
        assertEquals("com.bbk.appstore", vivo.getPackage());

        // OPPO needs a store of version 84000 or more, and opens nothing otherwise.
        installStore("com.oppo.market", 83999);
        // A versionCode of 83999 is one below the threshold, so nothing opens.
        assertNull(comment("OPPO", 37));
        installStore("com.heytap.market", 84000);
        comment("OPPO", 37);
        // This store is opened with startActivityForResult, so its intent is read from the result
        // queue instead of the return value of comment.
        assertEquals("com.heytap.market", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
    }

    @Test
    public void unknownBrandOrWrongPlatformOpensNothing() {
        // Platform 28 does not match this manufacturer, whose page opened above only with 34.
        assertNull(comment("HUAWEI", 28));
        // The manufacturer match is case-sensitive, so the lower-case string opens nothing.
        assertNull(comment("huawei", 34));
        assertNull(comment("samsung", 34));
    }
}
