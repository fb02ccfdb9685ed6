/*
 * Adds common headers to each request, retries failed calls, and then inspects JSON replies with
 * HTTP status 200 to repair the session before returning. A 200 body is first normalized so its
 * data field is either an object or absent. Depending on the reply's code, the request is replayed
 * once: after refreshing the access token, after registering a new account when a login finds no
 * user, or after loading a stored token. Tokens are shared through HttpHeader.accessToken and
 * SharePrefUtil, so this class both reads and writes session state that later requests use.
 */
package com.draviza.sdk.net

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import java.io.IOException
import java.net.ConnectException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * 头部拦截器
 */
internal class HeaderInterceptor : Interceptor {
    /**
     * Declared for Java callers; the JSON stage can also rethrow an IOException.
     */
    @Throws(ConnectException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // One builder serves every attempt and replay below, so headers set later, such as a new
        // accessToken, carry into those replays. Each comma-separated piece of HttpHeader's text
        // is split at its first '=', so "a=b=c" gives header a with value b=c.
        val requestBuilder = original.newBuilder()
        // 添加头部
        HttpHeader.toString()
            .split(",")
            .map { requestBuilder.addHeader(it.substringBefore("="), it.substringAfter("=")) }

        //刷新token接口
        if (original.url().encodedPath().endsWith("users/refresh_token")) {
            // Only a path ending in users/refresh_token gets the stored refresh token, and only if
            // the stored object is a String; every other request has refreshToken stripped.
            val token = SharePrefUtil.readObject(
                ContextUtil.getContext(),
                SharePrefUtil.SP_CURRENT_REFRESH_TOKEN
            )
            if (token is String) {
                requestBuilder.addHeader("refreshToken", token)
            }
        } else requestBuilder.removeHeader("refreshToken")

        var count = 0
        // Because count starts at 0 and the loop runs while count <= 2, at most three attempts are
        // made. Non-2xx responses are retried as well as exceptions.
        var maxNetRetryCount = 2// 网络请求重试次数
        var response: Response? = null
        do {
            count++
            try {
                // Closes the previous attempt's response so its connection is released before the
                // next proceed.
                response?.close()
                response = chain.proceed(requestBuilder.build())

                if (response.isSuccessful) {
                    break
                }
            } catch (e: Exception) {
                LogUtil.e("<-- HTTP FAILED -->: $e")
                // An exception on the third attempt ends the call with ConnectException; on the
                // first two it is only logged and the loop goes on.
                if (count > maxNetRetryCount) {
                    throw ConnectException("network error")
                }
            }
        } while (count <= maxNetRetryCount)

        //下面的代码解析json
        if (response?.code() == 200) {
            // Only status 200 is parsed; any other status, including a third non-2xx reply, is
            // returned unchanged.
            try {
                // Peeks the whole body, with or without a content-length header.
                val body = response.peekBody(Long.MAX_VALUE).string()
                val jsonResp = JSONObject(body)

                // optInt gives 0 when code is missing or not numeric, which matches none of the
                // codes checked below.
                val msgCode = jsonResp.optInt(ResponseCode.STATUS_CODE_KEY)
                val dataObjRes = jsonResp.optJSONObject(ResponseCode.RESULT_KEY)
                // Example: {"code":0,"data":[1,2]} becomes {"code":0,"data":{"array":[1,2]}},
                // while a data field that is a string or missing is removed. put returns the
                // object itself, so remove runs only when no array was found.
                if (dataObjRes == null) {
                    val dataArrRes = jsonResp.optJSONArray(ResponseCode.RESULT_KEY)
                    if (dataArrRes == null || jsonResp.put(
                            ResponseCode.RESULT_KEY,
                            JSONObject().put("array", dataArrRes)
                        ) == null
                    ) {
                        jsonResp.remove(ResponseCode.RESULT_KEY)
                    }
                    // The rebuilt body always carries the JSON media type. dataObjRes stays null
                    // here, so a login reply handled this way sets no accessToken from it.
                    val rb = ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), jsonResp.toString())
                    response.close()
                    response = response.newBuilder().body(rb).build()
                }
                // msgCode is taken from the first reply only, so the checks below still see that
                // value after this replay.
                if (msgCode == ResponseCode.REFRESH_TOKEN) {
                    // 需重新刷新token接口时，token过期，重新更新
                    val responseData = CommonApiManager.service.refreshToken().execute().body()
                    // A new token is kept in memory and in preferences and replaces the
                    // accessToken header; if the refresh returns none, the request is replayed
                    // with its old headers.
                    responseData?.data?.get("accessToken")?.asString?.apply {
                        HttpHeader.accessToken = this
                        SharePrefUtil.saveObject(
                            ContextUtil.getContext(),
                            SharePrefUtil.SP_CURRENT_ACCESS_TOKEN,
                            this
                        )
                        requestBuilder.header("accessToken", this)
                    }
                    response?.close()
                    response = chain.proceed(requestBuilder.build())
                }
                // Matches the full URL text, so only URLs that end exactly in users/login or
                // users/signin take this branch.
                if (original.url().toString()
                        .endsWith("users/login") || original.url().toString()
                        .endsWith("users/signin")
                ) {
                    // 登录请求的处理
                    if (msgCode == ResponseCode.USER_IS_NOT_EXIST) {
                        // 如果用户信息不存在，即初次登录，注册一个新用户
                        CommonApiManager.service.registerAccount(original.body()!!)
                            .execute()
                        // The registration reply is ignored and the login is replayed. This relies
                        // on the login request having a body, as original.body()!! requires.
                        response?.close()
                        response = chain.proceed(requestBuilder.build())
                        // Reading the body with string() consumes it, which is why a new body is
                        // built from jsonResult below.
                        val result = response.body()!!.string()
                        val jsonResult = JSONObject(result)
                        val data = jsonResult.optJSONObject(ResponseCode.RESULT_KEY)
                        // Adds isCreate=1 to the data object of the replayed reply; nothing is
                        // added when that reply has no data object.
                        data?.put("isCreate", 1)
                        response = response.newBuilder().body(ResponseBody.create(
                            response.body()?.contentType(), jsonResult.toString())).build()
                        HttpHeader.accessToken =
                            jsonResult.optJSONObject(ResponseCode.RESULT_KEY)?.optString("accessToken")
                    } else {
                        HttpHeader.accessToken =
                            dataObjRes?.optString("accessToken")
                    }
                }
                if (msgCode == ResponseCode.USER_TOKEN_NULL) {
                    // token 不存在时，从本地拿
                    val token = SharePrefUtil.readObject(
                        ContextUtil.getContext(),
                        SharePrefUtil.SP_CURRENT_ACCESS_TOKEN
                    )
                    if (token is String) {
                        // addHeader appends, so this token is sent alongside any accessToken
                        // header already taken from HttpHeader.
                        requestBuilder.addHeader("accessToken", token)
                        HttpHeader.accessToken = token
                        response?.close()
                        response = chain.proceed(requestBuilder.build())
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("<-- HTTP FAILED -->: $e")
                // A network error from a replay is passed on as it is; any other failure here, such
                // as a body that is not JSON, comes out as an IOException, the only kind that an
                // interceptor may throw on an asynchronous call.
                throw e as? IOException ?: IOException("json error", e)
            }
        }
        return response ?: throw Exception("unknown error")
    }
}
