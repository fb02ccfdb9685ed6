/*
 * Shows a modal star-rating dialog and hands the chosen rating to a callback set through
 * returnRating, which returns the dialog itself so it can be chained before show().
 */
package com.draviza.sdk.faq.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.RatingBar
import android.widget.Toast
import com.draviza.sdk.faq.R

class FaqRatingDialog(context: Context) : Dialog(context, R.style.MAPI_Dialog) {

    /**
     * Must be set through returnRating before OK is pressed with a valid rating, or reading it
     * throws.
     */
    lateinit var returnBack: ((rating: Float) -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_fragment_faq_chat_rating)

        setCanceledOnTouchOutside(false)
        val btOK = findViewById<Button>(R.id.rating_btn_ok)
        val btCancel = findViewById<Button>(R.id.rating_btn_cancel)
        val ratingBar = findViewById<RatingBar>(R.id.rating_bar)



        btOK.setOnClickListener {
            // A rating under one star, such as 0 or 0.5, only shows a hint and leaves the dialog
            // open.
            if (ratingBar.rating < 1) {
                Toast.makeText(context, R.string.bbg_rating_dialog_text, Toast.LENGTH_SHORT).show()
            } else {
                dismiss()
                returnBack(ratingBar.rating)
            }
        }

        btCancel.setOnClickListener {
            dismiss()
        }
    }

    fun returnRating(block: ((rating: Float) -> Unit)): FaqRatingDialog {
        returnBack = block
        return this
    }
}
