/*
 * Binds a list of chat-message JSON objects to rows, and the "fromUser" field decides whether a
 * row shows the user's bubble on the right or the agent's bubble on the left. Each row also shows
 * the message's "star" rating. Tapping the rating area of an unrated agent message opens
 * FaqRatingDialog, and the chosen value goes to the activity's ratingStar together with the row's
 * "id".
 */
package com.draviza.sdk.faq.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.google.gson.JsonElement

class FaqChatRvAdapter :
    RecyclerView.Adapter<FaqChatRvAdapter.ViewHolder> {

    /**
     * Supplies the inflater context and the string resources, hosts the rating dialog and receives
     * ratingStar calls.
     */
    var activity: FaqChatActivity
    /**
     * Read by position on each bind; this adapter never replaces or changes it.
     */
    var listData: List<JsonElement>

    constructor(activity: FaqChatActivity, listData: List<JsonElement>) {
        this.activity = activity
        this.listData = listData
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var left_layout: RelativeLayout = itemView.findViewById(R.id.left_layout)
        var left_msg_tv: TextView = itemView.findViewById(R.id.left_msg_tv)
        var right_layout: RelativeLayout = itemView.findViewById(R.id.right_layout)
        var right_msg_tv: TextView = itemView.findViewById(R.id.right_msg_tv)
        var left_time_tv: TextView = itemView.findViewById(R.id.left_time_tv)
        var right_time_tv: TextView = itemView.findViewById(R.id.right_time_tv)
        var left_time_ratingTx: TextView = itemView.findViewById(R.id.left_time_ratingTx)
        var ratingBar: RatingBar = itemView.findViewById(R.id.left_time_ratingBar)
        var rating_layout: View = itemView.findViewById(R.id.left_rating_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(
            R.layout.bbg_activity_faq_chat_list_item,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * Each position gets its own view type, so a holder is never recycled into a different
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element must be a JSON object, and "fromUser", "content" and "createdTime" are read
        // without null checks, so a row needs all three fields.
        var itemData = listData.get(position).asJsonObject
        // Only 0 marks the user's own message; any other value is shown on the left as the agent's
        // message.
        if (itemData.get("fromUser").asInt == 0) {
            // 用户自己的消息
            holder.left_layout.visibility = View.GONE
            holder.right_layout.visibility = View.VISIBLE
            holder.right_msg_tv.text = itemData.get("content").asString
            holder.right_time_tv.text = itemData.get("createdTime").asString
        } else {
            // 客服的消息
            holder.left_layout.visibility = View.VISIBLE
            holder.right_layout.visibility = View.GONE

            // If "managerAccount" is absent, an empty string is formatted into the rating label.
            holder.left_time_ratingTx.text = activity.getString(
                R.string.bbg_rating_dialog_star_text,
                itemData.get("managerAccount")?.asString ?: ""
            )

            holder.left_msg_tv.text = itemData.get("content").asString
            holder.left_time_tv.text = itemData.get("createdTime").asString
        }

        // Set for both sides; if "star" is absent, zero stars are shown.
        holder.ratingBar.rating = itemData.get("star")?.asFloat ?: 0F

        // The dialog opens only when "star" is absent or 0 and "fromUser" is exactly 1, so a rated
        // or user-sent message ignores the tap.
        holder.rating_layout.setOnClickListener { _ ->
            if ((itemData.get("star")?.asInt ?: 0) == 0 && itemData.get("fromUser").asInt == 1) {
                // The chosen rating is sent for this reply, by the row's "id".
                FaqRatingDialog(activity).returnRating { rating ->
                    activity.ratingStar(itemData.get("id").asInt, rating)
                }.show()
            }
        }

    }

}
