package com.miui.referrer.api;

/**
 * Stand-in for the one type of Xiaomi's install-referrer library (not served by any registry) that
 * AppsFlyer needs to load: the listener interface it implements. The library's client class stays
 * absent, so AppsFlyer finds no Xiaomi referrer and skips it. Compile and test class path only.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
