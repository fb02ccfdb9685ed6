/*
 * A text view labelled for binding a mobile number, with the phone icon on its left and padding
 * given in raw pixels.
 */
package com.draviza.sdk.ui

import android.content.Context
import android.widget.TextView
import com.draviza.sdk.base.R

class PhoneButton(context: Context) : TextView(context) {
    init {
        setText(R.string.bbg_text_activity_bind_mobile)
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.bbg_icon_phone, 0, 0, 0)
        compoundDrawablePadding = 16
        setPadding(24, 24, 24, 24)
    }
}
