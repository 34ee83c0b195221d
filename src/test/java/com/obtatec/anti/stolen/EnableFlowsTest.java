/*
 * Drives MainActivity, GuideViewActivity and SettingActivity through Robolectric, with a fresh
 * Harness deciding whether the account starts logged in. Each test clicks the real views or
 * preferences. It plays the login or authentication screen's part by flipping the account's login
 * state or delivering an activity result. It then checks the stored flags, the started services
 * and the screen state. assertEnabled gathers the effects that every enable path must share.
 */
package com.obtatec.anti.stolen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Switching protection on and off from the main screen, the guide and the settings. */
@RunWith(AppTestRunner.class)
public class EnableFlowsTest {

    /**
     * Enabling must set both flags, start the GPE registration with this package name, and turn
     * the push provider row from the 0 that Harness inserts to 1. getNextStartedService removes
     * the intent it returns, so this relies on Harness having cleared the earlier starts.
     */
    private static void assertEnabled(Harness h) {
        assertTrue(h.prefs().getBoolean(PubData.KEY_ENABLED, false));
        assertTrue(h.prefs().getBoolean(PubData.KEY_SAFE_ENABLED, false));
        Intent register = shadowOf(h.app).getNextStartedService();
        assertEquals(PubData.ACTION_GPE_REG, register.getAction());
        assertEquals(h.app.getPackageName(), register.getStringExtra(PubData.EXTRA_PKG_NAME));
        assertEquals(1, h.pushSwitch());
    }

    /**
     * Compares only the class name of the next started activity, and consumes that intent.
     */
    private static void assertOpened(Activity from, String className) {
        assertEquals(className, shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logged in, the first press only opens the guide; the second press enables protection
     * directly on this screen.
     */
    @Test
    public void mainEnableButtonLoggedInShowsGuideThenEnables() throws Exception {
        Harness h = new Harness(true);
        MainActivity main = ScreensTest.launch(h.app);
        main.findViewById(R.id.enable_btn).performClick();
        assertOpened(main, GuideViewActivity.class.getName());

        main.findViewById(R.id.enable_btn).performClick();
        assertEnabled(h);
        assertEquals(h.app.getString(R.string.switch_enabled), ScreensTest.text(main, R.id.title));
        assertFalse(main.findViewById(R.id.enable_btn).isShown());
        assertEquals(R.drawable.ic_main_head_open_bg,
                shadowOf(main.findViewById(R.id.head_lyt).getBackground()).getCreatedFromResId());
    }

    /**
     * first_login is written before the activity is built, so the activity reads false when it
     * starts. Enabling happens only after the login state changes and the activity passes through
     * pause and resume.
     */
    @Test
    public void mainEnableButtonLoggedOutLogsInThenEnablesOnResume() throws Exception {
        Harness h = new Harness(false);
        h.prefs().edit().putBoolean("first_login", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.enable_btn).performClick();
        assertOpened(main.get(), "com.obtatec.account.activity.LoginActivity");

        h.account.setLoggedIn(true);
        main.pause().resume();
        assertEnabled(h);
    }

    /**
     * Covers three guide cases in turn. Logged out, enabling waits for the return from login and
     * then closes the guide. Already enabled, the press closes the guide at once. Opened from
     * settings with all prefs cleared, the press closes the guide without setting
     * KEY_SAFE_ENABLED.
     */
    @Test
    public void guideOpenButtonLogsInEnablesAndFinishes() throws Exception {
        Harness h = new Harness(false);
        ActivityController<GuideViewActivity> guide = Robolectric.buildActivity(GuideViewActivity.class).setup();
        guide.get().findViewById(R.id.guide_open_button).performClick();
        assertOpened(guide.get(), "com.obtatec.account.activity.LoginActivity");
        assertFalse(guide.get().isFinishing());

        h.account.setLoggedIn(true);
        guide.pause().resume();
        assertEnabled(h);
        assertTrue(guide.get().isFinishing());

        // already enabled: the button itself logs in again and closes the guide
        GuideViewActivity again = Robolectric.buildActivity(GuideViewActivity.class).setup().get();
        assertFalse(again.isFinishing());
        again.findViewById(R.id.guide_open_button).performClick();
        assertTrue(again.isFinishing());

        Intent fromSetting = new Intent(h.app, GuideViewActivity.class).putExtra("from_setting", true);
        // The prefs are cleared after the intent is built but before launch, so this guide starts
        // with protection off.
        h.prefs().edit().clear().commit();
        GuideViewActivity fromSettings = Robolectric.buildActivity(GuideViewActivity.class, fromSetting).setup().get();
        fromSettings.findViewById(R.id.guide_open_button).performClick();
        assertTrue(fromSettings.isFinishing());
        assertFalse(h.prefs().getBoolean(PubData.KEY_SAFE_ENABLED, false));
    }

    /**
     * Switching off goes through AuthenticationActivity. A cancel result leaves the switch checked
     * and the screen open. A success result sends GPE_UNREG, clears KEY_SAFE_ENABLED and finishes
     * the settings screen.
     */
    @Test
    public void settingsSwitchEnablesAndDisablesOnlyAfterAuthentication() throws Exception {
        Harness h = new Harness(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        GnSwitchPreference main = (GnSwitchPreference) settings.findPreference("main_switch");
        main.performClick(settings.getPreferenceScreen());
        assertTrue(main.isChecked());
        // The summary shows the phone number that Harness gave to AccountServiceStub.
        assertEquals("Account: " + Harness.TEL, main.getSummary());
        assertEnabled(h);

        main.performClick(settings.getPreferenceScreen());
        Intent auth = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.obtatec.account.activity.AuthenticationActivity", auth.getComponent().getClassName());
        assertTrue(auth.getStringExtra("account").contains(Harness.TEL));
        shadowOf(settings).receiveResult(auth, SettingActivity.AUTHENTICATION_CANCEL, null);
        assertTrue(main.isChecked());
        assertFalse(settings.isFinishing());

        main.performClick(settings.getPreferenceScreen());
        auth = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(auth, SettingActivity.AUTHENTICATION_SUCCESS, null);
        assertEquals(PubData.ACTION_GPE_UNREG, shadowOf(h.app).getNextStartedService().getAction());
        assertFalse(h.prefs().getBoolean(PubData.KEY_SAFE_ENABLED, true));
        assertTrue(settings.isFinishing());
    }

    /**
     * Logged out, the switch starts LoginActivity for a result and turns on only after resume; the
     * newfish_guide item opens the guide with from_setting set to true.
     */
    @Test
    public void settingsSwitchLoggedOutLogsInAndGuideItemOpensGuide() throws Exception {
        Harness h = new Harness(false);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        GnSwitchPreference main = (GnSwitchPreference) settings.findPreference("main_switch");
        main.performClick(settings.getPreferenceScreen());
        assertEquals("com.obtatec.account.activity.LoginActivity",
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());

        h.account.setLoggedIn(true);
        controller.pause().resume();
        assertTrue(main.isChecked());
        assertTrue(h.prefs().getBoolean(PubData.KEY_SAFE_ENABLED, false));

        settings.findPreference("newfish_guide").performClick(settings.getPreferenceScreen());
        Intent guide = shadowOf(settings).getNextStartedActivity();
        assertEquals(GuideViewActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("from_setting", false));
    }
}
