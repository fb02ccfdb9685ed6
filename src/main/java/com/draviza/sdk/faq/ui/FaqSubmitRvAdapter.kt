/*
 * Drives a list of photo slots for the FAQ submit form straight from the fragment's view model
 * list urls, so the adapter keeps no copy of its own. Slots with a local path show the picture and
 * a delete button. A slot with an empty path acts as the add button and asks the fragment to pick
 * an image.
 */
package com.draviza.sdk.faq.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.faq.R
import com.draviza.sdk.faq.SubmitFaqFragment
import com.draviza.sdk.faq.model.FaqViewModel

class FaqSubmitRvAdapter(var submitFaqFragment: SubmitFaqFragment) : RecyclerView.Adapter<FaqSubmitRvAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(submitFaqFragment.requireContext()).inflate(R.layout.bbg_fragment_submit_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return submitFaqFragment.faqViewModel.urls.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data: FaqViewModel.ImgData = submitFaqFragment.faqViewModel.urls[position]
        // A non-empty localPath means a picture is already chosen. It is parsed as a URI and the
        // slot becomes delete-only.
        if (data.localPath.isNotEmpty()) {
            holder.addPhoto.setImageURI(Uri.parse(data.localPath))
            holder.deletePhoto.visibility = View.VISIBLE
            holder.addPhoto.isClickable = false
            holder.deletePhoto.setOnClickListener {
                submitFaqFragment.faqViewModel.removeUrl(data)
            }
        } else {
            holder.addPhoto.setImageURI(null)
            holder.deletePhoto.visibility = View.GONE
            holder.addPhoto.isClickable = true
            holder.addPhoto.setOnClickListener {
                submitFaqFragment.selectImage()
            }
        }
    }

    /**
     * Using the position as view type gives every slot its own type, so RecyclerView only reuses a
     * holder for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var addPhoto: ImageView = itemView.findViewById(R.id.comment_image)
        var deletePhoto: ImageView = itemView.findViewById(R.id.delete_comment_image)
    }
}
