/*
 * Stand-in for the account app's service (package com.obtatec.account), which the app binds
 * through GNAccountInterface. It holds one account that is either logged in or out: logged in, the
 * status carries the phone number and user id, and getInfo hands out a fresh token for the asking
 * app. A harness gives it to the app's ServiceConnection as Android does when the service connects,
 * and logs it in where the account app's LoginActivity would.
 */
package com.obtatec.account;

import com.obtatec.account.aidl.GNAccountInterface;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServiceStub extends GNAccountInterface.Stub {
    private final String mTelNo;
    private final String mUserId;
    private volatile boolean mLoggedIn;

    public AccountServiceStub(String telNo, String userId, boolean loggedIn) {
        mTelNo = telNo;
        mUserId = userId;
        mLoggedIn = loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    @Override
    public String getAccountStatus() {
        try {
            JSONObject status = new JSONObject().put("status", mLoggedIn ? "login" : "logout");
            if (mLoggedIn) {
                status.put("tel_no", mTelNo).put("user_id", mUserId);
            }
            return status.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getInfo(String appId) {
        if (!mLoggedIn) {
            return "{}";
        }
        try {
            JSONObject token = new JSONObject().put("app_id", appId)
                    .put("tk", UUID.randomUUID().toString());
            return new JSONObject().put("user_id", mUserId).put("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
