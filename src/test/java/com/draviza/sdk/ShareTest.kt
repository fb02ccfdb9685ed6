/*
 * Drives the SDK's share call through BbgSocialActivity and checks what the game hears back. With
 * only a quote, the activity finishes at once and reports a single event, id 43, carrying "nothing
 * to share". With a URL, a quote and a tag, it starts FacebookActivity for a result. The test
 * answers that request itself, once with a post id and once with an error. It then expects id 42
 * with no arguments, or id 43 with the error's message.
 */
package com.draviza.sdk

import android.Manifest
import android.app.Activity
import android.os.Bundle
import com.draviza.sdk.model.SDKParamKey
import com.facebook.FacebookActivity
import com.facebook.FacebookException
import com.facebook.internal.NativeProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShareTest : GameTest() {

    @Test
    fun nothingToShareFailsAtOnce() {
        DraviZaSdk.defaultSdk().share(game, params(SDKParamKey.FACEBOOK_SHARE_QUOTE to "Come and play"))
        val social = started(game, BbgSocialActivity::class.java)
        assertEquals(listOf(43 to listOf("nothing to share")), events.received)
        assertTrue(social.isFinishing)
    }

    @Test
    fun theShareDialogsAnswerComesBack() {
        // A device grants the INTERNET permission the manifest asks for; Robolectric does not.
        shadowOf(game.application).grantPermissions(Manifest.permission.INTERNET)
        // Each pair is the result code returned to the social activity and the error to wrap; a
        // null error builds the success answer.
        for ((result, error) in listOf(Activity.RESULT_OK to null, Activity.RESULT_CANCELED to FacebookException("network down"))) {
            // Cleared so that each pass asserts only the events of its own share.
            events.received.clear()
            DraviZaSdk.defaultSdk().share(game, params(
                SDKParamKey.FACEBOOK_SHARE_CONTENT_URL to "https://game.example/invite",
                SDKParamKey.FACEBOOK_SHARE_QUOTE to "Come and play", SDKParamKey.FACEBOOK_SHARE_TAG to "#draviza"
            ))
            val social = started(game, BbgSocialActivity::class.java)
            // Without the Facebook app the dialog is Facebook's web dialog, in its own activity.
            val dialog = shadowOf(social).nextStartedActivityForResult.intent
            assertEquals(FacebookActivity::class.java.name, dialog.component?.className)
            // On the failing pass takeIf drops the post-id bundle, so the protocol intent carries
            // only the FacebookException.
            val answer = NativeProtocol.createProtocolResultIntent(dialog, Bundle().apply { putString("post_id", "1_2") }.takeIf { error == null }, error)
            shadowOf(social).receiveResult(dialog, result, answer)
            assertEquals(if (error == null) listOf(42 to listOf()) else listOf(43 to listOf("network down")), events.received)
            assertTrue(social.isFinishing)
        }
    }
}
