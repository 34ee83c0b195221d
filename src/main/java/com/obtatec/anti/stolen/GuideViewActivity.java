/*
 * First-run guide that pages through the layouts in GUIDE_VIEWS with a ViewPager and a row of dot
 * indicators, and ends by switching on protection. When opened from settings, the open button just
 * closes the guide. Otherwise it checks the account: if logged in, it runs pushAccountLogin on the
 * application object, stores key_safe and enabled in "pref", and finishes; if not, it opens the
 * account login screen. onResume repeats the check, so returning from login completes setup while
 * key_safe is still false.
 */
package com.obtatec.anti.stolen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GuideViewActivity extends Activity implements View.OnClickListener,ViewPager.OnPageChangeListener, View.OnTouchListener {

    private static final String LOG_TAG = "stolen-guide";

    private static final boolean DEBUG_ENABLE = true;

    /**
     * Each layout becomes one page and one dot. The dots layout must have at least this many
     * ImageView children, in the same order.
     */
    private static final int[] GUIDE_VIEWS = new int[] {
        R.layout.guide_page_layout_one,
        R.layout.guide_page_layout_three
    };

    /**
     * X position in pixels of the last touch-down on the pager, used only to detect a swipe past
     * the last page.
     */
    private int mLastDownX = 0;

    /**
     * Page whose dot is currently disabled, kept in step with the pager by setCurrentDot.
     */
    private int mCurrentIndex;

    private ViewPager mViewPager;

    private Button mOpenButton;

    private List<View> mPicViewList;

    private GuideViewPagerAdapter mGuideViewPagerAdapter;

    private ImageView[] mDotsImageViews;

    private AntiAppImpl mAppImpl;

    private SharedPreferences mKeysSharedPreferences;

    private boolean mIsFromSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_view_layout);
        // The cast holds only while AntiAppImpl is this package's application class; otherwise it
        // throws ClassCastException.
        mAppImpl = (AntiAppImpl) getApplicationContext();
        mKeysSharedPreferences = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        mIsFromSetting = getIntent().getBooleanExtra("from_setting", false);
        if (mIsFromSetting) {
            setTitle(R.string.pref_newfish_guide_title);
        } else {
            setTitle(R.string.guide_title_text);            
        }

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

        initPageLayoutViewList();

        mViewPager = (ViewPager) findViewById(R.id.guide_view_page);

        mGuideViewPagerAdapter = new GuideViewPagerAdapter(mPicViewList);

        mViewPager.setOnTouchListener(this);

        mViewPager.setAdapter(mGuideViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        initPageViewDots();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final boolean accountLogined = mAppImpl.isAccountLogined();
        // Auto-finish happens only on the first-run path. A guide opened from settings, a
        // logged-out user, or a device already marked key_safe keeps the guide on screen.
        if (!mIsFromSetting && accountLogined && !mKeysSharedPreferences.getBoolean("key_safe",false)) {
            startGpeRegServiceAndFinish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the pager still handles every event. The move check only logs, when the
        // finger is more than 100 pixels left of touch-down on the last page: for example, down at
        // 500 and a move to 390.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastDownX - event.getX() > 100
                        && mCurrentIndex == mPicViewList.size() - 1) {
                    log("view is out of index ! ");
                }
                break;
        }
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swipes update the dots here. A dot tap also lands here through setCurrentView, so onClick's
     * own setCurrentDot call sees the same index and returns early.
     */
    @Override
    public void onPageSelected(int position) {
        setCurrentDot(position);
    }

    @Override
    public void onClick(View v) {
        // The open button is the only Button sent to this listener; every other view is a dot
        // whose tag is its Integer index.
        if (v instanceof Button) {
            if (mIsFromSetting) {
                this.finish();
            } else {
                boolean accountLogined = ((AntiAppImpl) getApplicationContext()).isAccountLogined();
                if (accountLogined) {
                    startGpeRegServiceAndFinish();
                } else {
                    try {
                        openGNServerLogin();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, getResources().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            int position = (Integer) v.getTag();
            setCurrentView(position);
            setCurrentDot(position);
        }
    }

    private void initPageViewDots() {
        mOpenButton = (Button) findViewById(R.id.guide_open_button);
        mOpenButton.setOnClickListener(this);
        mOpenButton.setTextColor(Color.WHITE);
        if(mIsFromSetting) {
            mOpenButton.setText(getResources().getString(R.string.guide_view_btn_text));
        }
        final LinearLayout guideDotsView = (LinearLayout) findViewById(R.id.guide_view_dots);
        // Dots are found by child position; if the layout has fewer children than GUIDE_VIEWS,
        // getChildAt returns null and the loop throws.
        mDotsImageViews = new ImageView[GUIDE_VIEWS.length];

        for (int dotIndex = 0; dotIndex < GUIDE_VIEWS.length; dotIndex++) {
            mDotsImageViews[dotIndex] = (ImageView) guideDotsView.getChildAt(dotIndex);
            mDotsImageViews[dotIndex].setEnabled(true);
            mDotsImageViews[dotIndex].setOnClickListener(this);
            mDotsImageViews[dotIndex].setTag(dotIndex);
        }

        mCurrentIndex = 0;
        // A disabled dot marks the current page; all the others stay enabled and clickable.
        mDotsImageViews[mCurrentIndex].setEnabled(false);
    }

    private void initPageLayoutViewList() {
        mPicViewList = new ArrayList<View>();
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int viewIndex = 0; viewIndex < GUIDE_VIEWS.length; viewIndex++) {
            // Inflated without a parent, so layout params are set explicitly: wrap width and full
            // height.
            View view = LayoutInflater.from(this).inflate(GUIDE_VIEWS[viewIndex], null);
            view.setLayoutParams(layoutParams);
            mPicViewList.add(view);
        }
    }

    private void setCurrentView(int position) {
        if (position < 0 || position >= GUIDE_VIEWS.length) {
            return;
        }
        mViewPager.setCurrentItem(position);
    }

    private void setCurrentDot(int position) {
        // Skips out-of-range positions and the current one, so the swap below always disables
        // exactly one new dot and re-enables the old one.
        if (position < 0 || position > GUIDE_VIEWS.length - 1 || mCurrentIndex == position) {
            return;
        }
        mDotsImageViews[position].setEnabled(false);
        mDotsImageViews[mCurrentIndex].setEnabled(true);

        mCurrentIndex = position;
    }

    private void openGNServerLogin() {
        final Intent intent = new Intent();
        // Opens the account login screen by explicit class. The "from" extra identifies this
        // caller, and the custom animations replace the default transition.
        intent.setClassName("com.obtatec.account", "com.obtatec.account.activity.LoginActivity");
        intent.putExtra("from", "gn.com.stolen");
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Push login runs before key_safe is stored. commit writes synchronously, so later resumes and
     * launches see key_safe true and do not register again.
     */
    private void startGpeRegServiceAndFinish() {
        mAppImpl.pushAccountLogin();
        SharedPreferences.Editor ed = mKeysSharedPreferences.edit();
        ed.putBoolean("key_safe",true);
        ed.putBoolean("enabled", true);
        ed.commit();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void log(String msg) {
        if (DEBUG_ENABLE) {
            Log.d(LOG_TAG, msg);
        }
    }
}
