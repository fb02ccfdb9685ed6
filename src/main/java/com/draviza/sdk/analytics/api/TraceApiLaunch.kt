/*
 * Runs Retrofit calls described through a RetrofitCoroutineDsl, inside a scope tied to the main
 * thread and one SupervisorJob. retrofit() lets the caller fill the DSL on Main and runs the
 * blocking call on IO. It then reports onComplete, followed by onSuccess or onFailed, back on
 * Main. cancel() ends the shared job, so once it is called, later retrofit() calls are cancelled
 * before they run. enableTls12OnPreLollipop adjusts an OkHttp builder for older devices.
 */
package com.draviza.sdk.analytics.api

import android.os.Build
import com.draviza.sdk.analytics.model.TraceResponse
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.draviza.sdk.net.Tls12SocketFactory
import javax.net.ssl.SSLContext
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import retrofit2.Response

open class TraceApiLaunch: CoroutineScope {

    /**
     * A supervisor job keeps one failed request from cancelling the scope or the other requests.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job

    @OptIn(InternalCoroutinesApi::class)
    fun retrofit(
        dsl: (RetrofitCoroutineDsl<TraceResponse>.() -> Unit)
    ) {
        launch(Dispatchers.Main) {
            val retrofitDsl = RetrofitCoroutineDsl<TraceResponse>()
            dsl.invoke(retrofitDsl)
            // 未设置请求时直接返回
            val api = retrofitDsl.api ?: return@launch
            // Blocking execute() runs on IO; an exception, such as an unreachable server, is
            // reported to onFailed there and becomes null.
            val deferred = async(Dispatchers.IO) {
                try {
                    api.execute()
                } catch (e: Exception) {
                    retrofitDsl.onFailed?.invoke(-1, e.toString())
                    null
                }
            }
            // Runs as soon as the cancelling starts, while execute still blocks.
            deferred.invokeOnCompletion(onCancelling = true) {
                if (deferred.isCancelled) {
                    retrofitDsl.api?.cancel()
                }
            }
            // Yields null when onFailed was already called for an exception. If the job was
            // cancelled, await throws instead, and no callback runs.
            val response: Response<TraceResponse>? = deferred.await()
            // Called before either result callback, and also when the response is null.
            retrofitDsl.onComplete?.invoke()
            if (response != null) {
                if (response.isSuccessful) {
                    if (response.body() is TraceResponse) {
                        val result = response.body() as TraceResponse
                        // Only body code 0 counts as success. An HTTP 200 whose body carries code
                        // 5, for example, goes to onFailed with that code and desc.
                        if (result.code != 0) {
                            retrofitDsl.onFailed?.invoke(result.code, result.desc)
                        } else {
                            retrofitDsl.onSuccess?.invoke(result)
                        }
                    } else {
                        // Reached when a 2xx response has a null body.
                        val errorMsg = response.errorBody()?.source()?.toString() ?: "response error"
                        retrofitDsl.onFailed?.invoke(response.code(), errorMsg)
                    }
                } else {
                    // A non-2xx response reports its HTTP code together with the error body text.
                    val errorMsg = response.errorBody()?.string() ?: "response error"
                    retrofitDsl.onFailed?.invoke(response.code(), errorMsg)
                }
            }
        }
    }

    fun cancel() {
        job.cancel()
    }

    /**
     * API 22 以下的设备手动开启 tls1.2。
     */
    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                // Passing null uses the default key managers, trust managers and random source.
                sc.init(null, null, null)
                client.sslSocketFactory(Tls12SocketFactory(sc.socketFactory))
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()
                val specList: MutableList<ConnectionSpec> = ArrayList()
                specList.add(cs)
                // TLS 1.2 comes first in the list, while the compatible and cleartext specs remain
                // as alternatives.
                specList.add(ConnectionSpec.COMPATIBLE_TLS)
                specList.add(ConnectionSpec.CLEARTEXT)
                client.connectionSpecs(specList)
            } catch (exc: Exception) {
                // Failures are only printed, and the builder is returned in whatever state it
                // reached.
                exc.printStackTrace()
            }
        }

        return client
    }
}
