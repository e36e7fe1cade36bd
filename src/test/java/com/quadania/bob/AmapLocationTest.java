/*
 * Tests AmapLocation, which answers Unity through UnityPlayer.messages as arrays of object, method
 * and argument. Each test grants fine location, simulates a GPS fix and stubs the geocoder inside
 * the location client, then calls GetGPS or GetPoiSearch and reads the replies in order with
 * awaitMessage. The tests cover the address string, paging of nearby places, the error dialog with
 * retry when there is no fix, the empty-result toast, and teardown clearing the client.
 */
package com.quadania.bob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AmapLocationTest {
    private Activity activity;
    private AmapLocation location;

    @Before
    public void setUp() {
        // messages is a static list shared across tests, so it is cleared to keep earlier replies
        // out of each test.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location = new AmapLocation();
        // Init must run before setFix, which reaches into the client it creates.
        location.Init(activity);
    }

    private void setFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        address.setThoroughfare("人民大道");
        address.setPostalCode("200001");
        // The client keeps its Geocoder in a private field named "geocoder", read here by
        // reflection; the shadow then returns this one address for any lookup.
        shadowOf((Geocoder) ReflectionHelpers.getField(location.mLocationClient, "geocoder")).setFromLocation(Collections.singletonList(address));
    }

    /** Waits for a message to Unity and takes the earliest; place searches answer from a worker thread. */
    private String[] awaitMessage() throws InterruptedException {
        // Up to 100 rounds of 20 ms allow about 2 s; idling the main looper runs replies posted
        // there, and remove(0) throws if none arrived, which fails the test.
        for (int i = 0; i < 100 && UnityPlayer.messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return UnityPlayer.messages.remove(0);
    }

    @Test
    public void gpsFixAndNearbyPlacesReachUnity() throws Exception {
        setFix(31.2304, 121.4737);
        location.GetGPS(0);
        // The argument is fix flag, latitude, longitude, country, admin area, locality, an empty
        // field this Address leaves unset, sub-locality and thoroughfare; the postal code set
        // above does not appear.
        assertArrayEquals(new String[]{"Main Camera", "SetGPS", "1|31.2304|121.4737|中国|上海市|上海市||黄浦区|人民大道|"},
                awaitMessage());

        location.GetPoiSearch(1, 2, "050100|060100");
        // A place search first sends SetGPS and then SetPoiSearch, so the SetGPS reply is read and
        // dropped here.
        assertEquals("SetGPS", awaitMessage()[1]);
        // Page 1 starts with the province followed by "*", then one "name*address" entry per
        // place, joined by "|", two places for a page size of 2.
        assertArrayEquals(new String[]{"Main Camera", "SetPoiSearch", "上海市*|老街小笼馆*南京东路100号|第一百货*南京东路830号"},
                awaitMessage());

        // Later pages carry no province and take the places after the first page, nearest first.
        location.GetPoiSearch(2, 2, "");
        // Drops the SetGPS reply that precedes the page 2 results.
        awaitMessage();
        assertEquals("老街小笼馆*南京东路100号|人民公园*南京西路231号", awaitMessage()[2]);
    }

    @Test
    public void noFixReportsTheErrorAndOffersRetryInPlaceSearch() throws Exception {
        location.GetPoiSearch(1, 10, "");
        // With no fix, GetGPSError is sent with an empty argument and a dialog offers a retry.
        assertArrayEquals(new String[]{"Main Camera", "GetGPSError", ""}, awaitMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, which sends RefreshGPS with "false".
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"Main Camera", "RefreshGPS", "false"}, awaitMessage());
    }

    @Test
    public void noPlaceInTheBoundShowsNoResult() throws Exception {
        // At this fix, category "110000" yields no place, so no SetPoiSearch is sent.
        setFix(31.1400, 121.6600);
        location.GetPoiSearch(1, 10, "110000");
        // Drops the SetGPS reply; the toast is then awaited with the same 100 by 20 ms loop.
        awaitMessage();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("没有结果", ShadowToast.getTextOfLatestToast());
        assertTrue(UnityPlayer.messages.isEmpty());

        // onDestroy releases the client and sets mLocationClient to null.
        location.onDestroy();
        assertNull(location.mLocationClient);
    }
}
