/*
 * Runs a Retrofit call in a coroutine and routes its outcome to the handlers set on a
 * RetrofitCoroutineDsl. The call executes on the IO dispatcher, and onComplete, onSuccess or
 * onFailed fire according to the result. The class is its own scope, built from a SupervisorJob
 * plus Dispatchers.Main, and cancel() ends that scope. A cancelled request also cancels its OkHttp
 * call. A helper adjusts an OkHttpClient.Builder for TLS 1.2 on old Android versions.
 */
package com.draviza.sdk.api

import android.content.Context
import android.os.Build
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.draviza.sdk.net.Tls12SocketFactory
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.ConnectException
import javax.net.ssl.SSLContext
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import retrofit2.Call
import retrofit2.Response

/**
 * 类描述: Retrofit + Coroutines
 */
open class CommonApiLaunch : CoroutineScope {

    /**
     * This is a supervisor job, so one failed request does not cancel the others. The job is not
     * replaced here, so after cancel() any new launch on this scope starts cancelled.
     */
    private var job: CompletableJob = SupervisorJob()

    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * This is an extension on the receiver scope, so each request is cancelled together with that
     * scope's job.
     */
    @OptIn(InternalCoroutinesApi::class)
    open fun <ResultType> CoroutineScope.retrofit(dsl: RetrofitCoroutineDsl<ResultType>.() -> Unit) {
        launch(Dispatchers.Main) {
            val retrofitDsl = RetrofitCoroutineDsl<ResultType>().apply(dsl)
            // If no api call is set, the coroutine ends without calling any handler.
            val call: Call<ResultType> = retrofitDsl.api?: return@launch
            // execute() blocks, which is why it runs on the IO dispatcher. The catch blocks call
            // onFailed on that IO thread.
            val deferred: Deferred<Response<ResultType>?> = async(Dispatchers.IO) {
                try {
                    // ConnectException is an IOException, so its clause must stay first to report
                    // -1. Each failure path returns null.
                    call.execute()
                } catch (e: ConnectException) {
                    // 网络不可用
                    retrofitDsl.onFailed?.invoke(-1, "NetWork Error")
                    null
                } catch (e: IOException) {
                    retrofitDsl.onFailed?.invoke(-2, "IO Error")
                    null
                } catch (e: JsonSyntaxException) {
                    // json数据解析错误
                    retrofitDsl.onFailed?.invoke(-3, "Json Error")
                    null
                } catch (e: Exception) {
                    retrofitDsl.onFailed?.invoke(-4, "Unknown Error")
                    null
                }
            }
            // 协程取消时取消请求
            deferred.invokeOnCompletion(onCancelling = true) {
                // Coroutine cancellation does not interrupt the blocking execute, so the OkHttp
                // call is cancelled explicitly, as soon as the cancelling starts.
                if (deferred.isCancelled) {
                    call.cancel()
                }
            }
            // If the deferred was cancelled, await throws and none of the handlers below run.
            val response: Response<ResultType>? = deferred.await()
            // On the exception paths, onComplete follows onFailed. Otherwise it runs before
            // onSuccess or onFailed.
            retrofitDsl.onComplete?.invoke()
            // Success needs a 2xx response whose body is a ResponseData with code 0. For example,
            // a 200 whose body has code 1001 calls onFailed(1001, desc).
            if (response?.isSuccessful == true) {
                if (response.body() is ResponseData) {
                    if ((response.body() as ResponseData).code != 0) {
                        retrofitDsl.onFailed?.invoke((response.body() as ResponseData).code, (response.body() as ResponseData).desc)
                    } else {
                        retrofitDsl.onSuccess?.invoke(response.body()!!)
                    }
                } else {
                    // A 2xx body that is not a ResponseData fails with the HTTP status. Retrofit
                    // gives no errorBody on successful responses, so the message is "response
                    // error".
                    var msg = "response error"
                    retrofitDsl.onFailed?.invoke(response.code(),response.errorBody()?.source()?.toString()?: msg)
                }
            } else if (response != null) {
                var msg = "response error"
                // A non-2xx status reports its code and the error body text, for example (500,
                // text).
                retrofitDsl.onFailed?.invoke(response.code(),response.errorBody()?.string()?: msg )
            }
        }
    }

    /**
     * Sends one ResponseData request on the given manager's scope. The block gets the request both
     * as receiver and as argument, so `{ request -> request.setApi(..) }`, `{ setApi(..) }` and a
     * (request, request) -> Unit object all fit.
     */
    fun retrofit(
        scope: CoroutineScope,
        dsl: RetrofitCoroutineDsl<ResponseData>.(RetrofitCoroutineDsl<ResponseData>) -> Unit
    ) {
        // The same DSL object is passed both as receiver and as argument.
        scope.retrofit<ResponseData> { dsl(this, this) }
    }

    /**
     * Sends one ResponseData request on this manager's scope.
     */
    fun retrofit(dsl: RetrofitCoroutineDsl<ResponseData>.() -> Unit) {
        retrofit(this) { dsl() }
    }

    open fun cancel() {
        job.cancel()
    }

    /**
     * 解决支持TLS1.2
     * OkHttpClient的创建者
     */
    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        // The changes apply only below API 22; on newer versions the builder is returned
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                val sc: SSLContext = SSLContext.getInstance("TLSv1.2")
                sc.init(null, null, null)
                client.sslSocketFactory(Tls12SocketFactory(sc.socketFactory))
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2).build()
                // Connection specs are tried in order: TLS 1.2 only, then the compatible set.
                // CLEARTEXT keeps plain http allowed.
                val specs: MutableList<ConnectionSpec> = ArrayList()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)
                client.connectionSpecs(specs)
            } catch (e: Exception) {
                // Failures are only printed, and the builder keeps whatever was set before the
                // exception.
                e.printStackTrace()
            }
        }
        return client
    }
}
