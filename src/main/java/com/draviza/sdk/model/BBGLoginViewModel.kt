package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Carries the account whose clear button was tapped in the remembered-account list.
 */
class BBGLoginViewModel : ViewModel() {
    val account = MutableLiveData<String>()
}
