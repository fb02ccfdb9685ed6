/*
 * setName fills both names from one SDK name and returns this, so it can be chained after
 * construction. The Facebook and Firebase tables map different keys.
 */
package com.draviza.sdk.model

import com.facebook.appevents.AppEventsConstants
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Maps an SDK event name to the names Facebook and Firebase use for the same event. Names with no
 * counterpart pass through unchanged.
 */
class EventName {
    /**
     * Both names stay empty until setName runs.
     */
    var appEventName: String = ""
    var firebaseName: String = ""

    fun setName(name: String): EventName {
        // E.g. setName("af_purchase") gives Facebook's purchased name and Firebase's PURCHASE,
        // while "boss_killed" stays "boss_killed" in both.
        appEventName = when (name) {
            SDKParamKey.EVENT_UNLOCKED_ACHIEVEMENT -> AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT
            SDKParamKey.EVENT_ACHIEVED_LEVEL -> AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL
            SDKParamKey.EVENT_COMPLETED_REGISTRATION -> AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION
            SDKParamKey.EVENT_COMPLETED_TUTORIAL -> AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL
            SDKParamKey.EVENT_AD_CLICK -> AppEventsConstants.EVENT_NAME_AD_CLICK
            SDKParamKey.EVENT_AD_VIEW -> AppEventsConstants.EVENT_NAME_AD_IMPRESSION
            SDKParamKey.EVENT_RATED -> AppEventsConstants.EVENT_NAME_RATED
            "af_purchase" -> AppEventsConstants.EVENT_NAME_PURCHASED
            else -> name
        }
        // EVENT_SHARE maps only here, while EVENT_AD_CLICK and EVENT_RATED pass through unchanged
        // for Firebase.
        firebaseName = when (name) {
            SDKParamKey.EVENT_UNLOCKED_ACHIEVEMENT -> FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
            SDKParamKey.EVENT_ACHIEVED_LEVEL -> FirebaseAnalytics.Event.LEVEL_UP
            SDKParamKey.EVENT_COMPLETED_REGISTRATION -> FirebaseAnalytics.Event.SIGN_UP
            SDKParamKey.EVENT_COMPLETED_TUTORIAL -> FirebaseAnalytics.Event.TUTORIAL_COMPLETE
            SDKParamKey.EVENT_AD_VIEW -> FirebaseAnalytics.Event.AD_IMPRESSION
            SDKParamKey.EVENT_SHARE -> FirebaseAnalytics.Event.SHARE
            "af_purchase" -> FirebaseAnalytics.Event.PURCHASE
            else -> name
        }
        return this
    }
}
