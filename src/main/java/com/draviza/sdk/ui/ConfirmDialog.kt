/*
 * Shows one modal AlertDialog at a time from a singleton, in three modes chosen by shared flags: a
 * plain notice, a dialog that reports confirmation to a callback, and a terms dialog whose message
 * has clickable links. showProtocolDialog and showDialogWithCallBack set their flag and callback,
 * then call showDialog, which builds the view, picks the visible buttons from those flags and
 * stores the dialog in alertDialog. The button listeners read the flags when clicked, not when the
 * dialog was built, and dismiss whatever alertDialog holds then. Confirming the terms dialog saves
 * the agreement in shared preferences, and confirming a dialog titled with the bind-account string
 * also finishes the activity. ClickText opens a link's URL in WebDialog.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.ConfigurationCompat

import com.draviza.sdk.area.base.R
import com.draviza.sdk.util.SharePrefUtil

import java.util.Locale

/**
 * State is shared across calls: isCallback and isProtocol choose the button layout. The confirm
 * button clears both, and the cancel button clears isCallback.
 */
object ConfirmDialog  {


    /**
     * Holds only the most recent callback, so each showDialogWithCallBack call replaces the one
     * before it.
     */
    private lateinit var returnBack: (Any) -> Unit
    private var isCallback = false
    private var isProtocol = false

    /**
     * Refers to the last dialog built, which is the one the button listeners and the show listener
     * act on.
     */
    private var alertDialog: AlertDialog? = null

    public fun showProtocolDialog(activity: Activity){
        isProtocol = true
        val privacyText = activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy)
        val termsText =  activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol)

        val message = activity.getString(R.string.bbg_text_dialog_confirm_protocol_text, privacyText, termsText)
        val text = SpannableString(message)
        // The current system locale tag, such as "en-US", is formatted into the URL string
        // resource.
        val privacyUrl = activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy_url, getCurrentLocale(activity))
        // Each span covers the first place the link text appears in the formatted message.
        text.setSpan(ClickText(activity, privacyText, privacyUrl), message.indexOf(privacyText), message.indexOf(privacyText) + privacyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val termsUrl =  activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol_url, getCurrentLocale(activity))
        text.setSpan(ClickText(activity, termsText, termsUrl), message.indexOf(termsText), message.indexOf(termsText) + termsText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val titleText = activity.getString(R.string.bbg_text_dialog_confirm_protocol_title)
        showDialog(activity, titleText, text)
    }

    public fun showDialogWithCallBack(activity: Activity, title: String, text: CharSequence, callback: (Any) -> Unit){
        returnBack = callback
        isCallback = true
        showDialog(activity, title, text)
    }

    public fun showDialog(activity: Activity, title: String, text: CharSequence) {
        // Not cancelable, so the dialog closes only through one of its two buttons.
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        builder.setCancelable(false)
        val contentView =
            LayoutInflater.from(activity).inflate(R.layout.bbg_layout_dialog_confirm, null);
        // The title close icon is always hidden, leaving the buttons as the only way out.
        contentView.findViewById<ImageView>(R.id.bbg_layout_title_img_close).visibility = View.GONE
        val titleText = contentView.findViewById<TextView>(R.id.bbg_layout_title_text)
        titleText.text = title

        val dialogText = contentView.findViewById<TextView>(R.id.bbg_layout_dialog_text)
        dialogText.text = text

        // LinkMovementMethod lets the ClickText spans receive taps; a transparent highlight hides
        // the press colour.
        dialogText.movementMethod = LinkMovementMethod.getInstance();
        dialogText.highlightColor = Color.TRANSPARENT

        val btnOk = contentView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm).apply {
            setOnClickListener {
                try {
                    alertDialog?.dismiss()
                    if (isProtocol) {
                        isProtocol = false
                        SharePrefUtil.saveObject(
                            activity,
                            SharePrefUtil.SP_AGREEMENT_KEY,
                            true
                        )
                    }
                    if (isCallback) {
                        isCallback = false
                        // The callback always receives the value 1 on confirm; cancel never calls
                        // it.
                        returnBack.invoke(1)
                    }
                } catch (ignored: Exception) {
                } finally {
                    // Because this runs in finally, the activity is finished even if the save or
                    // the callback throws.
                    if (title == activity.getString(R.string.bbg_text_bind_account)) {
                        activity.finish()
                    }
                }
            }
        }

        val btnCancel = contentView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close).apply {
                setOnClickListener {
                    try {
                        // Only isCallback is cleared here; isProtocol stays set, but in protocol
                        // mode this button is hidden.
                        isCallback = false
                        alertDialog?.dismiss()
                    } catch (ignored: Exception) {

                    }

                }
            }

        // Callback dialogs keep both buttons; protocol dialogs hide cancel, plain notices hide confirm
        if (isCallback) {
        } else {
            if (isProtocol) {
                dialogText.gravity = Gravity.START
                btnCancel.visibility = View.GONE
            }else{
                btnOk.visibility = View.GONE
            }
        }
        builder.setView(contentView)
        alertDialog = builder.create()
        // A transparent window background lets the inflated layout draw its own background and
        // edges.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The size is set in the show listener because the decor view has a measured height by
        // then.
        alertDialog?.setOnShowListener {
            try {
                val params = alertDialog?.window?.attributes
                params!!.gravity = Gravity.CENTER
                // Width is four thirds of the decor height, so a 600 px high decor gives an 800 px
                // wide dialog; any failure here is swallowed and the default size stays.
                params.width = alertDialog?.window?.decorView?.height?.times(4)?.div(3)!!
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                alertDialog?.window?.attributes = params
            } catch (ignored: Exception) {
            }
        }
        alertDialog?.show()
    }

    /**
     * 获取当前语言
     * @param context
     * @return
     */
    private fun getCurrentLocale(context: Context): String{
        try {
            // Reads the device's system locale, not the locale forced on the activity by
            // BaseActivity.
            val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
            //SDK检测
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Newer APIs build a BCP 47 tag; older ones join language and country with a
                // hyphen, and any exception falls back to "en-US".
                Locale(locale!!.language, locale.country).toLanguageTag()
            } else {
                locale!!.language + "-" + locale.country
            }
        }catch (e: Exception){
            return "en-US"
        }

    }

    class ClickText(var activity: Activity, var title: String, var url: String) : ClickableSpan() {

        /**
         * Links are drawn blue and underlined regardless of the TextView's own text colour.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLUE
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            // The web dialog is opened on the UI thread, titled with the link text.
            activity.runOnUiThread{
                WebDialog.showWebDialog(activity, title, url)
            }
        }
    }
}
