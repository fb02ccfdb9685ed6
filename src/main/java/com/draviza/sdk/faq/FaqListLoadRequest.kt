/*
 * Fills the request's DSL with the feedback-list call and its success handler. The second DSL
 * argument is ignored.
 */
package com.draviza.sdk.faq

import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl

/**
 * Asks for the user's feedback list; FaqListLoadSuccess hands it to the fragment's view model.
 */
internal class FaqListLoadRequest(private val user: CurrentLoginUser, private val fragment: FaqListFragment) :
    (RetrofitCoroutineDsl<ResponseData>, RetrofitCoroutineDsl<ResponseData>) -> Unit {

    override fun invoke(request: RetrofitCoroutineDsl<ResponseData>, same: RetrofitCoroutineDsl<ResponseData>) {
        // A null game id or user id is sent as an empty string.
        request.setApi(FaqApiManager.service.questionList(HttpHeader.gameId ?: "", user.userId ?: ""))
        request.onSuccess(FaqListLoadSuccess(fragment))
    }
}
