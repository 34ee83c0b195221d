/*
 * Sets up the surroundings the tests rely on and offers helpers to observe the app. The
 * constructor runs the app's startup work, answers its first service binding with an
 * AccountServiceStub, fixes the IMEI, registers NotifyPushProvider with a row for the app, and
 * resets the shared AntiTheftServer. The helpers read prefs and the push row, send broadcasts,
 * poll until the app's network threads finish, pick out server requests, scan the log and run the
 * next started service.
 */
package com.obtatec.anti.stolen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obtatec.account.AccountServiceStub;
import com.obtatec.server.AntiTheftServer;
import com.obtatec.settings.NotifyPushProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's and the outside parts' roles around the app. */
final class Harness {
    static final String TEL = "13800138000";
    static final String USER_ID = "u1001";
    static final String IMEI = "860000000000001";

    final Application app = RuntimeEnvironment.getApplication();
    final AccountServiceStub account;
    final AntiTheftServer server;

    Harness(boolean loggedIn) throws Exception {
        // Idling first lets the app's startup bind request be recorded, so get(0) below has a
        // connection to answer.
        shadowOf(Looper.getMainLooper()).idle();
        account = new AccountServiceStub(TEL, USER_ID, loggedIn);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName("com.obtatec.account", "com.obtatec.account.AccountService"), account);
        // Starts made during setup are dropped, so getNextStartedService in a test returns only
        // what the test caused.
        shadowOf(app).clearStartedServices();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Robolectric.setupContentProvider(NotifyPushProvider.class, "com.obtatec.settings.NotifyPushProvider");
        ContentValues row = new ContentValues();
        row.put("package", app.getPackageName());
        // A switch of 0 gives pushSwitch a baseline, so reading 1 later proves the app changed it.
        row.put("switch", 0);
        app.getContentResolver().insert(AntiAppImpl.PushApp.CONTENT_URI, row);
        server = AntiTheftServer.launch();
        // launch serves every test with one server, so its request list and clock offset are reset
        // here.
        server.received.clear();
        server.setClockOffset(0);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(PubData.PREF_FILE_NAME, 0);
    }

    int pushSwitch() {
        Cursor cursor = app.getContentResolver().query(AntiAppImpl.PushApp.CONTENT_URI,
                new String[] {"switch"}, "package=?", new String[] {app.getPackageName()}, null);
        // Assumes the row inserted in the constructor still exists; on an empty cursor, getInt
        // would fail.
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The push service's answer to a REGISTER: the app then logs in to the server. */
    void register(String rid) {
        broadcast(new Intent(LocalMsgReceiver.ACTION_REGIST).putExtra("registration_id", rid));
        // The MAC key default is -1, so both an absent key and the -1 written on logout count as
        // not yet logged in to the server.
        await(() -> !prefs().getString(PubData.PREF_KEY_MAC, "-1").equals("-1"));
    }

    /** Waits for the app's network threads. */
    void await(BooleanSupplier done) {
        // Polls for up to 15 seconds, idling the main looper on each pass so that work the threads
        // post back to the main thread also runs.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    AntiTheftServer.Received awaitRequest(String path, int count) {
        await(() -> server.received.stream().filter(r -> r.path.equals(path)).count() >= count);
        // count is 1-based in arrival order: count 2 skips one match and returns the second. count
        // must be at least 1, because skip rejects a negative value.
        return server.received.stream().filter(r -> r.path.equals(path)).skip(count - 1).findFirst().get();
    }

    /** Fails where the log holds the IMEI, an account token or an Authorization header sent. */
    void assertNoSecretLogged() throws Exception {
        List<String> secrets = new ArrayList<>(List.of(IMEI));
        for (AntiTheftServer.Received r : server.received) {
            // A register.do body carries the account token inside tick as a JSON string, hence the
            // nested parse; every other request contributes its Authorization header.
            secrets.add(r.path.endsWith("register.do")
                    ? new JSONObject(new JSONObject(r.body).getString("tick")).getString("tk") : r.auth);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertFalse(item.msg, item.msg.contains(secret));
            }
        }
    }

    /** Android's part for a started service: resolves the intent and runs the service. */
    Service runStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // resolveService handles implicit intents such as the ones the push command starts; a
        // start with no matching service returns null and fails here.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }
}
