/*
 * Shows a titled web page in a dialog sized to the full display minus navigation-bar and cutout
 * insets. The singleton keeps at most one such dialog. Any earlier dialog is dismissed and dropped
 * before a new one is built. The size is set only after show().
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.base.R

object WebDialog {
    var alertDialog: AlertDialog? = null

    fun showWebDialog(activity: Activity, title: String, url: String) {
        // Closes any earlier dialog so only the newest stays open.
        alertDialog?.hide()
        alertDialog?.dismiss()
        alertDialog = null

        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        val view = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_web, null)

        view.findViewById<TextView>(R.id.title).text = title

        val webView = view.findViewById<WebView>(R.id.base_webview)
        webView.loadUrl(url)

        val backImageView = view.findViewById<ImageView>(R.id.back_layout)
        // Any exception from dismiss is swallowed, so the click never fails.
        backImageView.setOnClickListener {
            try {
                alertDialog?.dismiss()
            } catch (e: Exception) {

            }
        }

        builder.setView(view)
        alertDialog = builder.create()
        alertDialog?.show()

        val dm = DisplayMetrics()
        val insetsWidth: Int
        val insetsHeight: Int

        // On API 30+ real display metrics minus navigation-bar and cutout insets are used; older
        // versions use getMetrics with zero insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(dm)
            val windowInsets = activity.windowManager.currentWindowMetrics.windowInsets
            val insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
            insetsWidth = insets.left + insets.right
            insetsHeight = insets.top + insets.bottom
        } else {
            activity.windowManager.defaultDisplay.getMetrics(dm)
            insetsWidth = 0
            insetsHeight = 0
        }
        // Example: a 1080×2400 display with bottom inset 126 and no side insets gives 1080×2274.
        val width = dm.widthPixels - insetsWidth
        val height = dm.heightPixels - insetsHeight
        // Set after show() so the size applies to the window being displayed.
        alertDialog?.window?.setLayout(width, height)
    }
}
