/*
 * Runs the anti-theft settings screen, which has a main switch and an entry that opens the guide.
 * Turning the switch on starts an external account login if no account is logged in, and otherwise
 * records the enabled state at once. Turning it off opens an external authentication screen, and
 * the result of that screen decides whether the disabled state is saved. onResume brings the
 * switch back in line with the "key_safe" flag in the "pref" preferences file. It also uses
 * mOpenAccount to notice a login finished in the other app. The summary line shows the phone
 * number from the cached account JSON.
 */
package com.obtatec.anti.stolen;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private final String TAG = "SettingActivity";

	private final String KEY_MAIN_SWITCH = "main_switch";
	private final String KEY_NEWFISH_GUIDE = "newfish_guide";
	
	/**
	 * Result codes expected from the authentication activity. They are distinct from
	 * Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so a plain back press from that screen
	 * matches none of them.
	 */
	public static final int AUTHENTICATION_SUCCESS = 2;
	public static final int AUTHENTICATION_FAIL = 3;
	public static final int AUTHENTICATION_CANCEL = 4;

	private GnSwitchPreference mSwitchPref;
	private AntiAppImpl mAppImpl;
	private SharedPreferences mSharedPreference;
	
	/**
	 * Set just before the external login is launched and cleared at the end of each onResume. This
	 * means only the first resume after that launch can turn the switch on because a login
	 * succeeded.
	 */
	private boolean mOpenAccount = false;
	
	/**
	 * REQ_CODE_LOGIN results are not read in onActivityResult. The login outcome is detected in
	 * onResume through mOpenAccount and isAccountLogined().
	 */
	private final int REQ_CODE_AUTH = 0;
	private final int REQ_CODE_LOGIN = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_prefs);
		mAppImpl = (AntiAppImpl) getApplicationContext();
		mSharedPreference = getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The cast requires the "main_switch" entry in setting_prefs to be a GnSwitchPreference.
		// Otherwise onCreate throws.
		mSwitchPref = (GnSwitchPreference) findPreference(KEY_MAIN_SWITCH);
		mSwitchPref.setOnPreferenceChangeListener(this);
		
		Preference newFishGuide = findPreference(KEY_NEWFISH_GUIDE);
		newFishGuide.setOnPreferenceClickListener(this);

		// set ActionBar state
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Android calls onActivityResult before onResume, so this check also runs after returning
		// from authentication. A login that finished with mOpenAccount set wins over the stored
		// flag, and the flag is then written true.
		if (mOpenAccount && mAppImpl.isAccountLogined()) {
			mSwitchPref.setChecked(true);
			mSwitchPref.setSummary(getSummary());
			mAppImpl.pushAccountLogin();
			changeSharedPreferenceValue(true);
		} else if (!mSharedPreference.getBoolean("key_safe", false)) {
			mSwitchPref.setChecked(false);
			mSwitchPref.setSummary("");
		} else {
			mSwitchPref.setChecked(true);
			mSwitchPref.setSummary(getSummary());
		}
		mOpenAccount = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The Up arrow acts like Back. The call then falls through to the superclass, whose return
		// value is passed back.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult,requestCode: " + requestCode + " resultCode: " + resultCode);
		switch (requestCode) {
		case REQ_CODE_AUTH:
			switch (resultCode) {
			// A successful check clears the account push state and writes false to both preference
			// keys. The screen then closes, so a later visit starts from the off state.
			case AUTHENTICATION_SUCCESS:
				mAppImpl.pushAccountLogout();
				changeSharedPreferenceValue(false);
				finish();
				break;
			case AUTHENTICATION_FAIL:
			// onPreferenceChange already let the switch turn off, so a failed or cancelled check
			// turns it back on and restores the summary.
			case AUTHENTICATION_CANCEL:
				mSwitchPref.setChecked(true);
				mSwitchPref.setSummary(getSummary());
				break;
			}
			break;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (KEY_NEWFISH_GUIDE.equals(key)) {
			startGuideViewActivity();
		}
		// Returning false lets the preference's default click handling run as well.
		return false;
	}
	
	private void startGuideViewActivity() {
		Intent intent = new Intent();
		intent.setClass(this, GuideViewActivity.class);
        intent.putExtra("from_setting", true);
		startActivity(intent);
	}

	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

        if (KEY_MAIN_SWITCH.equals(key)) {
            boolean bNewValue = (Boolean) newValue;
            // Switching on while logged out leaves the preference checked, because this method
            // returns true. If the login is abandoned, the next onResume turns it off again unless
            // "key_safe" is already true.
            if (bNewValue) {
            	boolean accountLogined = mAppImpl.isAccountLogined();
            	if (!accountLogined) {
            		try {
            			mOpenAccount = true;
            			openGNServerLogin();
            		} catch (ActivityNotFoundException e) {
            			Toast.makeText(this, getResources().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
            			return false;
            		}
            	} else {
            		mSwitchPref.setSummary(getSummary());
                    mAppImpl.pushAccountLogin();
                    // Writes the same two keys that changeSharedPreferenceValue(true) writes. That
                    // way onResume and the authentication flow see a consistent state.
                    mSharedPreference.edit().putBoolean("enabled", true).putBoolean("key_safe", true).commit();
				}				
            } else {
                // The switch shows off while authentication runs. The stored flags change only
                // when AUTHENTICATION_SUCCESS comes back.
                try {
                    openAuthentication();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getResources().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return true;
    }

    private void openAuthentication() {
    	Intent intent = new Intent();
    	intent.setClassName("com.obtatec.account", "com.obtatec.account.activity.AuthenticationActivity");
    	// Sends the cached account string so the other app can check against that account.
    	intent.putExtra("account", mAppImpl.getAccountInfoCached());
    	startActivityForResult(intent, REQ_CODE_AUTH);
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openGNServerLogin() {
		Intent intent = new Intent();
		intent.setClassName("com.obtatec.account", "com.obtatec.account.activity.LoginActivity");
		intent.putExtra("from", "gn.com.stolen");
		startActivityForResult(intent, REQ_CODE_LOGIN);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

    /**
     * Reads "tel_no" from the cached account JSON. For example, {"tel_no":"555"} gives the
     * settings_sumary_text string followed by "555". A missing key, an empty value or JSON that
     * cannot be parsed gives an empty summary.
     */
    private String getSummary() {
    	String number = null;
    	try {
	    	String cachedInfo = mAppImpl.getAccountInfoCached();
	    	Log.v(TAG, "cachedInfo: " + cachedInfo);
			JSONObject json = new JSONObject(cachedInfo);
			if (json.has("tel_no")) {
				number = (String) json.get("tel_no");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return TextUtils.isEmpty(number) ? "" : 
        	getResources().getString(R.string.settings_sumary_text) + number;
    }

    private void changeSharedPreferenceValue(boolean value) {
    	SharedPreferences.Editor ed = mSharedPreference.edit();
    	ed.putBoolean("key_safe", value);
		ed.putBoolean("enabled", value);
		ed.commit();
	}

}
