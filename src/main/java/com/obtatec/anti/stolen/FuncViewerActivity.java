/*
 * Detail screen for one anti-theft feature, chosen by the "index" extra, which is an ordinal into
 * Option. The ordinal picks the preview image and the summary text from two parallel arrays. The
 * option decides whether the action button shows and what a click does: open an installed map app,
 * start LockScreenService, or nothing for backup and erase, whose button is hidden.
 */
package com.obtatec.anti.stolen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class FuncViewerActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = "stolen-lock";

    private static final boolean DEBUG_ENABLE = true;

    /**
     * Indexed by Option ordinal, so the order must match the option constants. Each option needs
     * an entry here and in TXT_SUMMARY_RES, or initViewContent throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] PREVIEW_IMG_RES = new int[] {
        R.drawable.ic_phone_location_preview, R.drawable.ic_remote_lock_preview,
        R.drawable.ic_data_backup_preview, R.drawable.ic_data_erase_preview
    };

    private final int[] TXT_SUMMARY_RES = new int[] {
        R.string.phone_location_intro, R.string.remote_lock_intro,
        R.string.data_backup_intro, R.string.data_erase_intro, 
    };

    /**
     * Set once in onCreate and read again by onClick to choose the action.
     */
    private Option mCurrentOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_preview);

        // The extra defaults to 0, the first option. An index outside the enum range throws before
        // any view is set up.
        mCurrentOption = Option.values()[getIntent().getIntExtra("index", 0)];
        setTitle(mCurrentOption.getNameResId());
        initViewContent(mCurrentOption);

        // The mask covers both flags but only HOME_AS_UP is set, so the up arrow shows and
        // DISPLAY_SHOW_HOME is cleared. The arrow is then handled as back in
        // onOptionsItemSelected.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow acts like back and finishes this screen, rather than opening a
                // parent activity.
                this.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViewContent(Option opt) {
        final int optIndex = opt.ordinal();
        final ImageView previewImg = (ImageView) findViewById(R.id.preview_img);
        previewImg.setBackgroundResource(PREVIEW_IMG_RES[optIndex]);
        final TextView titleTv = (TextView) findViewById(R.id.preview_title);
        titleTv.setText(opt.getNameResId());
        final TextView summaryTv = (TextView) findViewById(R.id.preview_summary);
        summaryTv.setText(TXT_SUMMARY_RES[optIndex]);

        final Button tryBtn = (Button) findViewById(R.id.preview_try_btn);
        
        // Only location and remote lock get a listener; the other two hide the button, so onClick
        // never runs for them.
        switch(opt) {
            case PHONE_LOCATION:
                tryBtn.setText(R.string.location_btn_text);
                tryBtn.setTextColor(Color.WHITE);
                tryBtn.setOnClickListener(this);
                break;
            case REMOTE_LOCK:
                tryBtn.setText(R.string.try_it_now);
                tryBtn.setTextColor(Color.WHITE);
                tryBtn.setOnClickListener(this);
                break;
            case DATA_BACKUP:
                tryBtn.setVisibility(View.GONE);
                break;
            case DATA_ERASE:
                tryBtn.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (mCurrentOption) {
            case PHONE_LOCATION:
                log("phone location!");
                // The map app is launched by explicit class in a new task only when its package is
                // found. Otherwise a toast reports that it is not installed.
                final boolean isInstalled = this.isBaiduMapInstalled();
                if(isInstalled) {
                    log("installed!");
                    final Intent intent = new Intent();
                    intent.setClassName("com.baidu.BaiduMap", "com.baidu.BaiduMap.BaiduMap");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }
                Toast.makeText(this, getString(R.string.toast_no_installed), Toast.LENGTH_SHORT).show();
                break;
            case REMOTE_LOCK:
                log("remote lock screen!");
                startShowWindowViewForExp();
                break;
            case DATA_BACKUP:
                break;
            case DATA_ERASE:
                break;
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case becomes false.
     */
    private boolean isBaiduMapInstalled() {
        PackageInfo packageInfo = null;

        try {
            packageInfo = this.getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * Passes lock_mode false; what that flag changes is decided inside LockScreenService.
     */
    private void startShowWindowViewForExp() {
        Intent intent = new Intent();
        intent.setClass(this, LockScreenService.class);
        intent.putExtra("lock_mode", false);
        startService(intent);
    }

    /**
     * DEBUG_ENABLE is the constant true, so every message is logged at debug level.
     */
    private void log(String msg) {
        if (DEBUG_ENABLE) {
            Log.d(LOG_TAG, msg);
        }
    }

}
