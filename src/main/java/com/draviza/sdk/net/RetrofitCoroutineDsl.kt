package com.draviza.sdk.net

import retrofit2.Call

/**
 * One request for CommonApiLaunch or TraceApiLaunch: the call to send and what to do with its
 * result. Without an api nothing is sent.
 */
class RetrofitCoroutineDsl<ResultType> {
    var api: Call<ResultType>? = null
    var onSuccess: ((ResultType) -> Unit)? = null
    var onFailed: ((Int, String) -> Unit)? = null
    var onComplete: (() -> Unit)? = null

    @JvmName("setApiCall")
    fun setApi(call: Call<ResultType>) {
        api = call
    }

    fun onSuccess(block: (ResultType) -> Unit) {
        onSuccess = block
    }

    fun onFailed(block: (Int, String) -> Unit) {
        onFailed = block
    }

    fun onComplete(block: () -> Unit) {
        onComplete = block
    }
}
