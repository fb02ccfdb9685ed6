package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Carries the account of a successful DRAVIZA login, so the login screen can remember it.
 */
class BaseViewModel : ViewModel() {
    val saveString = MutableLiveData<String>()
}
