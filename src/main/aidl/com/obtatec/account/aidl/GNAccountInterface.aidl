package com.obtatec.account.aidl;

interface GNAccountInterface {
    String getAccountStatus();
    String getInfo(String appId);
}
