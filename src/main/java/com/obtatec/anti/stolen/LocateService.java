/*
 * Answers the push service's LOCATE command (action gionee.anti.action.LOCATE, the command in
 * json_msg): takes the phone's last known location, or else waits for one update, looks up its
 * address and uploads both to the anti-theft server, signed like the lock state upload, then stops.
 */
package com.obtatec.anti.stolen;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.mac.AppMac;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Each start is handled separately: the checks and the location lookup run on the main thread, and
 * a ThreadUploadLocation then posts the upload and stops the service for that start id.
 */
public class LocateService extends Service {
    private final String TAG = "LCS";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, as after a system restart, leaves jsonMsg null and falls into the no
        // command branch, so the service just stops.
        final String jsonMsg = intent == null ? null : intent.getStringExtra(PubData.EXTRA_JSON_MSG);
        SharedPreferences sp = getSharedPreferences(PubData.PREF_FILE_NAME, MODE_PRIVATE);
        final String macKey = sp.getString(PubData.PREF_KEY_MAC, "");
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId can return null, which the third check treats the same as empty; an absent
        // MAC key likewise reads as the empty default.
        final String imei = tm.getDeviceId();

        // Only the first failing check is logged, and any failure skips the location lookup and
        // goes straight to stopSelf below.
        if (TextUtils.isEmpty(jsonMsg)) {
            Log.e(TAG, "no command");
        } else if (TextUtils.isEmpty(macKey)) {
            Log.e(TAG, "no macKey in pref file");
        } else if (TextUtils.isEmpty(imei)) {
            Log.e(TAG, "failed to get imei ");
        } else {
            try {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                Location last = null;
                // Takes the first non-null last known location in the order the enabled providers
                // are listed. For example, if gps gives null and network gives a fix, the network
                // fix is used; any later providers are iterated but not queried.
                for (String provider : lm.getProviders(true)) {
                    if (last == null) {
                        last = lm.getLastKnownLocation(provider);
                    }
                }
                if (last != null) {
                    new ThreadUploadLocation(jsonMsg, macKey, imei, last, startId).start();
                } else {
                    // With no cached fix, one update is requested for a default Criteria. The null
                    // looper makes the listener run on the calling thread's looper, here the main
                    // thread, and the service stays started until that update arrives.
                    lm.requestSingleUpdate(new Criteria(), new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            new ThreadUploadLocation(jsonMsg, macKey, imei, location, startId).start();
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, null);
                }
                // Returns without stopping, because the upload thread, or the pending listener
                // through it, makes the stopSelf call for this start id.
                return START_NOT_STICKY;
            } catch (Exception e) {
                // An exception from the location calls falls through to stopSelf, so this start is
                // not left running.
                e.printStackTrace();
            }
        }
        // stopSelf(startId) stops the service only if startId is the latest start, so an older
        // start finishing cannot end a newer one still in progress.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Carries one start's inputs onto a background thread, because the Geocoder lookup and the
     * HTTP post both block.
     */
    private class ThreadUploadLocation extends Thread {
        private String mPushMsg, mMacKey, mImei;
        private Location mLocation;
        private int mStartId;

        public ThreadUploadLocation(String pushMsg, String macKey, String imei, Location location,
                int startId) {
            mPushMsg = pushMsg;
            mMacKey = macKey;
            mImei = imei;
            mLocation = location;
            mStartId = startId;
        }

        @Override
        public void run() {
            try {
                // The push message must hold the action id, action type, user id and server
                // timestamp. A missing or mistyped field throws JSONException, which skips the
                // upload but still reaches stopSelf.
                JSONObject srcJsonObj = new JSONObject(mPushMsg);
                String aid = srcJsonObj.getString(PubData.TOKEN_ATN_ID);
                int aty = srcJsonObj.getInt(PubData.TOKEN_ATN_TYPE);
                String userId = srcJsonObj.getString(PubData.TOKEN_USER_ID);
                long srvTimeStamp = srcJsonObj.getLong(PubData.TOKEN_TIME_STAMP);

                // The Authorization value comes from the stored MAC key, the user id, the request
                // path and the timestamp taken from the command, not the local clock.
                String auth = AppMac.getAuth(mMacKey, userId, PubData.URI_DO_LOC, srvTimeStamp);

                JSONObject newJsonObj = new JSONObject();
                newJsonObj.put(PubData.TOKEN_ATN_TYPE, aty);
                newJsonObj.put(PubData.TOKEN_ATN_ID, aid);
                newJsonObj.put(PubData.TOKEN_IMEI, mImei);
                newJsonObj.put(PubData.TOKEN_LATITUDE, mLocation.getLatitude());
                newJsonObj.put(PubData.TOKEN_LONGITUDE, mLocation.getLongitude());
                newJsonObj.put(PubData.TOKEN_ALTITUDE, mLocation.getAltitude());
                newJsonObj.put(PubData.TOKEN_RADIUS, mLocation.getAccuracy());
                // At most one address is requested; when the geocoder returns none, the four
                // address fields are left out of the body.
                List<Address> addrs = new Geocoder(LocateService.this).getFromLocation(
                        mLocation.getLatitude(), mLocation.getLongitude(), 1);
                if (addrs != null && !addrs.isEmpty()) {
                    Address addr = addrs.get(0);
                    newJsonObj.put(PubData.TOKEN_ADDR, addr.getAddressLine(0));
                    newJsonObj.put(PubData.TOKEN_PRV, addr.getAdminArea());
                    newJsonObj.put(PubData.TOKEN_CITY, addr.getLocality());
                    newJsonObj.put(PubData.TOKEN_DISTRICT, addr.getSubLocality());
                }
                Log.v(TAG, "json str length: " + newJsonObj.toString().length());

                String host = PubData.HTTPS_MODE ? PubData.HOST_HTTPS_RE : PubData.HOST_RE;
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(host + PubData.URI_DO_LOC);
                request.addHeader("Authorization", auth);
                request.addHeader("Content-Type", "application/json");
                HttpEntity entity = new StringEntity(newJsonObj.toString(), "UTF-8");
                request.setEntity(entity);
                // The status and body are only logged; a non-200 answer is not retried here.
                HttpResponse response = client.execute(request);

                int statusCode = response.getStatusLine().getStatusCode();
                String result = EntityUtils.toString(response.getEntity());
                Log.v(TAG, "statusCode: " + statusCode + " result: " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after success and after any caught exception, so every upload thread ends its
            // start id.
            stopSelf(mStartId);
        }
    }
}
