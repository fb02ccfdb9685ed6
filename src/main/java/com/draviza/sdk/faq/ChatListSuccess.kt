package com.draviza.sdk.faq

import com.draviza.sdk.model.ResponseData

/**
 * Shows the replies of the question in the chat screen.
 */
internal class ChatListSuccess(private val activity: FaqChatActivity) : (ResponseData) -> Unit {

    override fun invoke(data: ResponseData) {
        activity.questionList.value = data.data.get("list")?.asJsonArray?.toList() ?: emptyList()
    }
}
