/*
 * Home screen of the anti-theft app: a header panel that reflects whether protection is enabled,
 * and a list of features that each open a viewer. The enable button takes one of three paths. The
 * first press clears the first-login flag and opens the guide. Later presses enable protection at
 * once if an account is logged in; otherwise they open the external login screen and set
 * mOpenAccount, so onResume can finish enabling once the user returns logged in. The header is
 * redrawn from the shared preferences file on every onResume.
 */
package com.obtatec.anti.stolen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "MA";
    private static final boolean DEBUG_ENABLE = true;
    private SharedPreferences mSharedPreferences;
    private final String KEY_FIRST_LOGIN = "first_login";
    private View mHeadView;
    private boolean mSwitchEnabled = false;
    private AntiAppImpl mAppImpl;
    /**
     * Set just before the login screen is opened and consumed in onResume, so protection is
     * switched on only after a login this activity started.
     */
    private boolean mOpenAccount = false;
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message code 1 shows an alert with msg.obj as the account text; other codes are
            // ignored.
            switch (msg.what) {
            case 1:
                Dialog alertDialog = new AlertDialog.Builder(MainActivity.this).
                        setMessage("account info: " + msg.obj).
                        setPositiveButton("sure", null).
                        create();
                alertDialog.show();
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        mHeadView = findViewById(R.id.head_lyt);
        
        ListView optListView = (ListView) findViewById(R.id.list);
        optListView.setAdapter(new FuncOptionAdapter(this));
        optListView.setOnItemClickListener(this);
        
        // The cast needs the application object to be an AntiAppImpl, otherwise it throws
        // ClassCastException.
        mAppImpl = (AntiAppImpl) getApplicationContext();
    
        mSharedPreferences = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE);
    }
    
    /**
     * Reads the enabled flag and sets the title, summary and background to match, hiding the
     * enable button once protection is on. After the first-login flag has been cleared it also
     * asks for the options menu to be rebuilt.
     */
    private void resumeHeadPanel() {
        mSwitchEnabled = mSharedPreferences.getBoolean(PubData.KEY_ENABLED, false);
        int titleId = mSwitchEnabled ? R.string.switch_enabled : R.string.switch_disabled;
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(titleId);
        
        int promptId = mSwitchEnabled ? R.string.switch_enabled_promp : R.string.switch_disabled_promp;
        TextView summary = (TextView) findViewById(R.id.summary);
        summary.setText(promptId);
        
        Button enableBtn = (Button) findViewById(R.id.enable_btn);
        enableBtn.setOnClickListener(this);
        enableBtn.setVisibility(mSwitchEnabled ? View.GONE : View.VISIBLE);
        enableBtn.setTextColor(Color.WHITE);
        
        int headBg = mSwitchEnabled ?
                R.drawable.ic_main_head_open_bg : R.drawable.ic_main_head_bg;
        mHeadView.setBackgroundResource(headBg);
        
        boolean bFirst = mSharedPreferences.getBoolean(KEY_FIRST_LOGIN, true);
        if (!bFirst) {
            invalidateOptionsMenu();
         }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Both conditions are needed: a plain resume while logged in does not enable protection,
        // and a return from the login screen without a login leaves mOpenAccount set for a later
        // resume.
        if (mOpenAccount && mAppImpl.isAccountLogined()) {
            mOpenAccount = false;
            SharedPreferences.Editor ed = mSharedPreferences.edit();
            ed.putBoolean(PubData.KEY_SAFE_ENABLED, true);
            ed.putBoolean(PubData.KEY_ENABLED, true);
            ed.commit();
            // Called after the flags are committed so they are already stored when the login is
            // pushed.
            mAppImpl.pushAccountLogin();
        }
        
        resumeHeadPanel();
    }
    
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
        case R.id.enable_btn:
            SharedPreferences.Editor ed = mSharedPreferences.edit();
            // Defaults to true, so a fresh install counts as a first login; the flag is cleared
            // before the guide opens, so the next press skips the guide.
            boolean bFirst = mSharedPreferences.getBoolean(KEY_FIRST_LOGIN, true);
            if (bFirst) {
                ed.putBoolean(KEY_FIRST_LOGIN, false);
                ed.commit();
                startGuideViewActivity();
            } else {
                boolean accountLogined = mAppImpl.isAccountLogined();
                if (accountLogined) {
                    mAppImpl.pushAccountLogin();
                    ed.putBoolean(PubData.KEY_ENABLED, true);
                    ed.putBoolean(PubData.KEY_SAFE_ENABLED, true);
                    ed.commit();
                    resumeHeadPanel();
                } else {
                    try {
                        // Set before launching so that onResume sees it when the user comes back
                        // from the login screen.
                        mOpenAccount = true;
                        openGNServerLogin();
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, getResources().getString(
                                R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent previewIntent = new Intent(this, FuncViewerActivity.class);
        // The row position is passed as "index"; it matches an Option ordinal because the adapter
        // maps positions straight to Option.values().
        previewIntent.putExtra("index", position);
        startActivity(previewIntent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        case R.id.menu_setting:
            Intent intent = new Intent();
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
        return true;
    }
    
    private void startGuideViewActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GuideViewActivity.class);
        startActivity(intent);
    }
    
    private void log(String msg) {
        if (DEBUG_ENABLE) Log.d(TAG, msg);
    }
    
    public void openGNServerLogin() {
        Intent intent = new Intent();  
        // Starts an explicit activity in another package; if that app is not installed,
        // startActivity throws ActivityNotFoundException, which onClick catches and reports with a
        // toast.
        intent.setClassName("com.obtatec.account", "com.obtatec.account.activity.LoginActivity");  
        intent.putExtra("from", "gn.com.stolen");
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * Row count is the number of 1 entries in CAP_ON_LIST, so {1, 1, 0, 0} gives 2 rows. Rows show
     * Option values in declaration order starting at position 0.
     */
    public class FuncOptionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public FuncOptionAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list supplies one and only inflates when there
            // is none.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.option_item_lyt, parent, false);
            }

            bindView(position, convertView);

            return convertView;
        }
        
        private void bindView(int position, View view) {
            Option option = Option.values()[position];

            ImageView img = (ImageView) view.findViewById(R.id.icon);
            img.setBackgroundResource(option.getImgResId());

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(option.getNameResId());
        }
        
        @Override
        public final int getCount() {
            int count = 0;
            for (int i = 0; i < PubData.CAP_ON_LIST.length; i++) {
                if (PubData.CAP_ON_LIST[i] == 1) count++;
            }
            
            return count;
        }

        @Override
        public final Object getItem(int position) {
            return Option.values()[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }
    }
}
