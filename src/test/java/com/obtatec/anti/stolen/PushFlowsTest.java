/*
 * Plays the push service's broadcasts and the server's answers against the app, watching its
 * requests through server.received and its prefs. The tests cover server registration and
 * cancellation, a retry after the server rejects the time, the lock command and its password, the
 * order of lock commands, syncing on account change, connectivity and boot, and the cached account
 * record. Several tests end with assertNoSecretLogged, which checks against the requests made
 * earlier in that same test.
 */
package com.obtatec.anti.stolen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtatec.server.AntiTheftServer.Received;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** What the push service and the anti-theft server make the app do. */
@RunWith(AppTestRunner.class)
public class PushFlowsTest {
    private static final String REG = "/api/fd/register.do";
    private static final String CANCEL = "/api/fd/cancel.do";
    private static final String CAP = "/api/fd/changecapacity.do";

    /**
     * pass is the SHA-1 of the UTF-8 password as 40 upper case hex digits. BigInteger(1, ...)
     * keeps the value positive and %040X restores leading zeros, so a digest starting with byte
     * 0x0A prints as 0A rather than A.
     */
    private static String lockMessage(long ts, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA1").digest(password.getBytes("UTF-8"));
        return new JSONObject().put("aty", 10).put("aid", "a-7").put("uid", Harness.USER_ID)
                .put("ts", ts).put("pass", String.format("%040X", new BigInteger(1, digest))).toString();
    }

    /**
     * The login flag and stored rid are set by the time register returns. On cancel, the login
     * flag clears at once, while the reset of the MAC key and account record to -1 happens on a
     * network thread and is polled.
     */
    @Test
    public void registrationLogsInToServerAndCancelLogsOut() throws Exception {
        Harness h = new Harness(true);
        h.register("rid-1");
        assertEquals("rid-1", h.prefs().getString(PubData.PREF_KEY_RID, ""));
        assertTrue(h.prefs().getBoolean(PubData.KEY_PUSH_LOGIN, false));
        JSONObject login = new JSONObject(h.awaitRequest(REG, 1).body);
        assertEquals("rid-1", login.getString("r"));
        assertEquals(Harness.IMEI, login.getString("im"));
        assertTrue(login.getString("tick").contains("tk"));
        // The capacity sent at login must equal what the app stores as KEY_CAP_INFO.
        assertEquals(login.getString("cap"), h.prefs().getString(PubData.KEY_CAP_INFO, ""));

        h.broadcast(new Intent(LocalMsgReceiver.ACTION_REGIST).putExtra("cancel_RID", "rid-1"));
        assertFalse(h.prefs().getBoolean(PubData.KEY_PUSH_LOGIN, true));
        Received logout = h.awaitRequest(CANCEL, 1);
        assertEquals(200, logout.status);
        assertTrue(logout.secure);
        assertEquals("rid-1", new JSONObject(logout.body).getString("r"));
        h.await(() -> "-1".equals(h.prefs().getString(PubData.PREF_KEY_MAC, "")));
        assertEquals("-1", h.prefs().getString(PubData.PREF_KEY_ACCOUNT, ""));
        h.assertNoSecretLogged();
    }

    /**
     * With the server clock one hour ahead, the first capacity update and the first cancel are
     * each answered with r 1050. The test expects a second request of each to succeed with an
     * empty answer.
     */
    @Test
    public void serverTimeErrorIsRetriedWithServerDate() throws Exception {
        Harness h = new Harness(true);
        h.register("rid-1");
        h.prefs().edit().putBoolean(PubData.KEY_SAFE_ENABLED, true).putString(PubData.KEY_CAP_INFO, "old").commit();
        h.server.setClockOffset(3600 * 1000L);
        // With protection on, a connectivity broadcast triggers the capacity update, and the
        // stored value old lets the test see it replaced.
        h.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("{\"r\":\"1050\"}", h.awaitRequest(CAP, 1).answer);
        Received retry = h.awaitRequest(CAP, 2);
        assertEquals(200, retry.status);
        assertEquals("", retry.answer);
        h.await(() -> !"old".equals(h.prefs().getString(PubData.KEY_CAP_INFO, "")));

        h.broadcast(new Intent(LocalMsgReceiver.ACTION_REGIST).putExtra("cancel_RID", "rid-1"));
        assertEquals("{\"r\":\"1050\"}", h.awaitRequest(CANCEL, 1).answer);
        assertEquals("", h.awaitRequest(CANCEL, 2).answer);
        h.assertNoSecretLogged();
    }

