/*
 * Keeps this device's registration with a remote anti-theft server in step with broadcasts about
 * push registration, push messages, account login results, connectivity changes, boot completion
 * and an anti-theft state switch. The shared state is the private "pref" preferences file: "rid",
 * "push_login", "key_safe", "mac-key", "cap_info", "account_logined" and "phone_locked" decide
 * which path syncState takes. Login posts a JSON body over HTTPS and stores the returned secret as
 * "mac-key". Later capability uploads and logouts are signed with that key through AppMac.getAuth,
 * and each is retried once with the server's clock when the server reports an invalid time. Push
 * messages of the locate or lock type start a service, and every server call runs on a thread
 * started here.
 */
package com.obtatec.anti.stolen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.mac.AppMac;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMsgReceiver extends BroadcastReceiver {

	/**
	 * Assigned at the start of every onReceive and read later by syncState, handleAccountChange,
	 * updateCapInfo and the worker threads' preference writes, so it must be set before any of
	 * them runs.
	 */
	private Context mCtx;
	/**
	 * Read from the ro.product.model system property when the receiver is constructed and sent as
	 * "dn" in the login body.
	 */
	private final String DEVICE_NAME = SystemProperties.get("ro.product.model");

	// action to be received

	public static final String ACTION_PUSH = "com.obtatec.cloud.intent.RECEIVE";

	public static final String ACTION_REGIST = "com.obtatec.cloud.intent.REGISTRATION";
	/**
	 * A login_result extra equal to STATE_LOGIN on this broadcast marks the account as logged in.
	 */
	public static final String ACTION_ACCOUNT_CHANGE = "com.obtatec.account.broadcast.loginresult";
	// action received end

	// extra keys

	private final String TAG = "LMR";
	/**
	 * Its presence on a registration broadcast selects the login path, and antiAccountLogin reads
	 * the id back from the same key.
	 */
	private final String EXTRA_REG_ID = "registration_id";
	/**
	 * Selects the logout path in handleRegistAction, and antiAccountLogout sends its value as "r".
	 */
	private final String EXTRA_UNREG_ID = "cancel_RID";
	private final String EXTRA_ERROR = "error";
	private final String EXTRA_ERROR_CODE = "resultcode";
	private final String EXTRA_MSG = "message";
	private final String EXTRA_LOGIN_RSLT = "login_result";

	// extra keys end

	private final String STATE_LOGIN = "login";

	// application type of push messages

	private final int ATY_LOCATE = 1;
	/**
	 * These are values of the push message's aty field; procPushJsonObj switches on ATY_LOCATE and
	 * ATY_LOCK, and any other value reaches the default branch with no effect.
	 */
	private final int ATY_LOCK = 10;
	private final int ATY_DATA_BACKUP = 20;
	private final int ATY_DATA_ERASE = 30;

	/**
	 * Dispatches on the action string, and an action matching none of the branches is ignored;
	 * mCtx is stored first because syncState works from the field rather than the parameter.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		mCtx = context;
		String action = intent.getAction();
		Log.v(TAG, "action received: " + action);
		if (ACTION_REGIST.equals(action)) {
			handleRegistAction(context, intent);

		} else if (ACTION_PUSH.equals(action)) {
			handlePushAction(context, intent);
		} else if (ACTION_ACCOUNT_CHANGE.equals(action)) {
			handleAccountChange(context, intent);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			handleNetworkChange(context, intent);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			handleBootCompAction(context);
		} else if ("gionee.anti.action.ALTER_STAT".equals(action)) {
			handleAntiAlterAction(context, intent);
		}
	}

	/**
	 * Restarts LockScreenService in lock mode after boot only when "phone_locked" is true; a false
	 * or absent flag leaves the device unlocked.
	 */
	private void handleBootCompAction(Context context) {
		SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		boolean locked = sp.getBoolean("phone_locked", false);
		if (locked) {
			Intent lockIntent = new Intent();
			lockIntent.setClass(context, LockScreenService.class);
			lockIntent.putExtra("lock_mode", true);
			context.startService(lockIntent);
		}
	}

	/**
	 * A missing new_stat defaults to 0 and so takes the logout path, while any non-zero value logs
	 * in. Both paths wrap the stored rid ("-1" if none) in a synthetic intent under the same extra
	 * key a real registration broadcast uses, so the helpers read it unchanged. For example,
	 * new_stat 1 with rid "abc" calls antiAccountLogin with registration_id "abc".
	 */
	private void handleAntiAlterAction(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		String rid = sp.getString("rid", "-1");
		int newStat = intent.getIntExtra("new_stat", 0);
		if (newStat == 0) {
			Intent fakeIntent = new Intent();
			fakeIntent.putExtra(EXTRA_UNREG_ID, rid);
			antiAccountLogout(context, fakeIntent);
		} else {
			Intent fakeIntent = new Intent();
			fakeIntent.putExtra(EXTRA_REG_ID, rid);
			antiAccountLogin(context, fakeIntent);
		}
	}

	/**
	 * The extras are tested in a fixed order: registration_id wins over cancel_RID, which wins
	 * over error, so an intent carrying both ids is treated as a registration.
	 */
	private void handleRegistAction(Context context, Intent intent) {
		if (intent.hasExtra(EXTRA_REG_ID)) {
			// registration succeeded, now submit the info to server

			SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("push_login", true);

			String rid = intent.getStringExtra(EXTRA_REG_ID);
			Log.v(TAG, "receive rid: " + rid);
			ed.putString("rid", rid);
			// commit writes synchronously, so "rid" and push_login=true are stored before the
			// login thread starts and before any later syncState checks hasRid.
			ed.commit();

			antiAccountLogin(context, intent);
		} else if (intent.hasExtra(EXTRA_UNREG_ID)) {

			SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("push_login", false);
			// push_login is cleared before logout so a later syncState with anti-theft disabled no
			// longer calls pushAccountLogout and goes on to the stored-rid logout instead.
			ed.commit();
			// push account logout succeed, now submit the unregister action to
			// anti stolen server
			antiAccountLogout(context, intent);
		} else if (intent.hasExtra(EXTRA_ERROR)) {
			String errorDesp = intent.getStringExtra(EXTRA_ERROR);
			// resultcode defaults to 0 when absent; the error is only logged and no preference
			// changes.
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			Log.v(TAG, "error occurs, content: " + errorDesp + " errorCode: "
					+ errorCode);
		}
	}

	/**
	 * The message extra must be a JSON object with an "aty" key; an empty or missing message or
	 * one without aty is dropped, and malformed JSON is only printed.
	 */
	private void handlePushAction(Context context, Intent intent) {
		String msg = intent.getStringExtra(EXTRA_MSG);
		Log.v(TAG, "push msg: " + msg);

		if (!TextUtils.isEmpty(msg)) {
			try {
				JSONObject msgObj = new JSONObject(msg);
				if (msgObj.has("aty")) {

					procPushJsonObj(context, msgObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any login_result other than "login", null included, stores account_logined=false, and only a
	 * successful login triggers syncState.
	 */
	private void handleAccountChange(Context context, Intent intent) {
		String state = intent.getStringExtra(EXTRA_LOGIN_RSLT);
		boolean logined = STATE_LOGIN.equals(state);
		SharedPreferences sp = mCtx.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("account_logined", logined);
		ed.commit();
		if (logined) {
			syncState();
		}
	}

	private void handleNetworkChange(Context context, Intent intent) {
		// EXTRA_NO_CONNECTIVITY defaults to false, so a connectivity broadcast without it counts
		// as connected and runs syncState.
		boolean noConn = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if (!noConn) {
			syncState();
		}
	}

	/**
	 * Works as a decision tree over "pref". With key_safe true: no rid starts push login, a rid
	 * without mac-key starts anti-theft login with that rid, and both present lead to a capability
	 * comparison. With key_safe false: push_login true starts push logout, otherwise a stored rid
	 * starts anti-theft logout.
	 */
	private void syncState() {
		SharedPreferences sp = mCtx.getSharedPreferences("pref", Context.MODE_PRIVATE);
		boolean safeEnabled = sp.getBoolean("key_safe", false);
		if (safeEnabled) {
			String rid = sp.getString("rid", "-1");
			Log.v(TAG, "rid saved: " + rid);
			// "-1" is the sentinel for an absent rid and, below, an absent mac-key.
			boolean hasRid = !rid.equals("-1");
			if (hasRid) {

				String macKey = sp.getString("mac-key", "-1");
				Log.v(TAG, "macKey saved: " + !macKey.equals("-1"));
				boolean hasMacKey = !macKey.equals("-1");
				if (!hasMacKey) {
					Intent fakeIntent = new Intent();
					fakeIntent.putExtra(EXTRA_REG_ID, rid);
					antiAccountLogin(mCtx, fakeIntent);
				} else {
					// check if the cap info has changed
					String capInfoSaved = sp.getString("cap_info", "");
					// Rebuilt from PubData.CAP_ON_LIST on every call. The comparison is on the
					// serialized string, and getCapInfo returns at least "{}", so the default ""
					// never matches and a missing cap_info always triggers an upload.
					String curCapInfo = getCapInfo();
					Log.v(TAG, "capInfoSaved: " + capInfoSaved
							+ " curCapInfo: " + curCapInfo);
					if (!curCapInfo.equals(capInfoSaved)) {
						updateCapInfo(curCapInfo);
					}
				}
			} else {

				// The application context must be an AntiAppImpl; the cast throws
				// ClassCastException otherwise.
				AntiAppImpl aai = (AntiAppImpl) mCtx.getApplicationContext();
				aai.pushAccountLogin();
			}
		} else {
			// With anti-theft disabled, the push registration is undone first; the server-side
			// logout for the stored rid only happens on a later pass once push_login is false.
			boolean pushLogined = sp.getBoolean("push_login", false);
			if (pushLogined) {
				AntiAppImpl aai = (AntiAppImpl) mCtx.getApplicationContext();
				aai.pushAccountLogout();
			} else {

				// user disable anti stolen
				String rid = sp.getString("rid", "-1");
				boolean hasRid = !rid.equals("-1");
				if (hasRid) {
					Intent fakeIntent = new Intent();
					fakeIntent.putExtra(EXTRA_UNREG_ID, rid);
					antiAccountLogout(mCtx, fakeIntent);
				}
			}
		}
	}

	/**
	 * Aborts with a log, and without uploading, if mac-key is empty, the cached account info has
	 * no user_id, or the imei is empty. syncState calls it only after mac-key has been checked
	 * against "-1".
	 */
	private void updateCapInfo(String newCapInfo) {
		Log.v(TAG, "update cap info,new cap: " + newCapInfo);
		SharedPreferences sp = mCtx.getSharedPreferences("pref", Context.MODE_PRIVATE);
		String macKey = sp.getString("mac-key", "");
		if (TextUtils.isEmpty(macKey)) {
			Log.e(TAG, "no macKey in pref file");
			return;
		}

		AntiAppImpl aai = (AntiAppImpl) mCtx.getApplicationContext();
		String info = aai.getAccountInfoCached();
		String userId = getAccountTokenValue(info, "user_id");
		if (TextUtils.isEmpty(userId)) {
			Log.e(TAG, "failed to get account user id ");
			return;
		}

		TelephonyManager tm = (TelephonyManager) mCtx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();

		if (TextUtils.isEmpty(imei)) {
			Log.e(TAG, "failed to get imei ");
			return;
		}

		try {
			// The capability JSON goes in as a string under "cap", next to the imei under "im".
			// cap_info is saved only after the server accepts the upload, so a failed upload is
			// retried on the next syncState.
			JSONObject capObj = new JSONObject();
			capObj.put("cap", newCapInfo);
			capObj.put("im", imei);
			ThreadUploadCap changeCap = new ThreadUploadCap(macKey, userId,
					capObj);
			changeCap.start();
		} catch (Exception e) {
		}
	}

	/**
	 * getInt throws JSONException for a non-numeric aty, which is caught and printed. Locate uses
	 * an implicit action intent and lock uses an explicit LockScreenService intent in lock mode,
	 * and both carry the whole message as json_msg.
	 */
	private void procPushJsonObj(Context context, JSONObject obj) {
		try {
			int aty = obj.getInt("aty");
			Log.v(TAG, "aty:" + aty);
			switch (aty) {
			case ATY_LOCATE:

				Intent locate = new Intent("gionee.anti.action.LOCATE");
				locate.putExtra("json_msg", obj.toString());
				context.startService(locate);
				break;
			case ATY_LOCK:
				Intent lockIntent = new Intent();
				lockIntent.setClass(context, LockScreenService.class);
				lockIntent.putExtra("lock_mode", true);
				lockIntent.putExtra("json_msg", obj.toString());
				context.startService(lockIntent);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the nested object under token serialized back to a string. It returns "" when the
	 * key is absent, srcInfo does not parse, or the value is not an object (getJSONObject throws),
	 * and an empty result makes antiAccountLogin abort.
	 */
	private String getAccountJsonObjValue(String srcInfo, String token) {
		String tick = "";
		try {
			JSONObject infoObj = new JSONObject(srcInfo);
			if (infoObj.has(token)) {
				JSONObject tokenObj = infoObj.getJSONObject(token);
				tick = tokenObj.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tick;
	}

	/**
	 * Returns the value coerced to a string, so {"user_id":42} gives "42"; a missing key or
	 * unparseable input gives "", which makes callers abort.
	 */
	private String getAccountTokenValue(String srcInfo, String token) {
		String value = "";
		try {
			JSONObject infoObj = new JSONObject(srcInfo);
			if (infoObj.has(token)) {
				value = infoObj.getString(token);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * This endpoint is posted without an Authorization header, unlike the capability and logout
	 * calls, because the mac key is only obtained from its response.
	 */
	private String getAntiLoginUrl() {
		String host = "https://sec.vendor.example";
		return host + "/api/fd/register.do";
	}

	/**
	 * Takes the first four entries of PubData.CAP_ON_LIST in order; if the list is shorter, the
	 * exception is swallowed and only the keys put so far are returned.
	 */
	private String getCapInfo() {
		JSONObject capObj = new JSONObject();
		try {
			capObj.put("rlt", PubData.CAP_ON_LIST[0]);
			capObj.put("rlc", PubData.CAP_ON_LIST[1]);
			capObj.put("dbk", PubData.CAP_ON_LIST[2]);
			capObj.put("drm", PubData.CAP_ON_LIST[3]);
		} catch (Exception e) {
		}
		return capObj.toString();
	}

	/**
	 * All of this, including TaskLogin's synchronous HTTPS call, runs on a new thread. It needs a
	 * non-empty "token" object from getAccountInfo and an imei. The body carries tick, r (the
	 * registration_id extra), dn, im and cap, and on success TaskLogin stores mac-key and
	 * cap_info.
	 */
	private void antiAccountLogin(final Context context, final Intent intent) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.v(TAG, "start anti account login");
					AntiAppImpl aai = (AntiAppImpl) context
							.getApplicationContext();
					String info = aai.getAccountInfo();
					String tick = getAccountJsonObjValue(info, "token");
					if (TextUtils.isEmpty(tick)) {
						Log.e(TAG, "failed to get account token ");
						return;
					}
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					String imei = tm.getDeviceId();

					if (TextUtils.isEmpty(imei)) {
						Log.e(TAG, "failed to get imei ");
						return;
					}
					String capInfo = getCapInfo();
					String regId = intent.getStringExtra(EXTRA_REG_ID);
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("tick", tick);
					jsonObj.put("r", regId);
					jsonObj.put("dn", DEVICE_NAME);
					jsonObj.put("im", imei);
					jsonObj.put("cap", capInfo);
					String loginUrl = getAntiLoginUrl();

					TaskLogin task = new TaskLogin(loginUrl, jsonObj);
					task.start();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The preference and account checks run on the caller's thread, and only the HTTP post moves
	 * to ThreadLogout. It requires a mac-key that is neither empty nor "-1", a cached user_id and
	 * an imei; the body is im plus r from the cancel_RID extra.
	 */
	private void antiAccountLogout(Context context, Intent intent) {
		try {
			Log.v(TAG, "start anti account log out");
			SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			String macKey = sp.getString("mac-key", "");
			if (TextUtils.isEmpty(macKey) || macKey.equals("-1")) {

				Log.e(TAG, "no macKey in pref file");
				return;
			}

			AntiAppImpl aai = (AntiAppImpl) context.getApplicationContext();
			String info = aai.getAccountInfoCached();
			String userId = getAccountTokenValue(info, "user_id");
			if (TextUtils.isEmpty(userId)) {
				Log.e(TAG, "failed to get account user id ");
				return;
			}

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

			if (TextUtils.isEmpty(imei)) {
				Log.e(TAG, "failed to get imei !!! ");
				return;
			}

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("im", imei);
			String unregId = intent.getStringExtra(EXTRA_UNREG_ID);
			jsonObj.put("r", unregId);
			ThreadLogout task = new ThreadLogout(macKey, userId, jsonObj);
			task.start();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class ThreadUploadCap extends Thread {

		/**
		 * The mac key and user id are only used to build the Authorization value for the
		 * changecapacity path.
		 */
		private String mMacKey, mUserId;
		private JSONObject mJsonObj;

		public ThreadUploadCap(String mac, String userId, JSONObject obj) {
			Log.v(TAG, "json str length: " + obj.toString().length());
			mMacKey = mac;
			mUserId = userId;
			mJsonObj = obj;
		}

		@Override
		public void run() {
			startUpload();
		}

		private String getCapUrl() {
			String host = "https://sec.vendor.example";
			return host + "/api/fd/changecapacity.do";
		}

		/**
		 * A negative defTime signs with AppMac's local-time form; a non-negative one passes the
		 * server time in milliseconds. The path string must match the one in getCapUrl.
		 */
		private String getAuth(long defTime) {
			return defTime < 0 ? AppMac.getAuth(mMacKey, mUserId,
					"/api/fd/changecapacity.do") : AppMac.getAuth(mMacKey,
					mUserId, "/api/fd/changecapacity.do", defTime);
		}

		public void startUpload() {
			String capInfoUrl = getCapUrl();

			String auth = getAuth(-1);
			Log.v(TAG, "cap info uri: " + capInfoUrl);
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(capInfoUrl);
			request.addHeader("Authorization", auth);
			request.addHeader("Content-Type", "application/json");

			try {
				HttpEntity entity = new StringEntity(mJsonObj.toString(), "UTF-8");
				request.setEntity(entity);
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();

				String result = EntityUtils.toString(response.getEntity());
				Log.v(TAG, "statusCode: " + statusCode + " result: " + result);
				// A 200 with an empty body means success and stores the uploaded "cap" string as
				// cap_info. A non-empty body is read as an error object whose "r" is a numeric
				// string; a non-numeric value throws NumberFormatException into the outer catch.
				if (statusCode == 200) {
					if (TextUtils.isEmpty(result)) {
						String capInfo = mJsonObj.getString("cap");
						SharedPreferences sp = mCtx.getSharedPreferences(
								"pref", Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						ed.putString("cap_info", capInfo);
						ed.commit();
					} else { // check for error msg

						JSONObject resultObj = new JSONObject(result);
						if (resultObj.has("r")) {
							String rslt = resultObj.getString("r");
							int errCode = Integer.parseInt(rslt);
							// Only ERROR_INVALID_TIME leads to a retry, and only when the response
							// has a Date header to take the server clock from.
							if (errCode == PubData.ERROR_INVALID_TIME) {
								Header head = response.getFirstHeader("Date");
								if (head != null) {
									String srvDateStr = head.getValue();
									handleInvalidTimeError(srvDateStr);
								}
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Parses the HTTP Date header with an English locale, so day and month names parse
		 * whatever the device locale is. It then re-signs with that time and posts once more;
		 * there is no further retry, and cap_info is saved only on an empty 200.
		 */
		private void handleInvalidTimeError(String srvDate) {
			Log.v(TAG, "local time stamp invalid,server date: " + srvDate);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
				Date srvDt = sdf.parse(srvDate);
				long srvLongTime = srvDt.getTime();

				String auth = getAuth(srvLongTime);
				String url = getCapUrl();

				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost(url);
				Log.v(TAG, "uri: " + url);
				request.addHeader("Authorization", auth);
				request.addHeader("Content-Type", "application/json");
				HttpEntity entity = new StringEntity(mJsonObj.toString(),
						"UTF-8");
				request.setEntity(entity);
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();

				String result = EntityUtils.toString(response.getEntity());
				Log.v(TAG, "statusCode: " + statusCode + " result: " + result);
				if (statusCode == 200 && TextUtils.isEmpty(result)) {
					String capInfo = mJsonObj.getString("cap");
					SharedPreferences sp = mCtx.getSharedPreferences(
							"pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("cap_info", capInfo);
					ed.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// login task that runs in sync mode, to submit the json string to anti stolen server
	private class TaskLogin {
		/**
		 * start runs the post on the calling thread, which is the one antiAccountLogin creates.
		 */
		private String mApsUri;
		private JSONObject mJsonObj;

		/**
		 * Timeouts in milliseconds: 20 seconds to connect and 40 seconds to read.
		 */
		private static final int CONNECT_TIMEOUT = 20000;
		private static final int READ_TIMEOUT = 40000;

		public TaskLogin(String apsUri, JSONObject obj) {
			Log.v(TAG, "aps uri: " + apsUri + " json str length: " + obj.toString().length());
			mApsUri = apsUri;
			mJsonObj = obj;
		}

		public void start() {
			startHttpsConn();
		}

		/**
		 * On a 200 response, the body must be a JSON object with "s"; a missing key throws and is
		 * caught, and an empty value is only logged. The secret and the sent capability JSON are
		 * stored together, so syncState's comparison starts from what the server received at
		 * login.
		 */
		private void startHttpsConn() {
			try {
				Log.v(TAG, "start https conn!!!");

				HttpsURLConnection conn = (HttpsURLConnection) new URL(mApsUri)
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setRequestProperty("Content-Type", "application/json");

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				OutputStream out = conn.getOutputStream();

				byte[] entityData = mJsonObj.toString().getBytes();
				out.write(entityData);
				out.flush();
				out.close();

				// Blocks until the status line arrives, with the body already sent above.
				int statusCode = conn.getResponseCode();

				Log.v(TAG, "statusCode: " + statusCode);
				if (statusCode == 200) {

					StringBuilder sb = new StringBuilder();
					byte[] buffer = new byte[512];
					InputStream is = conn.getInputStream();
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						sb.append(new String(buffer, 0, len, "UTF-8"));
					}

					String result = sb.toString();
					// the result carries the mac secret, so only its size is logged
					Log.v(TAG, "result length: " + result.length());

					try {
						JSONObject msgObj = new JSONObject(result);

						String secret = msgObj.getString("s");
						if (!TextUtils.isEmpty(secret)) {
							SharedPreferences sp = mCtx
									.getSharedPreferences("pref", Context.MODE_PRIVATE);
							String capInfo = mJsonObj.getString("cap");
							SharedPreferences.Editor ed = sp.edit();
							ed.putString("mac-key", secret);
							ed.putString("cap_info", capInfo);
							ed.commit();
						} else {
							Log.v(TAG, "secret key is empty!!!");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		public void startHttpRequest() {

			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(mApsUri);
			request.addHeader("Content-Type", "application/json");

			try {

				HttpEntity entity = new StringEntity(mJsonObj.toString(),
						"UTF-8");
				request.setEntity(entity);
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				String result = EntityUtils.toString(response.getEntity());
				Log.v(TAG, "statusCode: " + statusCode);
				if (statusCode == 200) {
					try {
						JSONObject msgObj = new JSONObject(result);

						String secret = msgObj.getString("s");
						if (!TextUtils.isEmpty(secret)) {
							SharedPreferences sp = mCtx
									.getSharedPreferences("pref", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putString("mac-key", secret);
							ed.commit();
						} else {
							Log.v(TAG, "secret key is empty!!!");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// submit the logout info to server

	private class ThreadLogout extends Thread {
		/**
		 * The mac key and user id sign the request for the cancel path.
		 */
		private String mMacKey, mUserId;
		private JSONObject mJsonObj;

		public ThreadLogout(String mac, String userId, JSONObject obj) {
			Log.v(TAG, "json str length: " + obj.toString().length());
			mMacKey = mac;
			mUserId = userId;
			mJsonObj = obj;
		}

		private String getLogoutUrl() {
			String host = "https://sec.vendor.example";
			return host + "/api/fd/cancel.do";
		}

		@Override
		public void run() {
			startUnregTask();
		}

		/**
		 * Same signing rule as the capability upload: negative means local time, otherwise the
		 * server time in milliseconds, always for the cancel path.
		 */
		private String getAuth(long defTime) {
			return defTime < 0 ? AppMac.getAuth(mMacKey, mUserId,
					"/api/fd/cancel.do") : AppMac.getAuth(mMacKey, mUserId,
					"/api/fd/cancel.do", defTime);
		}

		public void startUnregTask() {
			String logoutUrl = getLogoutUrl();
			String auth = getAuth(-1);
			Log.v(TAG, "logout uri: " + logoutUrl);
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(logoutUrl);
			request.addHeader("Authorization", auth);
			request.addHeader("Content-Type", "application/json");

			try {
				HttpEntity entity = new StringEntity(mJsonObj.toString(),
						"UTF-8");
				request.setEntity(entity);
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();

				String result = EntityUtils.toString(response.getEntity());
				Log.v(TAG, "statusCode: " + statusCode + " result: " + result);
				// An empty 200 body is success. It resets mac-key and account to "-1", so
				// syncState's hasMacKey check fails and enabling anti-theft again runs a fresh
				// login.
				if (statusCode == 200) {
					if (TextUtils.isEmpty(result)) {
						SharedPreferences sp = mCtx.getSharedPreferences(
								"pref", Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						ed.putString("mac-key", "-1");
						ed.putString("account", "-1");
						ed.commit();
					} else { // check for error msg
						
						JSONObject resultObj = new JSONObject(result);
						if(resultObj.has("r")) {
							String rslt = resultObj.getString("r");
							int errCode = Integer.parseInt(rslt);
							// Only an invalid-time error with a Date header leads to a retry;
							// other error codes are dropped.
							if (errCode == PubData.ERROR_INVALID_TIME) {
								Header head = response.getFirstHeader("Date");
								if (head != null) {
									String srvDateStr = head.getValue();
									handleInvalidTimeError(srvDateStr);
								}
							}
						}
					
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Re-signs with the server's parsed Date and posts once more; a second failure is only
		 * logged, and the keys are reset only on an empty 200.
		 */
		private void handleInvalidTimeError(String srvDate) {
			Log.v(TAG, "local time stamp invalid,server date: " + srvDate);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
				Date srvDt = sdf.parse(srvDate);
				long srvLongTime = srvDt.getTime();

				String auth = getAuth(srvLongTime);
				String logoutUrl = getLogoutUrl();
				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost(logoutUrl);
				Log.v(TAG, "logout uri: " + logoutUrl);
				request.addHeader("Authorization", auth);
				request.addHeader("Content-Type",
						"application/json");
				HttpEntity entity = new StringEntity(mJsonObj.toString(),
						"UTF-8");
				request.setEntity(entity);
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();

				String result = EntityUtils.toString(response.getEntity());
				Log.v(TAG, "statusCode: " + statusCode + " result: " + result);
				if (statusCode == 200 && TextUtils.isEmpty(result)) {
					SharedPreferences.Editor ed = mCtx.getSharedPreferences(
							"pref", Context.MODE_PRIVATE).edit();
					ed.putString("mac-key", "-1");
					ed.putString("account", "-1");
					ed.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
