package com.draviza.sdk.faq

import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.LoadingDialog

/**
 * A reply was sent: clear the input and reload the replies.
 */
internal class AddFaqChatSuccess(private val activity: FaqChatActivity) : (ResponseData) -> Unit {

    override fun invoke(data: ResponseData) {
        LoadingDialog.dismiss()
        activity.editText.setText("")
        activity.loadChatList()
    }
}
