/*
 * Constants shared across the app: server hosts and API paths, the preferences file and its keys,
 * intent actions and extras, and the short JSON field names used in push messages and uploads.
 * LockScreenService and MainActivity read and write the same preference keys, so these values tie
 * their state together.
 */
package com.obtatec.anti.stolen;

public interface PubData {
    /**
     * False disables the debug output of LockScreenService.log.
     */
    public static final boolean TEST_MODE = false;
    
    /**
     * Chooses the HTTPS production host over the plain HTTP one for lock-status uploads.
     */
    public static final boolean HTTPS_MODE = true;
    
    public static final String HOST_RE = "http://sec.antitheft.example";
    
    public static final String HOST_HTTPS_RE = "https://sec.antitheft.example";

    public static final String HOST_TEST = "http://t-sec.antitheft.example";
    
    public static final String HOST_HTTPS_TEST = "https://t-sec.antitheft.example:10443";
    
    public static final String URI_DO_REG = "/api/fd/register.do";

    public static final String URI_DO_UNREG = "/api/fd/cancel.do";

    public static final String URI_DO_LOC = "/api/fd/uploadlocation.do";
    
    public static final String URI_DO_LOCK_STAT = "/api/fd/uploadlockStatus.do";

    public static final String URI_DO_CAP_INFO = "/api/fd/changecapacity.do";

    public static final String ACTION_GPE_REG = "com.obtatec.cloud.intent.REGISTER";

    public static final String ACTION_GPE_UNREG = "com.obtatec.cloud.intent.UNREGISTER";

    /**
     * Every component shown opens this name with MODE_PRIVATE, so they all share one preferences
     * store.
     */
    public static final String PREF_FILE_NAME = "pref";

    public static final String PREF_KEY_MAC = "mac-key";

    public static final String PREF_KEY_RID = "rid";

    public static final String KEY_ENABLED = "enabled";

    public static final String KEY_SAFE_ENABLED = "key_safe";

    public static final String KEY_LAST_TIME_STAMP = "time_stamp";
    
    public static final String KEY_PHONE_LOCKED = "phone_locked";
    
    /**
     * Holds the whole newest push message JSON, not just the password; its "pass" field is read at
     * unlock.
     */
    public static final String KEY_LOCK_PASSWORD = "lock_password";
    
    public static final String KEY_CAP_INFO = "cap_info";
    
    public static final String INVALID_RID = "-1";
    
    public static final String EXTRA_PKG_NAME = "packagename";
    
    public static final String EXTRA_NEW_STAT = "new_stat";
    
    /**
     * True means a real lock that needs the password; absent or false means experience mode.
     */
    public static final String EXTRA_REAL_LOCK = "lock_mode";
    
    public static final String EXTRA_JSON_MSG = "json_msg";
    
    public static final String ACTION_ANTI_ALTER_STAT = "gionee.anti.action.ALTER_STAT";
    
    public static final String ACTION_LOCATE = "gionee.anti.action.LOCATE";
    
    public static final String TOKEN_RESULT = "r";
    
    public static final String TOKEN_SECRET = "s";

    /**
     * Shares the key "r" with TOKEN_RESULT; which meaning applies depends on the message being
     * read.
     */
    public static final String TOKEN_RID = "r";

    /**
     * Compared with KEY_LAST_TIME_STAMP so that only a strictly newer push message replaces the
     * stored one.
     */
    public static final String TOKEN_TIME_STAMP = "ts";

    public static final String TOKEN_DEV_NAME = "dn";

    public static final String TOKEN_IMEI = "im";

    public static final String TOKEN_LTY = "lty";

    public static final String TOKEN_ATN_TYPE = "aty";

    public static final String TOKEN_ATN_ID = "aid";
    
    public static final String TOKEN_USER_ID = "uid";
    
    public static final String TOKEN_LATITUDE = "lat";
    
    public static final String TOKEN_LONGITUDE = "lon";
    
    public static final String TOKEN_ALTITUDE = "ele";
    
    public static final String TOKEN_ADDR = "adr";
    
    public static final String TOKEN_PRV = "prv";
    
    public static final String TOKEN_CITY = "cty";
    
    public static final String TOKEN_DISTRICT = "dis";
    
    public static final String TOKEN_RADIUS = "rad";
    
    public static final String TOKEN_TICK = "tick";
    
    public static final String TOKEN_CAP = "cap";
    
    /**
     * Expected to hold the uppercase hex SHA-1 of the unlock password, because LockScreenService
     * compares it with the typed input in that form.
     */
    public static final String TOKEN_PSWD = "pass";
    
    public static final String PREF_KEY_ACCOUNT = "account";
    
    public static final String KEY_ACNT_LOGINED = "account_logined";
    
    public static final String KEY_PUSH_LOGIN = "push_login";
    
    public static final String ACCOUNT_STAT = "status";
    
    public static final String ACCOUNT_TEL = "tel_no";
    
    public static final String ACCOUNT_TOKEN = "token";
    
    public static final String ACCOUNT_USER_ID = "user_id";
    
    public final static int ERROR_INVALID_TIME = 1050;
    
    /**
     * One flag per Option value in declaration order; each 1 adds a row to the main list.
     */
    public static final int[] CAP_ON_LIST = {1, 1, 0, 0};

}
