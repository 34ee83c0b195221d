/*
 * Shows a full-screen lock overlay through the WindowManager and removes it only when the typed
 * password, hashed with SHA-1 and written as uppercase hex, equals the "pass" field of the stored
 * push message. onStartCommand chooses real-lock or experience mode from an intent extra, or
 * real-lock when the service is restarted with a null intent while the locked flag is set. In
 * real-lock mode it keeps the newest push message and posts the lock status to the server on a
 * background thread. The private preferences file carries the locked flag, the last timestamp and
 * the password message across restarts, and mViewAdded stops the overlay from being added twice.
 */
package com.obtatec.anti.stolen;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatec.mac.AppMac;

import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LockScreenService extends Service implements View.OnClickListener {
    private final String TAG = "LSS";
    private Button mQuitExperienceBtn;
    private CheckBox mShowPassCheckBox;
    private View mLockView;
    private ViewGroup mToastBox;
    private EditText mInputPassText;
    /**
     * Built the first time a wrong password is entered, then reused for every later wrong attempt.
     */
    private ValueAnimator mFadeAnim;
    
    private WindowManager mWM;
    /**
     * True when unlocking needs the password; false in experience mode, where the button simply
     * dismisses the overlay.
     */
    private boolean mRealLockMode = false;
    /**
     * Tracks whether mLockView is attached to the window manager, so a second start command while
     * the overlay is showing does not add it again.
     */
    private boolean mViewAdded = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Inflated with no parent because the view is attached later as its own window through
        // addView, not inside an activity layout.
        mLockView = LayoutInflater.from(this).inflate(R.layout.lock_screen_layout, null);
        mQuitExperienceBtn = (Button) mLockView.findViewById(R.id.lock_pass_cancel_btn);
        mQuitExperienceBtn.setOnClickListener(this);
        
        mShowPassCheckBox = (CheckBox) mLockView.findViewById(R.id.lock_show_pass_checkbox);
        mShowPassCheckBox.setOnClickListener(this);
        
        mToastBox = (ViewGroup) mLockView.findViewById(R.id.toastBox);
        
        mInputPassText = (EditText) mLockView.findViewById(R.id.lock_input_pass_text);
        
        mWM = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The locked flag outlives the process, which lets a restarted service put the overlay
        // back even without an intent.
        boolean locked = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE).getBoolean(
                PubData.KEY_PHONE_LOCKED, false);
        // For a null intent nothing is shown unless the phone is recorded as locked; for example,
        // a null intent with locked false falls straight through to the return.
        if (intent != null || locked) {
            // A null intent only gets here when locked is true, so it counts as a real lock;
            // otherwise the extra decides, and a missing extra means experience mode.
            mRealLockMode = intent == null || intent.getBooleanExtra(PubData.EXTRA_REAL_LOCK, false);
            if (mRealLockMode) {
                String jsonMsg = intent == null ? null : intent.getStringExtra(PubData.EXTRA_JSON_MSG);
                log("jsonMsg: " + jsonMsg);
                // A restart with a null intent carries no message, so the password and timestamp
                // stored earlier stay in effect.
                if (!TextUtils.isEmpty(jsonMsg)) {
                    updateLocalData(jsonMsg);
                    uploadLockState(jsonMsg);
                }
                
                SharedPreferences sp = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                // Saved so that a later restart with a null intent locks again; commit writes
                // synchronously before the overlay is shown.
                ed.putBoolean(PubData.KEY_PHONE_LOCKED, true);
                ed.commit();
                
                mQuitExperienceBtn.setText(R.string.unlock);
            } else {
                mQuitExperienceBtn.setText(R.string.quit_exp);
            }
            
            // The same view is reused for every showing, so leftover input from an earlier attempt
            // is cleared.
            mInputPassText.getText().clear();
            
            if (!mViewAdded) {
                mViewAdded = true;
                mWM.addView(mLockView, getStdLytParams());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Builds a full-screen system-level window that keeps the screen on and requests that the soft
     * keyboard stay visible.
     */
    private ViewGroup.LayoutParams getStdLytParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        
        return lp;
    }
    
    /**
     * Keeps only the newest push message: its "ts" value must be strictly greater than the stored
     * one (0 when none). For example, with 1000 stored, a message with 1000 changes nothing and
     * one with 1001 is saved. The whole JSON string goes under the password key, and onClick later
     * reads its "pass" field. A parse error or missing field is caught and printed, leaving the
     * preferences unchanged.
     */
    private void updateLocalData(String jsonMsg) {
        try {
            SharedPreferences sp = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE);
            
            long lastTimeStamp = sp.getLong(PubData.KEY_LAST_TIME_STAMP, 0);
            JSONObject obj = new JSONObject(jsonMsg);
            long newTimeStamp = obj.getLong(PubData.TOKEN_TIME_STAMP);
            
            Log.v(TAG, "newTime: " + newTimeStamp + " lastTime: " + lastTimeStamp);
            if (newTimeStamp > lastTimeStamp) {
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong(PubData.KEY_LAST_TIME_STAMP, newTimeStamp);
                ed.putString(PubData.KEY_LOCK_PASSWORD, jsonMsg);
                ed.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Needs the MAC key from the preferences and the device IMEI; if either is empty it only logs
     * and sends nothing. Otherwise it copies the action type and id from the push message, adds
     * the IMEI and lock type 1, and builds the Authorization value with AppMac.getAuth from the
     * key, user id, lock-status path and server timestamp. The POST runs on its own thread so no
     * network work happens on the main thread. A missing JSON field throws JSONException, and the
     * upload is skipped.
     */
    private void uploadLockState(String pushMsg) {
        try {
            SharedPreferences sp = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE);
            String macKey = sp.getString(PubData.PREF_KEY_MAC, "");
            if (TextUtils.isEmpty(macKey)) {
                Log.e(TAG, "no macKey in pref file");
            } else {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();    
                
                if (TextUtils.isEmpty(imei)) {
                    Log.e(TAG, "failed to get imei ");
                } else {
                    JSONObject srcJsonObj = new JSONObject(pushMsg);
                    String aid = srcJsonObj.getString(PubData.TOKEN_ATN_ID);
                    int aty = srcJsonObj.getInt(PubData.TOKEN_ATN_TYPE);
                    String userId = srcJsonObj.getString(PubData.TOKEN_USER_ID);
                    long srvTimeStamp = srcJsonObj.getLong(PubData.TOKEN_TIME_STAMP);
                    
                    String auth = AppMac.getAuth(macKey, userId,
                            PubData.URI_DO_LOCK_STAT, srvTimeStamp);
                    
                    JSONObject newJsonObj = new JSONObject();
                    newJsonObj.put(PubData.TOKEN_ATN_TYPE, aty);
                    newJsonObj.put(PubData.TOKEN_ATN_ID, aid);
                    newJsonObj.put(PubData.TOKEN_IMEI, imei);
                    newJsonObj.put(PubData.TOKEN_LTY, 1);
                    
                    new ThreadUploadLockStat(auth, newJsonObj).start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * One-shot POST of the lock status; the response is only logged and there is no retry.
     */
    private class ThreadUploadLockStat extends Thread {
        private JSONObject mJsonObj;
        private String mAuth;
        
        public ThreadUploadLockStat(String auth, JSONObject obj) {
            Log.v(TAG, "json str length: " + obj.toString().length());
            mAuth = auth;
            mJsonObj = obj;
        }

        @Override
        public void run() {
            startUpload();
        }
        
        public void startUpload() {
            // HTTPS_MODE picks between the two production hosts.
            String host = PubData.HTTPS_MODE ? PubData.HOST_HTTPS_RE : PubData.HOST_RE;
            
            String apsUri = host + PubData.URI_DO_LOCK_STAT;
            Log.v(TAG, "apsUri: " + apsUri);

            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(apsUri);
            request.addHeader("Authorization", mAuth);
            request.addHeader("Content-Type", "application/json");
            
            try {            
                HttpEntity entity = new StringEntity(mJsonObj.toString(), "UTF-8");
                request.setEntity(entity);
                HttpResponse response = client.execute(request);
                
                int statusCode = response.getStatusLine().getStatusCode();
                // The status code and body are only logged, and any exception from building or
                // sending the request is caught and printed.
                String result = EntityUtils.toString(response.getEntity());
                
                Log.v(TAG, "statusCode: " + statusCode + " result: " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
        // Toggles the password field between plain and masked text.
        case R.id.lock_show_pass_checkbox:
            boolean checked = mShowPassCheckBox.isChecked();
            if (checked) {
                mInputPassText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mInputPassText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            Editable ea = mInputPassText.getText();
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text.
            mInputPassText.setSelection(ea.length());
            break;
        case R.id.lock_pass_cancel_btn:
            // Real-lock mode unlocks only on a matching password; experience mode below dismisses
            // at once.
            if (mRealLockMode) {
                // Input is trimmed, then hashed and hex-encoded, so leading and trailing spaces
                // never count, and the stored "pass" value must use the same uppercase hex SHA-1
                // form.
                String userInput = encodePassword(mInputPassText.getText().toString().trim());
                SharedPreferences sp = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE);
                try {
                    // A stored message that cannot be parsed or lacks "pass" throws, and the catch
                    // below leaves the overlay in place.
                    String pswdJsonMsg = sp.getString(PubData.KEY_LOCK_PASSWORD, "");
                    JSONObject pswdObj = new JSONObject(pswdJsonMsg);
                    String password = pswdObj.getString(PubData.TOKEN_PSWD);
                    
                    // If hashing failed, userInput is null and equals returns false, so the
                    // attempt is treated as wrong.
                    if (password.equals(userInput)) {
                        SharedPreferences.Editor ed = sp.edit();
                        // The flag is cleared before removing the view so that a service restart
                        // does not lock again.
                        ed.putBoolean(PubData.KEY_PHONE_LOCKED, false);
                        ed.commit();
                        
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mLockView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        // Reset so that the next start command attaches the overlay again.
                        mViewAdded = false;
                        mWM.removeView(mLockView);
                    } else {                        
                        // The message view is inflated into the box only once; later wrong
                        // attempts just replay the fade.
                        if (mToastBox.getChildCount() == 0) {
                            LayoutInflater inflate = (LayoutInflater) getSystemService(
                                    LAYOUT_INFLATER_SERVICE);
                            // With a root given, inflate attaches the layout to mToastBox and
                            // returns mToastBox, so the lookup below searches the box.
                            View toast = inflate.inflate(17367239, mToastBox);
                            TextView tv = (TextView) toast.findViewById(android.R.id.message);
                            tv.setText(R.string.wrong_pswd);
                        }
                        
                        playAnimToast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mLockView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                mViewAdded = false;
                mWM.removeView(mLockView);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * The animator from resources must produce Float values, since each frame sets the box alpha
     * from them. The box is made visible when the fade starts and invisible when it ends. A start
     * is skipped while a fade is already running, so rapid wrong attempts do not restart it.
     */
    private void playAnimToast() {
        if (mFadeAnim == null) {
            mFadeAnim = (ValueAnimator) AnimatorInflater.loadAnimator(
                    this, R.anim.animator);
            mFadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mToastBox.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            mFadeAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mToastBox.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    mToastBox.setVisibility(View.INVISIBLE);
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
        
        if (!mFadeAnim.isStarted()) {
            mFadeAnim.start();
        }
    }
    
    /**
     * Returns uppercase hex of the SHA-1 digest of the UTF-8 bytes, or null if the digest or
     * encoding throws, because the exception is swallowed.
     */
    private String encodePassword(String userInput) {
        String encodePswd = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] dig = sha.digest(userInput.getBytes("UTF-8"));
            
            /* encode the word to hex string */
            encodePswd = toHexString(dig);
        } catch (Exception e) {
        }
        
        return encodePswd;
    }

    /**
     * Writes two characters per byte, high nibble first; for example, 0x3C gives "3C" and -1 gives
     * "FF", so a 20-byte SHA-1 digest becomes 40 characters.
     */
    public String toHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        
        for (final byte b : bytes) {
            formatAsHex(b, sb);
        }
        
        return sb.toString();
    }

    public static void formatAsHex(final byte b, final StringBuilder s) {
        final char[] HEX_CHAR_TABLE = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A',  'B', 'C', 'D', 'E', 'F'
        };
        
        // The byte is sign-extended to int before the shift, so the mask is needed: for -16
        // (0xF0), b >>> 4 is a large number, and & 0x0F brings it down to 15, giving 'F'.
        s.append(HEX_CHAR_TABLE[(b >>> 4) & 0x0F]);
        s.append(HEX_CHAR_TABLE[b & 0x0F]);
    }
    
    private void log(String msg) {
        // TEST_MODE is false, so these debug messages, including the raw push message, are not
        // written.
        if (PubData.TEST_MODE) {
            Log.d(TAG, msg);
        }
    }
}
