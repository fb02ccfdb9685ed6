/*
 * Uploads a picture in two chained requests. The first fetches an upload URL and token. Only when
 * it succeeds are the picture's bytes read and posted to that URL. The returned url then goes to
 * the activity-scoped FaqViewModel together with the local uri.
 */
package com.draviza.sdk.util

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqViewModel
import okhttp3.MediaType
import okhttp3.RequestBody

object FaqImageUtil {
    /**
     * Uploads a picked picture with a token from filesToken, then adds its local and remote path to
     * the feedback form's pictures.
     */
    fun dealImage(activity: FragmentActivity, uri: Uri) {
        val faqViewModel = ViewModelProvider(activity).get(FaqViewModel::class.java)
        CommonApiManager.retrofit(FaqApiManager) {
            setApi(FaqApiManager.service.uploadImageToken())
            onSuccess { tokenData ->
                val image = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@onSuccess
                CommonApiManager.retrofit(FaqApiManager) {
                    setApi(
                        FaqApiManager.service.uploadImage(
                            tokenData.data.get("uploadUrl").asString,
                            tokenData.data.get("token").asString,
                            RequestBody.create(MediaType.parse(activity.contentResolver.getType(uri) ?: "image/*"), image)
                        )
                    )
                    onSuccess { faqViewModel.addUrl(uri.toString(), it.data.get("url").asString) }
                }
            }
        }
    }
}
