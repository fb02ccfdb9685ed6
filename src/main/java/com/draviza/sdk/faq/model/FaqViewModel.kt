/*
 * Keeps the FAQ screen's state as LiveData and manages up to three image slots, where a trailing
 * blank entry marks room for one more image; each method changes urls in place and posts that same
 * list.
 */
package com.draviza.sdk.faq.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement

class FaqViewModel : ViewModel() {
    class ImgData(var localPath: String = "", var remotePath: String = "")

    var turnToChat: MutableLiveData<Boolean> = MutableLiveData()
    var questionList: MutableLiveData<List<JsonElement>> = MutableLiveData()

    var urlsLive: MutableLiveData<List<ImgData>> = MutableLiveData()
    val urls: MutableList<ImgData> = arrayListOf(ImgData("", ""))

    init {
        urlsLive.value = urls
        turnToChat.value = false
    }

    fun addUrl(localPath: String, remotePath: String) {
        // Inserts before the last slot, so the blank stays at the end: [A, blank] becomes [A, B,
        // blank].
        urls.add(urls.size - 1, ImgData(localPath, remotePath))
        // Adding a third image gives [A, B, C, blank], and dropping the last entry leaves [A, B,
        // C] with no blank.
        if (urls.size > 3) {
            urls.removeAt(urls.lastIndex)
        }
        urlsLive.postValue(urls)
    }

    fun removeUrl(imgData: ImgData) {
        urls.remove(imgData)
        // 确保最后一张永远是空白的
        if (urls[urls.lastIndex].localPath.isNotEmpty()) {
            // Removing B from the full list [A, B, C] leaves [A, C], so a blank is appended to
            // give [A, C, blank].
            urls.add(ImgData("", ""))
        }
        urlsLive.postValue(urls)
    }

    fun resetUrl() {
        urls.clear()
        urls.add(ImgData("", ""))
        urlsLive.postValue(urls)
    }

}
