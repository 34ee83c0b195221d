/*
 * With the account logged in, the app registered and GPS enabled, each test broadcasts a push
 * message shaped like a LOCATE command. It lets Harness run the service that message starts and
 * checks what reaches uploadlocation.do. The cases cover a cached fix, waiting for one new fix,
 * and a missing MAC key.
 */
package com.obtatec.anti.stolen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obtatec.server.AntiTheftServer.Received;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The LOCATE command: the phone's position goes to the server. */
@RunWith(AppTestRunner.class)
public class LocateTest {
    private static final String LOC = "/api/fd/uploadlocation.do";

    /**
     * Altitude and accuracy are fixed, so only the coordinates vary between tests.
     */
    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(44.0);
        location.setAccuracy(12f);
        return location;
    }

    /**
     * ts is the current time, so the timestamp the app signs with agrees with the server clock,
     * whose offset Harness sets to zero.
     */
    private static Intent command(String aid) throws Exception {
        String msg = new JSONObject().put("aty", 1).put("aid", aid).put("uid", Harness.USER_ID)
                .put("ts", System.currentTimeMillis()).toString();
        return new Intent(LocalMsgReceiver.ACTION_PUSH).putExtra("message", msg);
    }

    private Harness h;
    private LocationManager lm;

    @Before
    public void registerWithGps() throws Exception {
        h = new Harness(true);
        // Registration stores the MAC key that LocateService needs before it uploads anything.
        h.register("rid-1");
        lm = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void locateCommandUploadsTheLocation() throws Exception {
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.9087, 116.3975));

        h.broadcast(command("a-9"));
        LocateService service = (LocateService) h.runStartedService();
        Received upload = h.awaitRequest(LOC, 1);
        assertEquals(200, upload.status);
        assertEquals("", upload.answer);
        JSONObject body = new JSONObject(upload.body);
        assertEquals("a-9", body.getString("aid"));
        assertEquals(1, body.getInt("aty"));
        assertEquals(Harness.IMEI, body.getString("im"));
        assertEquals(39.9087, body.getDouble("lat"), 1e-9);
        assertEquals(116.3975, body.getDouble("lon"), 1e-9);
        assertEquals(44.0, body.getDouble("ele"), 1e-9);
        System.out.println("Location at the server: " + upload.body);
        // The service stops itself from the upload thread after the response arrives, so this is
        // polled instead of checked at once.
        h.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void locateWithoutFixWaitsForOneUpdate() throws Exception {

        h.broadcast(command("a-10"));
        h.runStartedService();
        // Nothing is uploaded before a fix arrives; simulateLocation then feeds the pending single
        // update listener, which starts the upload.
        assertTrue(h.server.received.stream().noneMatch(r -> r.path.equals(LOC)));
        shadowOf(lm).simulateLocation(location(31.2304, 121.4737));
        JSONObject body = new JSONObject(h.awaitRequest(LOC, 1).body);
        assertEquals(31.2304, body.getDouble("lat"), 1e-9);
    }

    @Test
    public void locateWithoutMacKeyStopsWithoutUpload() throws Exception {
        h.prefs().edit().remove(PubData.PREF_KEY_MAC).commit();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.9087, 116.3975));
        h.broadcast(command("a-11"));
        // With the MAC key removed, onStartCommand stops the service before returning, so this
        // holds right away without waiting.
        assertTrue(shadowOf(h.runStartedService()).isStoppedBySelf());
        assertTrue(h.server.received.stream().noneMatch(r -> r.path.equals(LOC)));
    }
}
