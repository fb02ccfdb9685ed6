package com.draviza.sdk.faq

import com.draviza.sdk.model.ResponseData

// Publishes the "list" array of the response to the fragment's view model
internal class FaqListLoadSuccess(private val fragment: FaqListFragment) : (ResponseData) -> Unit {

    override fun invoke(data: ResponseData) {
        val list = data.data.get("list")
        // A response without "list" keeps the previous value. Setting value must happen on the
        // main thread.
        if(list!=null){
            fragment.faqViewModel?.questionList?.let {
                it.value = list.asJsonArray.toMutableList()
            }
        }
    }

}
