/*
 * Lists the user's submitted questions, each a JSON object shown with its content, its creation
 * time and a status label mapped from "status". Tapping a row opens FaqChatActivity and passes the
 * whole object as the JSON string extra "question". Tapping the delete icon asks for confirmation,
 * shows LoadingDialog and calls FaqApiManager's removeQuestion with the row's "id". On success the
 * item is dropped from listData and the following rows are rebound; on failure the server's
 * message and code appear in a dialog.
 */
package com.draviza.sdk.faq.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonElement

class FaqListRvAdapter :
    RecyclerView.Adapter<FaqListRvAdapter.ViewHolder> {

    /**
     * Used for inflation, strings, dialogs and starting the chat screen.
     */
    var activity: FragmentActivity
    /**
     * A var holding a read-only List, so a removal assigns a new list here and does not change the
     * list the caller passed in.
     */
    var listData: List<JsonElement>

    constructor(activity: FragmentActivity, listData: List<JsonElement>) {
        this.activity = activity
        this.listData = listData
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: RelativeLayout = itemView.findViewById(R.id.faq_list_item_layout)
        var contentText: TextView = itemView.findViewById(R.id.content_tv)
        var timeText: TextView = itemView.findViewById(R.id.time_tv)
        var deleteBtn: ImageView = itemView.findViewById(R.id.delete_iv)
        var statusText: TextView = itemView.findViewById(R.id.status_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.bbg_fragment_faq_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * Each position gets its own view type, so holders are not shared between rows.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var itemData = listData.get(position)
        val itemJson = itemData.asJsonObject
        holder.contentText.text = itemJson.get("content").asString
        holder.timeText.text = itemJson.get("createdTime").asString
        holder.statusText.text = run {
            // "REPLYED" and "FINISHED" get their own labels; any other status, such as a missing
            // reply, shows the no-reply text.
            when(itemJson.get("status").asString) {
                "REPLYED" -> {
                    activity.getString(R.string.bbg_text_replied_status)
                }
                "FINISHED" -> {
                    activity.getString(R.string.bbg_text_feedback_closed_status)
                }
                else -> {
                    activity.getString(R.string.bbg_text_no_reply_status)
                }
            }
        }
        holder.deleteBtn.setOnClickListener { _ ->
            showConfirmRemoveDialog(itemData)
        }
        holder.layout.setOnClickListener { _ ->
            activity.startActivity(Intent(activity, FaqChatActivity::class.java).putExtra("question", itemJson.toString()))
        }
    }

    private fun showConfirmRemoveDialog(item: JsonElement) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.bbg_text_remove_feedback_confirm))
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                LoadingDialog.show(activity)
                doRemoveQuestion(item)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    private fun doRemoveQuestion(item: JsonElement) {
        CommonApiManager.retrofit(FaqApiManager) {
            // The id is read as a string even when the server sends a number.
            setApi(FaqApiManager.service.removeQuestion(item.asJsonObject.get("id").asString))
            onComplete { LoadingDialog.dismiss() }
            // A failure shows its code and message as they are.
            onFailed { code, message ->
                activity.runOnUiThread {
                    AlertDialog.Builder(activity)
                        .setMessage("$message ($code)")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            onSuccess {
                // indexOf finds the position by JSON content equality, and that position is needed
                // for the removal notices below.
                val index = listData.indexOf(item)
                // minus removes the first element equal to this one and builds a new list, which
                // is then assigned back to listData.
                listData -= listData.get(index)
                AlertDialog.Builder(activity)
                    .setMessage(R.string.bbg_text_remove_msg_success_tips)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // With three rows, removing index 1 notifies that removal; then
                // notifyItemRangeChanged(1, 2) rebinds from index 1 on, so later rows bind their
                // new positions and data.
                notifyItemRemoved(index)
                notifyItemRangeChanged(index, listData.size)
            }
        }
    }

}
