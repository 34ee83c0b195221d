/*
 * Application object that binds to an account service at startup and turns its JSON status string
 * into login checks, a cached account record and push registration actions. The binder arrives
 * asynchronously through mAccountSrvConn, so any query made before it connects falls back to an
 * empty string or an empty JSON object. Account records are kept under the "account" key of the
 * "pref" preferences. The stored "rid" value decides whether login and logout start a push
 * register or unregister service, or instead broadcast a state change to LocalMsgReceiver.
 */
package com.obtatec.anti.stolen;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.obtatec.account.aidl.GNAccountInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiAppImpl extends Application {
    /**
     * Contract for the push-settings provider table: its content URI plus the column names that
     * ensureSwitchStat queries and updates.
     */
    public static final class PushApp {
        public static final String TABLE = "pushapp";

        private static final String AUTHORITY = "com.obtatec.settings.NotifyPushProvider";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"+TABLE);
        
        public static class Column { 
            public final static String _ID = "_id";
            public final static String PACKAGE = "package";
            public final static String SWITCH = "switch";
            public final static String REGISTER = "register";
            public final static String SEEN = "seen";
            public final static String DLG_SHOW_TIMES = "dlg_show_time";
        };

    };
    
    private static final Uri ACCOUNT_URI = Uri.parse("content://com.obtatec.account/accountStatus") ; 
    private static final String ENG_APP_ID = "YOUR_ENG_APP_ID";
    private static final String USER_APP_ID  = "YOUR_USER_APP_ID";
    private static final String TAG = "AntiAppImpl";
    private static final String COL_STAT = "status";
    private static final String COL_USER_ID = "userid";
    private static final String COL_USER_NAME = "username";
    /**
     * Set only by the connection callbacks below: null until the bind completes and again after a
     * disconnect, so every caller checks it first.
     */
    private GNAccountInterface mGnAccount;
    private ServiceConnection mAccountSrvConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            mGnAccount = GNAccountInterface.Stub.asInterface(service);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "onServiceDisconnected");
            mGnAccount = null;
            // Losing the account service kills the whole process rather than letting it run on
            // without one.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // The bind result is delivered later through mAccountSrvConn, so mGnAccount is still null
        // when onCreate returns.
        bindService(new Intent(GNAccountInterface.class.getName()), 
                mAccountSrvConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Returns the raw status string, or an empty string when the service is not connected or the
     * remote call throws.
     */
    public String getAccountState() {
        try {
            if (mGnAccount != null) {
                return mGnAccount.getAccountStatus();
            } else {
                Log.v(TAG, "service not available");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Logged in means "status" equals "login"; the full status is then passed to saveAccountInfo.
     * A missing "status" key, as in the empty object used when the service is down, throws
     * JSONException and yields false.
     */
    public boolean isAccountLogined() {
        boolean logined = false;
        try {
            JSONObject statObj = getAccountStateJsonObj();
            String status = statObj.getString("status");
            logined = "login".equals(status);
            if ( logined ) {
            	saveAccountInfo( statObj.toString() );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

			
        return logined;
    }

    /**
     * Never returns null: an empty or malformed status string, such as "" before the service
     * connects, makes the constructor throw, and an empty object is returned instead.
     */
    private JSONObject getAccountStateJsonObj() {
        JSONObject statObj = null;
        try {
            String stat = getAccountState();
            statObj = new JSONObject(stat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (statObj == null) {
            statObj = new JSONObject();
        }
        return statObj;
    }
    
    /**
     * Stays an empty string if the service is absent or the remote call throws; the exception is
     * swallowed.
     */
    public String getAccountInfo() {
    	String info = "";
        try {
            if (mGnAccount != null) {
            	Log.v(TAG, "start to retrieve account info" );
                info = mGnAccount.getInfo(USER_APP_ID);
            } 
        } catch (RemoteException e) {
            
        }
        Log.v(TAG, "account info length: " + info.length());
        return info;
    }
    
    /**
     * "-1" marks that nothing is stored. On a miss the live status is stored only if it has
     * "tel_no", but it is returned either way, so callers can receive an unvalidated value such as
     * "{}".
     */
    public String getAccountInfoCached() {
    	SharedPreferences sp = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String info  = sp.getString("account", "-1");
		Log.v(TAG, "info cached : " + info);
		if ("-1".equals(info)) {
    		JSONObject statObj = getAccountStateJsonObj();
    		info = statObj.toString();
    		Log.v(TAG, "current state: " + info);
    		if ( accountValid(info)) {
    			SharedPreferences.Editor ed = sp.edit();
        		ed.putString("account", info);
        		ed.commit();
    		}
    	}
		return info;
    }
    
    /**
     * True only when info parses as JSON and has a "tel_no" key; a parse failure gives false.
     */
    private boolean accountValid(String info) {
    	boolean has = false;
		try {
			has = new JSONObject(info).has("tel_no");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return has;
    }
    
    /**
     * Records without "tel_no" are logged and dropped, so this method never clears or replaces a
     * stored account with an invalid one.
     */
    private void saveAccountInfo(String newAccount) {
    	Log.v(TAG, "new account info :" + newAccount);
    	if (accountValid(newAccount)) {
    		SharedPreferences sp = getSharedPreferences("pref", Context.MODE_PRIVATE);
    		String curAccount  = sp.getString("account", "-1");
    		Log.e(TAG, "cur account:" + curAccount);
    		if (curAccount.equals("-1")) {
    			SharedPreferences.Editor ed = sp.edit();
        		ed.putString("account", newAccount);
        		ed.commit();
    		} else {
    			// replace the stored account only when the phone number changed
    			try{
    				JSONObject newAcc = new JSONObject(newAccount);
        			JSONObject curAcc = new JSONObject(curAccount);
        			String newNumber = newAcc.getString("tel_no");
        			String curNumber = curAcc.getString("tel_no");
        			// Example: stored tel_no A and a new record with tel_no A but another username
        			// keeps the old record; tel_no B overwrites it. A stored record without tel_no
        			// makes getString throw, and nothing is written.
        			if (!curNumber.equals(newNumber)) {
        				SharedPreferences.Editor ed = sp.edit();
                		ed.putString("account", newAccount);
                		ed.commit();
        			}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    		}
    	} else {
    		Log.e(TAG, "account info is invalid,abort it !!!");
    	}
    }
    
    /**
     * With no stored "rid", the push service is asked to unregister this package. Otherwise an
     * explicit ALTER_STAT broadcast carrying new_stat 0 goes only to LocalMsgReceiver.
     */
    public void pushAccountLogout() {
    	SharedPreferences sp = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String rid  = sp.getString("rid", "-1");
		
		if ("-1".equals(rid)) {
			Intent unregIntent = new Intent("com.obtatec.cloud.intent.UNREGISTER");
	        unregIntent.putExtra("packagename", this.getPackageName());
	        startService(unregIntent);
		} else {
			Intent antiLogout = new Intent("gionee.anti.action.ALTER_STAT");
			antiLogout.setClass(this, LocalMsgReceiver.class);
			antiLogout.putExtra("new_stat", 0);
			sendBroadcast(antiLogout); 
		}

    }
    
    /**
     * Saves the current account first, then mirrors pushAccountLogout, sending new_stat 1 when a
     * "rid" already exists.
     */
    public void pushAccountLogin() {
    	JSONObject statObj = getAccountStateJsonObj();
    	saveAccountInfo( statObj.toString() );
    	SharedPreferences sp = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String rid  = sp.getString("rid", "-1");
		if ("-1".equals(rid)) {
			// no push registration id yet: enable the push switch and register
			ensureSwitchStat();
			Intent regIntent = new Intent("com.obtatec.cloud.intent.REGISTER");
	        regIntent.putExtra("packagename", this.getPackageName());
	        startService(regIntent);
		} else {
			Intent antiLogin = new Intent("gionee.anti.action.ALTER_STAT");
			antiLogin.putExtra("new_stat", 1);
			antiLogin.setClass(this, LocalMsgReceiver.class);
			sendBroadcast(antiLogin); 
		}
    	
    }
    
    // turns the push switch on for this package in the notify push provider
    private void ensureSwitchStat() {
    	
    	String pkgName = this.getPackageName();
    	ContentResolver cr = this.getContentResolver();
    	// Only an existing row is changed: if the provider has no row for this package, nothing is
    	// inserted.
    	Cursor cs = cr.query(PushApp.CONTENT_URI,new String[] {PushApp.Column.SWITCH}, PushApp.Column.PACKAGE+"=?",
    				new String[]{pkgName}, null);
    	if (cs != null) {
    		if (cs.moveToFirst()){
    			int enable = cs.getInt(0);
    			if (enable != 1) {
    				ContentValues cv = new ContentValues();
        			cv.put(PushApp.Column.SWITCH,1);
        			getContentResolver().update(PushApp.CONTENT_URI, cv, PushApp.Column.PACKAGE+"=?", new String[]{pkgName});
    			}
    		}
    		// Closed on every path where the query returned a cursor.
    		cs.close();
    	}    	
    }
}
