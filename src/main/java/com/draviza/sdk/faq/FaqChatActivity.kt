/*
 * Shows one FAQ question, passed in as a JSON string extra, with its replies, and lets the user
 * post a new reply. onCreate parses the extra and fills the header views. It then observes
 * questionList, so each new value replaces the adapter, and calls loadChatList. Each network
 * method runs only when SharePrefUtil holds a CurrentLoginUser, and it hands its result to a
 * callback object given this activity.
 */
package com.draviza.sdk.faq

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.ui.FaqChatRvAdapter
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.JsonElement
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class FaqChatActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var editText: EditText
    var questionList: MutableLiveData<List<JsonElement>> = MutableLiveData()
    private lateinit var question: JSONObject
    /**
     * Read from the question's "id" field; optString gives an empty string when the field is
     * missing, and that value is still sent to both reply requests.
     */
    var id: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.getStringExtra("question")
        // Without the extra there is nothing to show, so the activity closes, and the return stops
        // the layout from being built. A string that is not a JSON object makes the JSONObject
        // constructor below throw.
        if (data == null) {
            Toast.makeText(this, "invalid data", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        question = JSONObject(data)
        id = question.optString("id")

        // Resize rather than pan so the input field and send button stay above the soft keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.bbg_activity_faq_chat)
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).apply {
            setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.bbg_layout_title_text).apply {
            setPadding(0, 0, 0, 8)
            setText(R.string.bbg_title_feedback_reply_list)
            setBackgroundResource(R.color.bbg_layout_title_bg)
        }
        findViewById<TextView>(R.id.content_tv).apply {
            text = question.optString("content")
        }
        // Entries have the form "type|label"; show the label matching the question's type
        val typeArray = resources.getStringArray(R.array.bbg_question_type)
        // The part of each entry before the first "|" is compared with the question's type; an
        // entry "2|Other" with type "2" gives "[ Other ]". If several entries match, the last one
        // wins; if none match, question_type_tv keeps its layout text.
        typeArray.forEach { t ->
            val questionType = question.optString("type")
            if (questionType == t.substringBefore("|")) {
                findViewById<TextView>(R.id.question_type_tv).apply {
                    text = "[ ${t.substringAfter("|")} ]"
                }
            }
        }
        findViewById<TextView>(R.id.time_tv).apply {
            text = question.optString("createdTime")
        }
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Every emission builds a new adapter, so the list is redrawn from scratch rather than
        // updated in place.
        questionList.observe(this) { jsonObjects ->
            recyclerView.adapter =
                FaqChatRvAdapter(this, jsonObjects)
        }
        editText = findViewById(R.id.input_content_et)
        findViewById<Button>(R.id.send_button).apply {
            setOnClickListener {
                addFaqChat(editText.text.toString())
            }
        }
        loadChatList()
    }

    /**
     * The parameter shadows the question property, so here it is the typed text. Only an empty
     * string is rejected; text made only of whitespace is sent.
     */
    private fun addFaqChat(question: String) {
        if (question.isEmpty()) {
            showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty))
            return
        }
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            recyclerView.windowToken, 0
        )
        // The reply is posted, with the loading dialog, only when a CurrentLoginUser is stored.
        val data = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if (data is CurrentLoginUser) {
            LoadingDialog.show(this)
            CommonApiManager.retrofit(FaqApiManager) {
                setApi(
                    FaqApiManager.service.questionReply(
                        RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            JSONObject()
                                .put("questionId", id)
                                .put("content", question)
                                .put("fromUser", "0")
                                .toString()
                        )
                    )
                )
                onSuccess(AddFaqChatSuccess(this@FaqChatActivity))
                // On failure the loading dialog opened above is closed and the server message is
                // shown with its code.
                onFailed { code, message ->
                    LoadingDialog.dismiss()
                    showToast("$message ($code)")
                }
            }
        }
    }

    /**
     * Fetches the replies for id with no loading dialog and no failure handler; with no stored
     * user nothing is requested.
     */
    internal fun loadChatList() {
        val data = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if (data is CurrentLoginUser) {
            CommonApiManager.retrofit(FaqApiManager) {
                setApi(FaqApiManager.service.replyList(id))
                this.onSuccess(ChatListSuccess(this@FaqChatActivity))
            }
        }
    }

    /**
     * Hands replyId, star and this activity to RatingStarRequest; nothing is sent without a stored
     * user.
     */
    fun ratingStar(replyId: Int, star: Float) {
        val data = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
        if (data is CurrentLoginUser) {
            CommonApiManager.retrofit(
                FaqApiManager,
                RatingStarRequest(replyId, star, this@FaqChatActivity)
            )
        }
    }
}
