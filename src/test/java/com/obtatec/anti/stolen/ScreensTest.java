/*
 * Robolectric tests that start the app's activities and its lock service one at a time and check
 * view text, toasts, started intents and window overlays. The tests never start other activities
 * for real: they read the intent a screen started and build that activity from it. The helpers at
 * the top find overlay views, read text by id and start the launcher screen. Every test uses the
 * same Robolectric application, and the lock views are found through its window manager.
 */
package com.obtatec.anti.stolen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The screens as the manifest joins them, with no account app behind them. */
@RunWith(AppTestRunner.class)
public class ScreensTest {
    /**
     * The first test expects this to be an AntiAppImpl, so the runner must create the app's own
     * Application class rather than a plain one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The lock screen views added to the window manager of the context. */
    static List<View> overlays(Context context) {
        // The shadow records the views added through addView that have not been removed yet.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The views are copied into a new list so that removeIf below leaves the shadow's own
        // record untouched.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        // Only views that contain the lock cancel button are kept, so a size of 1 means one lock
        // view, whatever other windows were added.
        views.removeIf(view -> view.findViewById(R.id.lock_pass_cancel_btn) == null);
        return views;
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view finds any view in the activity's window, not just the
        // content layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // A view with this id that is not a TextView throws ClassCastException; an id missing
        // under root gives a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the launcher activity; prints what its screen shows. */
    static MainActivity launch(Application app) throws Exception {
        // The launcher comes from the manifest rather than being named, so the test fails if the
        // manifest stops pointing at MainActivity; the cast on return also fails in that case.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, resume and makes the window visible, so list rows are laid out
        // before the screen is read.
        Activity main = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
        StringBuilder screen = new StringBuilder("Main screen:");
        printTexts(main.findViewById(R.id.head_lyt), screen);
        printTexts(main.findViewById(R.id.list), screen);
        System.out.println(screen);
        return (MainActivity) main;
    }

    private static void printTexts(View view, StringBuilder out) {
        // INVISIBLE and GONE subtrees are skipped, so only what a user would see gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // This is checked before ViewGroup because buttons and check boxes are TextViews too, so
        // their labels are printed.
        if (view instanceof TextView) {
            out.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startShowsPanelOffAndFeatureRowsAndMenuOpensSettings() throws Exception {
        MainActivity main = launch(app);
        assertTrue(app instanceof AntiAppImpl);
        // After launch the app holds exactly one service binding.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(app.getString(R.string.switch_disabled), text(main, R.id.title));
        assertEquals(app.getString(R.string.switch_disabled_promp), text(main, R.id.summary));
        assertEquals(View.VISIBLE, main.findViewById(R.id.enable_btn).getVisibility());
        assertEquals(R.drawable.ic_main_head_bg,
                shadowOf(main.findViewById(R.id.head_lyt).getBackground()).getCreatedFromResId());
        ListView list = main.findViewById(R.id.list);
        // ListView's child count is the rows that were laid out: two feature rows, and row 1 is
        // remote lock.
        assertEquals(2, list.getChildCount());
        assertEquals(app.getString(R.string.option_remote_lock), text(list.getChildAt(1), R.id.name));

        // clickMenuItem returns what the activity's menu handling returned, so true means the
        // settings item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_setting));
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private FuncViewerActivity openFeature(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.list);
        // performItemClick calls the list's item click listener for the row, the same way a tap
        // would.
        shadowOf(list).performItemClick(row);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The detail screen is built from the intent that the main screen started.
        return Robolectric.buildActivity(FuncViewerActivity.class, detail).setup().get();
    }

    @Test
    public void featureDetailActsPerFeature() throws Exception {
        MainActivity main = launch(app);
        FuncViewerActivity location = openFeature(main, 0);
        assertEquals(app.getString(R.string.phone_location_intro), text(location, R.id.preview_summary));
        location.findViewById(R.id.preview_try_btn).performClick();
        // With no matching package installed, the try button only shows a toast.
        assertEquals(app.getString(R.string.toast_no_installed), ShadowToast.getTextOfLatestToast());
        PackageInfo map = new PackageInfo();
        map.packageName = "com.baidu.BaiduMap";
        // Once the package is installed, the same button starts an activity whose class name is
        // the package name plus a suffix.
        shadowOf(app.getPackageManager()).installPackage(map);
        location.findViewById(R.id.preview_try_btn).performClick();
        assertEquals("com.baidu.BaiduMap.BaiduMap",
                shadowOf(location).getNextStartedActivity().getComponent().getClassName());

        // Started services are cleared so that getNextStartedService below returns the intent sent
        // by the lock feature and not one sent earlier.
        shadowOf(app).clearStartedServices();
        FuncViewerActivity lock = openFeature(main, 1);
        assertEquals(app.getString(R.string.try_it_now), text(lock, R.id.preview_try_btn));
        lock.findViewById(R.id.preview_try_btn).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
        // The default is true, so this assertion passes only if the extra is present and false,
        // which marks a trial lock.
        assertFalse(service.getBooleanExtra(PubData.EXTRA_REAL_LOCK, true));

        // Index 2 is passed directly because the main list shows only two rows.
        Intent backup = new Intent(app, FuncViewerActivity.class).putExtra("index", 2);
        FuncViewerActivity detail = Robolectric.buildActivity(FuncViewerActivity.class, backup).setup().get();
        assertEquals(app.getString(R.string.option_data_backup), text(detail, R.id.preview_title));
        assertEquals(View.GONE, detail.findViewById(R.id.preview_try_btn).getVisibility());
    }

    @Test
    public void unlockChecksInputAndCancels() {
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        EditText input = unlock.findViewById(R.id.input_pass_text);
        View confirm = unlock.findViewById(R.id.pass_confirm_btn);
        // Three inputs are rejected in turn: an empty one, one with a space ("1 2"), and a wrong
        // one ("124"). The screen stays open after each.
        confirm.performClick();
        assertEquals(app.getString(R.string.input_pass_null), ShadowToast.getTextOfLatestToast());
        input.setText("1 2");
        confirm.performClick();
        assertEquals(app.getString(R.string.input_pass_space), ShadowToast.getTextOfLatestToast());
        input.setText("124");
        confirm.performClick();
        assertEquals(app.getString(R.string.input_pass_error), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());

        ((CheckBox) unlock.findViewById(R.id.show_pass_checkbox)).performClick();
        // Ticking the box removes the password masking, so the typed text shows.
        assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);

        input.setText("123");
        // With no stored password, "123" is accepted: MainActivity starts and this screen
        // finishes.
        confirm.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unlock.isFinishing());

        // a stored password takes the place of the code's one
        app.getSharedPreferences("info.xml", 0).edit().putString("stolen_pass", "9876").commit();
        // The preference is written with commit, which is synchronous, so this new activity
        // already reads "9876" and rejects "123".
        UnlockActivity cancelled = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        ((EditText) cancelled.findViewById(R.id.input_pass_text)).setText("123");
        cancelled.findViewById(R.id.pass_confirm_btn).performClick();
        assertFalse(cancelled.isFinishing());
        cancelled.findViewById(R.id.pass_cancel_btn).performClick();
        // Cancel sets RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void lockWindowActivityShowsAndRemovesTheWindow() {
        ActivityController<ShowLockWindowViewActivity> controller =
                Robolectric.buildActivity(ShowLockWindowViewActivity.class).setup();
        ShowLockWindowViewActivity activity = controller.get();
        List<View> views = overlays(app);
        // Setting the activity up adds exactly one lock view to the window.
        assertEquals(1, views.size());
        View lockView = views.get(0);
        // This compares against a literal, whereas the service test compares against
        // R.string.quit_exp.
        assertEquals("Quit trial", text(lockView, R.id.lock_pass_cancel_btn));
        ((CheckBox) lockView.findViewById(R.id.lock_show_pass_checkbox)).performClick();
        EditText input = lockView.findViewById(R.id.lock_input_pass_text);
        assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        // One click both removes the overlay and finishes the activity.
        lockView.findViewById(R.id.lock_pass_cancel_btn).performClick();
        assertTrue(overlays(app).isEmpty());
        assertTrue(activity.isFinishing());
        controller.destroy();

        // closed by the system, not by its button: the window goes with it
        Robolectric.buildActivity(ShowLockWindowViewActivity.class).setup().destroy();
        // Destroying the activity without a click also leaves no lock view behind.
        assertTrue(overlays(app).isEmpty());
    }

    @Test
    public void guideShowsPagesWithDotsThatMoveTogether() {
        GuideViewActivity guide = Robolectric.buildActivity(GuideViewActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_view_page);
        LinearLayout dots = guide.findViewById(R.id.guide_view_dots);
        // The page that is showing has its dot disabled and every other dot enabled.
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(1).isEnabled());

        // A dot click moves the pager, and setCurrentItem moves the dots back, so the two are
        // linked in both directions.
        dots.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());
        pager.setCurrentItem(0);
        assertFalse(dots.getChildAt(0).isEnabled());
    }

    @Test
    public void settingsShowSwitchOffWithoutAccount() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        GnSwitchPreference main = (GnSwitchPreference) settings.findPreference("main_switch");
        assertFalse(main.isChecked());
        // The summary is an empty string rather than null.
        assertEquals("", main.getSummary());
    }

    @Test
    public void trialLockShowsOverlayAndQuits() {
        // A false EXTRA_REAL_LOCK asks for the trial lock, whose button reads quit_exp.
        Intent trial = new Intent(app, LockScreenService.class).putExtra(PubData.EXTRA_REAL_LOCK, false);
        ServiceController<LockScreenService> controller =
                Robolectric.buildService(LockScreenService.class, trial).create().startCommand(0, 1);
        // The window manager is looked up through the service's context, since the service adds
        // the view itself.
        List<View> views = overlays(controller.get());
        assertEquals(1, views.size());
        assertEquals(app.getString(R.string.quit_exp), text(views.get(0), R.id.lock_pass_cancel_btn));
        views.get(0).findViewById(R.id.lock_pass_cancel_btn).performClick();
        // The quit button removes the overlay.
        assertTrue(overlays(controller.get()).isEmpty());
    }
}
