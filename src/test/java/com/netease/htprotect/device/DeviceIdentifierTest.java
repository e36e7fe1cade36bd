/*
 * Exercises device id lookups on Robolectric. getDeviceId must throw IllegalArgumentException on
 * the main thread, and off it must return an empty string when no reader finds a source.
 * ServiceIdReader2 runs on a worker thread against a fake Binder registered for bindService, while
 * the test pumps the main looper so the connection callback can arrive. Without that pumping the
 * reader has to give up and return null on its own. ProviderCache.resolveValue answers only from a
 * slot whose expiry lies in the future.
 */
package com.netease.htprotect.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs getDeviceId on a new thread and joins it; "not run" survives only if the lambda never
     * assigned, for example because the call threw.
     */
    private String offMainThread() throws Exception {
        // A one-element array lets the lambda write a result, since lambdas capture only
        // effectively final locals.
        final String[] id = {"not run"};
        Thread worker = new Thread(() -> id[0] = DeviceIdentifier.getDeviceId(app));
        worker.start();
        worker.join();
        return id[0];
    }

    @Test
    public void deviceIdIsRefusedOnTheMainThreadAndFallsBackOffIt() throws Exception {
        boolean refused = false;
        try {
            DeviceIdentifier.getDeviceId(app);
        } catch (IllegalArgumentException e) {
            refused = true;
        }
        assertTrue(refused);
        // The hidden names leave every reader without a source, so the fallback comes back.
        assertEquals("", offMainThread());
    }

    @Test
    public void bindingReaderReadsTheIdThatTheServiceAnswers() throws Exception {
        // The device plays the id service under the reader's (hidden, so empty) names.
        PackageInfo service = new PackageInfo();
        service.packageName = "";
        shadowOf(app.getPackageManager()).installPackage(service);
        Binder idService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface fails the transaction unless the reader wrote IdServiceStub's
                // descriptor, so this also checks the reader's request format.
                data.enforceInterface(IdServiceStub.class.getName());
                reply.writeNoException();
                // Transaction code 1 answers the id and any other code answers null, so the reader
                // must ask with code 1 to get "id-1234".
                reply.writeString(code == 1 ? "id-1234" : null);
                return true;
            }
        };
        // An empty component name matches the reader's empty names, so its bindService is handed
        // idService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("", ""), idService);
        String[] id = new String[1];
        Thread worker = new Thread(() -> id[0] = ServiceIdReader2.getServiceId(app));
        worker.start();
        // The connection arrives on the main thread, which the device runs meanwhile.
        for (int i = 0; i < 250 && worker.isAlive(); i++) {
            // Each round runs pending main-thread work, where the connection callback the worker
            // waits for is delivered; 250 rounds of at most 20 ms cap the wait near 5 s.
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        assertEquals("id-1234", id[0]);

        // A bound service that never connects (the main thread never runs) leaves no id, in time.
        id[0] = "not run";
        Thread waiting = new Thread(() -> id[0] = ServiceIdReader2.getServiceId(app));
        waiting.start();
        // If the reader were still blocked after 5 s, id[0] would still read "not run", so null
        // proves it returned by itself within that time.
        waiting.join(5000);
        assertNull(id[0]);
    }

    @Test
    public void providerCacheAnswersFromAFreshSlotOnly() {
        ProviderCache cache = ProviderCache.getInstance();
        // Writing the slot's fields directly sets it up without any lookup; an expiry 60000 ms
        // ahead makes it fresh.
        cache.secondary.value = "cached";
        cache.secondary.expiry = System.currentTimeMillis() + 60000;
        assertEquals("cached", cache.resolveValue(app, cache.secondary));
        // An expiry of 0 lies in the past, so the slot is stale and resolveValue gives null.
        cache.secondary.expiry = 0;
        assertNull(cache.resolveValue(app, cache.secondary));
        // A null slot also gives null.
        assertNull(cache.resolveValue(app, null));
    }
}
