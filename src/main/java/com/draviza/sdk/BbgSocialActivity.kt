/*
 * Reads the params extra, builds content in shareContent, then either fails at once or shows
 * ShareDialog. Facebook's result returns through onActivityResult into the CallbackManager, which
 * invokes the registered callback. Every outcome goes through finishWith, which publishes before
 * closing.
 */
package com.draviza.sdk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.ui.BaseActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

/**
 * Shares what sdk_params holds through Facebook's share dialog: a photo when an image URI is
 * given, else the content URL with its quote. Publishes 42 on success and 43 with the reason on
 * failure or cancel, then closes.
 */
class BbgSocialActivity : BaseActivity() {
    /**
     * Created with the activity so it exists both when the dialog registers and when
     * onActivityResult forwards to it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one that is not a HashMap, becomes an empty map; shareContent then
        // returns null and the activity fails with "nothing to share".
        val params = intent.getSerializableExtra(SDKParamKey.SDK_PARAMS) as? HashMap<*, *> ?: HashMap<String, String>()
        val content = shareContent(params)
        if (content == null) {
            finishWith(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "nothing to share")
            // Returning here keeps the dialog from being shown on a finishing activity.
            return
        }
        val dialog = ShareDialog(this)
        dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) = finishWith(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
            override fun onCancel() = finishWith(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "cancelled")
            override fun onError(error: FacebookException) = finishWith(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, error.message ?: error.toString())
        })
        dialog.show(content)
    }

    /**
     * An image wins over a URL: with both set, a photo is shared and the URL and quote are
     * dropped. Empty strings count as absent. A value that is not a String throws
     * ClassCastException at its cast.
     */
    private fun shareContent(params: HashMap<*, *>): ShareContent<*, *>? {
        val image = params[SDKParamKey.FACEBOOK_SHARE_IMAGE_URI] as String?
        val url = params[SDKParamKey.FACEBOOK_SHARE_CONTENT_URL] as String?
        val hashtag = (params[SDKParamKey.FACEBOOK_SHARE_TAG] as String?)?.let {
            // Built whenever the tag key is present, even for an empty string.
            ShareHashtag.Builder().setHashtag(it).build()
        }
        return when {
            !image.isNullOrEmpty() -> SharePhotoContent.Builder()
                .addPhoto(SharePhoto.Builder().setImageUrl(Uri.parse(image)).build())
                .setShareHashtag(hashtag)
                .build()
            !url.isNullOrEmpty() -> ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setQuote(params[SDKParamKey.FACEBOOK_SHARE_QUOTE] as String?)
                .setShareHashtag(hashtag)
                .build()
            else -> null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forward, the FacebookCallback never fires and the activity stays open.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun finishWith(event: Int, vararg reason: Any) {
        // The reason is spread as varargs, so success publishes the id alone and each failure adds
        // one String.
        EventPublisher.instance().publish(event, *reason)
        finish()
    }
}
