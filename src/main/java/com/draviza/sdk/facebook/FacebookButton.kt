/*
 * A text button showing the Facebook label with its icon on the left.
 */
package com.draviza.sdk.facebook

import android.content.Context
import android.widget.TextView

class FacebookButton(context: Context) : TextView(context) {
    init {
        setText(R.string.bbg_text_facebook)
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.bbg_icon_facebook, 0, 0, 0)
        // These values are pixels, not dp.
        compoundDrawablePadding = 16
        setPadding(24, 24, 24, 24)
    }
}
