/*
 * Exercises the customer-service screens. FaqActivity pages between a WebView FAQ, the feedback
 * form and the list of the player's questions, and FaqChatActivity shows one question's messages.
 * The helpers open the screen through openCustomerService and switch pages, finding each page's
 * fragment by its tag. They also fill in and submit the form, read the list adapter's rows, and
 * find a visible row by its text. Tests cover uploading a picture, submitting and deleting
 * feedback, replying and rating in the chat, the form's input rules, and pages that stop observing
 * the shared FaqViewModel once removed.
 */
package com.draviza.sdk.faq

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.GameTest
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.faq.ui.FaqListRvAdapter
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

class CustomerServiceTest : GameTest() {

    /**
     * The default role and zone show up on every submitted question; pass params() to use the role
     * stored by submitRoleData instead.
     */
    private fun openFaq(with: SDKParams = params("role_id" to "r1", "role_name" to "Hero", "zone_id" to "z1", "zone_name" to "North")): FaqActivity {
        DraviZaSdk.defaultSdk().openCustomerService(game, with)
        return started(game, FaqActivity::class.java).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Setting currentItem and idling lets the pager create the page, which FragmentStateAdapter
     * tags "f" plus its item id, by default its position.
     */
    private fun <T> FaqActivity.page(i: Int): T {
        viewPager2.currentItem = i
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentByTag("f$i") as T
    }

    /** Fills the feedback form (type from the popup, text) and submits it. */
    private fun FaqActivity.submit(text: String, typeIndex: Int = 2) {
        // typeIndex picks a row of the question-type popup, and -1 skips the popup so no type is
        // chosen; the default 2 is listed with type "3" below.
        val form = page<SubmitFaqFragment>(1)
        if (typeIndex >= 0) {
            form.requireView().findViewById<View>(R.id.question_type_layout).performClick()
            // The popup is the latest PopupWindow Robolectric recorded, and its content view is
            // the ListView of types.
            val list = shadowOf(application).latestPopupWindow.contentView as ListView
            list.performItemClick(list.getChildAt(typeIndex), typeIndex, 0)
        }
        form.requireView().findViewById<EditText>(R.id.input_content_et).setText(text)
        form.requireView().findViewById<View>(R.id.submit_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun FaqActivity.rows(): List<JsonObject> {
        // Reads the adapter's raw listData; the result is empty while the list page has no adapter
        // yet.
        val adapter = page<FaqListFragment>(2).recyclerView.adapter as FaqListRvAdapter?
        return adapter?.listData?.map { it.asJsonObject } ?: emptyList()
    }

    /**
     * Only laid-out children are searched, so a row scrolled out of view counts as absent.
     */
    private fun RecyclerView.rowShowing(id: Int, text: String): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text == text }

    @Test
    fun faqTabShowsTheConfiguredPage() {
        // faqUrl points at the test server, so the first page's WebView must load exactly this
        // address.
        server.setConfigure("suspendWindow", JsonObject().apply { addProperty("faqUrl", "${server.url()}faq.html") })
        guestLogin()
        val web = openFaq().supportFragmentManager.findFragmentByTag("f0")!!.requireView() as WebView
        assertEquals("${server.url()}faq.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun feedbackWithAPictureIsListedWithTheRole() {
        guestLogin()
        val faq = openFaq()
        val form = faq.page<SubmitFaqFragment>(1)
        val picture = Uri.parse("content://com.example.gallery/pictures/7")
        // Reading the picked picture through the content resolver yields these three bytes.
        shadowOf(faq.contentResolver).registerInputStream(picture, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // Clicking the first cell's image asks for a picture with ACTION_PICK, answered just
        // below.
        form.requireView().findViewById<RecyclerView>(R.id.add_photo_list).getChildAt(0)
            .findViewById<View>(R.id.comment_image).performClick()
        val pick = shadowOf(faq).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(faq).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        // Picking one picture brings urls to two entries. The picked one comes first and pairs its
        // local URI with a file URL on the server once uploaded.
        val pictures = ViewModelProvider(faq)[FaqViewModel::class.java].urls
        waitFor { pictures.size == 2 }
        assertEquals(picture.toString(), pictures[0].localPath)
        assertTrue(pictures[0].remotePath.startsWith("${server.url()}v1/system/client/files/"))
        val remote = pictures[0].remotePath

        faq.submit("The game crashes at level 3")
        waitFor { faq.viewPager2.currentItem == 2 && faq.rows().isNotEmpty() }
        val row = faq.rows().first()
        assertEquals(listOf("The game crashes at level 3", "3", remote, "r1", "Hero", "z1", "North"),
            listOf("content", "type", "imageUrl", "roleId", "roleName", "serverId", "serverName").map { row[it].asString })
        // Submitting drops the picked picture and leaves the single other entry; the counter keeps
        // the sent text's length, 27 characters of 200.
        assertEquals(1, pictures.size)
        assertEquals("27/200", form.requireView().findViewById<TextView>(R.id.input_content_count).text.toString())
        val shown = faq.page<FaqListFragment>(2).recyclerView.rowShowing(R.id.content_tv, "The game crashes at level 3")!!
        // A question without a reply shows the no-reply status text.
        assertEquals(faq.getString(R.string.bbg_text_no_reply_status), shown.findViewById<TextView>(R.id.status_tv).text)
    }

    @Test
    fun feedbackIsRemovedAfterConfirming() {
        guestLogin()
        DraviZaSdk.defaultSdk().submitRoleData(game, params("role_id" to "r2", "zone_id" to "z2"))
        val faq = openFaq(params())
        faq.submit("first question")
        waitFor { faq.rows().any { it["content"].asString == "first question" } }
        faq.submit("second question")
        waitFor { faq.rows().any { it["content"].asString == "second question" } }
        val list = faq.page<FaqListFragment>(2).recyclerView
        // The row's id is kept so that, after deletion, it can be checked against the list and the
        // server.
        val gone = faq.rows().first { it["content"].asString == "first question" }.also {
            assertEquals(listOf("r2", "z2"), listOf(it["roleId"].asString, it["serverId"].asString))
        }["id"].asString

        // Deleting needs the confirmation dialog's positive button; the row goes only after the
        // server has handled it.
        list.rowShowing(R.id.content_tv, "first question")!!.findViewById<View>(R.id.delete_iv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { faq.rows().none { it["id"].asString == gone } }
        assertNull(list.rowShowing(R.id.content_tv, "first question"))
        assertTrue(list.rowShowing(R.id.content_tv, "second question") != null)
        // The test server rejects a reply to the deleted id, which shows the question is gone
        // there too.
        assertTrue(runCatching { server.addServiceReply(gone, "late", "agent") }.isFailure)
    }

    @Test
    fun chatSendsAReplyAndRatesTheServiceReply() {
        guestLogin()
        val faq = openFaq()
        faq.submit("where is my item")
        waitFor { faq.rows().any { it["content"].asString == "where is my item" } }
        server.addServiceReply(faq.rows().first { it["content"].asString == "where is my item" }["id"].asString, "We sent it again", "agent01")
        faq.page<FaqListFragment>(2).recyclerView.rowShowing(R.id.content_tv, "where is my item")!!.performClick()
        val chat = started(faq, FaqChatActivity::class.java)
        // Agent replies appear as left-hand messages and the player's own as right-hand ones.
        waitFor { chat.recyclerView.rowShowing(R.id.left_msg_tv, "We sent it again") != null }

        // An empty message is refused with a toast, and nothing is sent.
        chat.findViewById<View>(R.id.send_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(chat.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast())
        chat.editText.setText("Thank you")
        chat.findViewById<View>(R.id.send_button).performClick()
        waitFor { chat.recyclerView.rowShowing(R.id.right_msg_tv, "Thank you") != null }
        // A successful send clears the input box.
        assertEquals("", chat.editText.text.toString())

        chat.recyclerView.rowShowing(R.id.left_msg_tv, "We sent it again")!!.findViewById<View>(R.id.left_rating_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming with no stars only shows a toast and keeps the dialog open; after 4 stars it
        // closes and the reply row shows 4.
        dialog.findViewById<View>(R.id.rating_btn_ok).performClick()
        assertEquals(chat.getString(R.string.bbg_rating_dialog_text), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        dialog.findViewById<View>(R.id.rating_btn_ok).performClick()
        assertFalse(dialog.isShowing)
        waitFor {
            chat.recyclerView.rowShowing(R.id.left_msg_tv, "We sent it again")
                ?.findViewById<RatingBar>(R.id.left_time_ratingBar)?.rating == 4f
        }
        // A reply with no star yet can be rated too.
        chat.questionList.value = listOf(JsonParser.parseString("""{"id":99,"fromUser":1,"content":"Unrated","createdTime":"now"}"""))
        // The reply just set on questionList has no rating field and never came from the server,
        // yet its rating layout still opens a new dialog.
        waitFor { chat.recyclerView.rowShowing(R.id.left_msg_tv, "Unrated") != null }
        chat.recyclerView.rowShowing(R.id.left_msg_tv, "Unrated")!!.findViewById<View>(R.id.left_rating_layout).performClick()
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing)

        // A reply the server refuses (its question is gone) ends the loading.
        val gone = Robolectric.buildActivity(FaqChatActivity::class.java, Intent(game, FaqChatActivity::class.java).putExtra("question", """{"id":"999"}""")).setup().get()
        gone.editText.setText("Anyone?")
        gone.findViewById<View>(R.id.send_button).performClick()
        // The static mLoadingDialog returns to null once the refusal is handled.
        waitFor { LoadingDialog.mLoadingDialog == null }
    }

    @Test
    fun closedPagesLeaveNothingBehind() {
        initSdk()
        val faq = openFaq()
        val model = ViewModelProvider(faq)[FaqViewModel::class.java]
        val pages = listOf(faq.page<FaqListFragment>(2), faq.page<SubmitFaqFragment>(1))
        // The player leaves before the answer comes (the server can't answer while this holds it).
        synchronized(server) {
            faq.submit("who am I")
            faq.supportFragmentManager.beginTransaction().apply { pages.forEach { remove(it) } }.commitNow()
        }
        // Removed pages must have dropped their observers of the shared view model's LiveData.
        assertFalse(model.questionList.hasObservers() || model.urlsLive.hasObservers())
        // Changing turnToChat with no page alive must still let the submit's loading dialog close.
        model.turnToChat.value = true
        waitFor { LoadingDialog.mLoadingDialog == null }
    }

    @Test
    fun feedbackNeedsTextATypeAndAPlayer() {
        initSdk()
        val faq = openFaq()
        faq.submit("no type picked", typeIndex = -1)
        assertEquals(faq.getString(R.string.mapi_question_choose_question_type), ShadowToast.getTextOfLatestToast())
        // Text of spaces only counts as empty.
        faq.submit("   ")
        assertEquals(faq.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast())
        // Nobody logged in: the server's refusal shows with its message.
        faq.submit("who am I")
        waitFor { ShadowToast.getTextOfLatestToast() == "no token" }
        // A refused submit keeps the form page, index 1, on screen.
        assertEquals(1, faq.viewPager2.currentItem)
    }
}
