/*
 * Fills the DSL with the rating call for one reply. Success reloads the chat list, and failure
 * shows a toast with the code.
 */
package com.draviza.sdk.faq

import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Rates one support reply, then reloads the replies so the stars show.
 */
internal class RatingStarRequest(
    private val replyId: Int,
    private val star: Float,
    private val activity: FaqChatActivity
) : (RetrofitCoroutineDsl<ResponseData>, RetrofitCoroutineDsl<ResponseData>) -> Unit {

    override fun invoke(request: RetrofitCoroutineDsl<ResponseData>, same: RetrofitCoroutineDsl<ResponseData>) {
        // The JSON body holds the star count truncated to Int, so 4.5 is sent as {"star":4}; the
        // reply id goes as a string.
        request.setApi(
            FaqApiManager.service.ratingQuestion(
                replyId.toString(),
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    JSONObject().put("star", star.toInt()).toString()
                )
            )
        )
        request.onSuccess { activity.loadChatList() }
        // E.g. code 404 with "Not found" shows "Not found (404)".
        request.onFailed { code, message -> activity.showToast("$message ($code)") }
    }
}