    @Test
    public void lockCommandLocksUntilTheRightPassword() throws Exception {
        Harness h = new Harness(true);
        h.register("rid-1");
        h.broadcast(new Intent(LocalMsgReceiver.ACTION_PUSH)
                .putExtra("message", lockMessage(System.currentTimeMillis(), "4321")));
        // The push message starts LockScreenService, which sets the locked flag and uploads the
        // lock state with the command's aid and the IMEI.
        LockScreenService lock = (LockScreenService) h.runStartedService();
        assertTrue(h.prefs().getBoolean(PubData.KEY_PHONE_LOCKED, false));
        Received upload = h.awaitRequest("/api/fd/uploadlockStatus.do", 1);
        assertEquals(200, upload.status);
        assertEquals("", upload.answer);
        JSONObject state = new JSONObject(upload.body);
        assertEquals("a-7", state.getString("aid"));
        assertEquals(Harness.IMEI, state.getString("im"));

        View view = ScreensTest.overlays(lock).get(0);
        assertEquals(h.app.getString(R.string.unlock), ScreensTest.text(view, R.id.lock_pass_cancel_btn));
        EditText input = view.findViewById(R.id.lock_input_pass_text);
        ((CheckBox) view.findViewById(R.id.lock_show_pass_checkbox)).performClick();
        assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        input.setText("1234");
        view.findViewById(R.id.lock_pass_cancel_btn).performClick();
        assertEquals(1, ScreensTest.overlays(lock).size());
        assertTrue(h.prefs().getBoolean(PubData.KEY_PHONE_LOCKED, false));
        input.setText("4321");
        view.findViewById(R.id.lock_pass_cancel_btn).performClick();
        assertTrue(ScreensTest.overlays(lock).isEmpty());
        assertFalse(h.prefs().getBoolean(PubData.KEY_PHONE_LOCKED, true));
        h.assertNoSecretLogged();
    }

    /**
     * Each message goes straight to the service with EXTRA_REAL_LOCK. The newer one by ts arrives
     * first, and the older one must not replace the whole stored message.
     */
    @Test
    public void olderLockCommandKeepsTheStoredPassword() throws Exception {
        Harness h = new Harness(true);
        String newer = lockMessage(2000, "new");
        for (String msg : new String[] {newer, lockMessage(1000, "old")}) {
            Intent intent = new Intent(h.app, LockScreenService.class)
                    .putExtra(PubData.EXTRA_REAL_LOCK, true).putExtra(PubData.EXTRA_JSON_MSG, msg);
            Robolectric.buildService(LockScreenService.class, intent).create().startCommand(0, 1);
        }
        assertEquals(newer, h.prefs().getString(PubData.KEY_LOCK_PASSWORD, ""));
    }

    /**
     * One Harness walks through four triggers. An account login with protection on starts GPE_REG.
     * Connectivity after registration updates the capacity. Connectivity with protection off but
     * push login still on sends a cancel. Boot while locked starts LockScreenService with
     * EXTRA_REAL_LOCK.
     */
    @Test
    public void accountChangeConnectivityAndBootSyncTheState() throws Exception {
        Harness h = new Harness(true);
        h.prefs().edit().putBoolean(PubData.KEY_SAFE_ENABLED, true).commit();
        h.broadcast(new Intent(LocalMsgReceiver.ACTION_ACCOUNT_CHANGE).putExtra("login_result", "login"));
        assertTrue(h.prefs().getBoolean(PubData.KEY_ACNT_LOGINED, false));
        assertEquals(PubData.ACTION_GPE_REG, shadowOf(h.app).getNextStartedService().getAction());

        h.register("rid-1");
        h.prefs().edit().putString(PubData.KEY_CAP_INFO, "old").commit();
        h.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(200, h.awaitRequest(CAP, 1).status);
        // Calling awaitRequest with count 1 again returns the same first request.
        assertTrue(h.awaitRequest(CAP, 1).secure);
        h.await(() -> !"old".equals(h.prefs().getString(PubData.KEY_CAP_INFO, "")));

        // switched off while logged in to push: the app asks for a logout, which goes to the server
        h.prefs().edit().putBoolean(PubData.KEY_SAFE_ENABLED, false).commit();
        h.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(200, h.awaitRequest(CANCEL, 1).status);

        h.prefs().edit().putBoolean(PubData.KEY_PHONE_LOCKED, true).commit();
        h.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent lock = shadowOf(h.app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra(PubData.EXTRA_REAL_LOCK, false));

        // restarted by the system with no intent while locked: the lock shows again
        LockScreenService restarted = Robolectric.buildService(LockScreenService.class).create().get();
        // A null intent, as after a system restart, must still show the lock overlay while
        // KEY_PHONE_LOCKED is true.
        restarted.onStartCommand(null, 0, 1);
        View view = ScreensTest.overlays(restarted).get(0);
        assertEquals(h.app.getString(R.string.unlock), ScreensTest.text(view, R.id.lock_pass_cancel_btn));
    }

    /**
     * Logged out, the cached account info is a logout status and the account pref stays at its -1
     * default. Once the account reports logged in, the account pref holds the phone number right
     * after isAccountLogined returns true, with no broadcast in between.
     */
    @Test
    public void accountRecordIsKeptOnlyWithAPhoneNumber() throws Exception {
        Harness h = new Harness(false);
        AntiAppImpl app = (AntiAppImpl) h.app;
        assertFalse(app.isAccountLogined());
        assertEquals("{\"status\":\"logout\"}", app.getAccountInfoCached());
        assertEquals("-1", h.prefs().getString(PubData.PREF_KEY_ACCOUNT, "-1"));

        h.account.setLoggedIn(true);
        assertTrue(app.isAccountLogined());
        assertTrue(h.prefs().getString(PubData.PREF_KEY_ACCOUNT, "").contains(Harness.TEL));
    }
}
