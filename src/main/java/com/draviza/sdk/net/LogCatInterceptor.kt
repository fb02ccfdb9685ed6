/*
 * Logs each request and its response through LogUtil when LogUtil.isOpen is set, and otherwise
 * passes the call through unchanged. The request log shows method, URL, protocol and headers, and
 * the body only when it has a content type. The response log adds status, elapsed time, headers
 * and a peeked part of the body.
 */
package com.draviza.sdk.net

import com.draviza.sdk.util.LogUtil

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response

import okio.Buffer

/**
 * @Description:打印日志的网络拦截器
 */
class LogCatInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (LogUtil.isOpen) {
            // 请求日志
            val requestLog = StringBuilder(
                """
    ↓↓Request↓↓
    --> ${request.method()} ${request.url()} ${
                    if (chain.connection() != null) chain.connection()!!
                        .protocol() else Protocol.HTTP_1_1
                }
    ${request.headers()}
    """.trimIndent()
            )
            // The request body is written into a fresh Buffer and the log text is read from that
            // Buffer; a body without a content type is not written out at all.
            requestLog.append(
                if (request.body()?.contentType() != null) "Content-Type:${request.body()?.contentType()} \n" +
                        "Content-Length:${request.body()?.contentLength()} \n" +
                        "\n" +
                        "body:${
                            Buffer()
                                .apply {
                                    request.body()?.writeTo(this)

                                }
                                .readUtf8()
                        }" else ("\t\t\n--> END " + request.method())
            )
            LogUtil.i(requestLog.toString())
        }


        // The elapsed time covers everything after this interceptor in the chain, not only the
        // network.
        val startTime = System.nanoTime()
        val response = chain.proceed(request)
        // 网络返回日志,此处的 log 只做日志打印,不影响程序向下执行,防止多次读流
        if (LogUtil.isOpen) {
            val responseCopy = response.newBuilder().build()
            // peekBody reads at most the content-length, or 1024 bytes when that header is absent,
            // without consuming the body that is returned to the caller.
            LogUtil.i(
                "↓↓Response↓↓\n--> ${responseCopy.code()} ${responseCopy.message()} ${responseCopy.request().url()} ${
                    TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - startTime
                    )
                } ms\n${responseCopy.headers()}\nbody:${responseCopy.peekBody(responseCopy.header("content-length")?.toLong() ?: 1024L).string()}"
            )
        }
        return response
    }
}
