/*
 * A text view dressed as the Google sign-in button, with the Google icon drawn left of its label.
 */
package com.draviza.sdk.google

import android.content.Context
import android.widget.TextView

class GoogleButton(context: Context) : TextView(context) {
    init {
        setText(R.string.bbg_text_google)
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.bbg_icon_google, 0, 0, 0)
        // Both paddings are raw pixels, not dp.
        compoundDrawablePadding = 16
        setPadding(24, 24, 24, 24)
    }
}
