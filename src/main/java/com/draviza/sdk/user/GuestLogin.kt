package com.draviza.sdk.user

import android.app.Activity

/**
 * The login screen's guest login: on success the screen closes.
 */
class GuestLogin(activity: Activity) : GuestUuidLogin(activity, true)
