/*
 * Shows a dialog where the user types a target and presses Start to run a trace through
 * TraceRouteUtil, listing each reported hop with a timestamp. Each press clears the shared row
 * list and starts a new run. Listener callbacks post to the list view, add a row and notify the
 * adapter. A final "Finish" row marks the end. The singleton holds one dialog, adapter, list and
 * input at a time, and each showDialog call rebinds them.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.base.R
import com.draviza.sdk.model.TraceRouteBean
import com.draviza.sdk.util.TraceRouteUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TraceRouteDialog {
    /**
     * Points at the most recently created dialog; the back button dismisses whichever dialog this
     * refers to when pressed.
     */
    private var alertDialog: AlertDialog? = null
    private lateinit var adapter: SimpleAdapter
    private lateinit var listView: ListView
    private lateinit var editText: EditText

    fun showDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity, R.style.TraceRouteDialog)
        val layout = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_traceroute, null)
        initLayout(layout)
        builder.setView(layout)
        builder.setCancelable(false)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun initLayout(view: View) {
        val backView = view.findViewById<ImageView>(R.id.back_layout)
        backView.setOnClickListener { alertDialog?.dismiss() }

        // Backing list shared by the Start handler and the adapter; the adapter reads this same
        // instance, so rows added here appear after notifyDataSetChanged.
        val data: MutableList<Map<String, String>> = ArrayList()

        editText = view.findViewById(R.id.url_edit_text)

        val startButton = view.findViewById<Button>(R.id.start)
        startButton.setOnClickListener {
            // Clears earlier rows before a new run starts.
            data.clear()
            val util = TraceRouteUtil.getInstance()
            util.startTraceRoute(editText.text.toString(), object : TraceRouteUtil.TraceRouteListener {
                override fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean) {
                    // Posting to the list view moves the list edit and notifyDataSetChanged onto
                    // the main thread, whatever thread calls the listener.
                    listView.post {
                        val map: MutableMap<String, String> = HashMap()
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val time: String = format.format(Date())
                        map["t2"] = time
                        // Per the adapter mapping, t1 fills text1 (the main line) and t2 fills
                        // text2, so the hop text sits above its timestamp.
                        map["t1"] = traceRouteBean.toString()
                        data.add(map)
                        adapter.notifyDataSetChanged()
                    }
                }

                override fun onNetTraceFinished(status: Boolean) {
                    listView.post {
                        val map: MutableMap<String, String> = HashMap()
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val time: String = format.format(Date())
                        map["t2"] = time
                        // Added whatever the status flag is, so the row shows the run ended but
                        // not whether it succeeded.
                        map["t1"] = "Finish"
                        data.add(map)
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }

        // Assigned after the click listener is set; that works because callbacks read listView and
        // adapter only after a click, by which time initLayout has finished.
        listView = view.findViewById(R.id.trace_list)
        adapter = SimpleAdapter(view.context, data, android.R.layout.simple_list_item_2, arrayOf("t1", "t2"), intArrayOf(android.R.id.text1, android.R.id.text2))
        listView.adapter = adapter
    }
}
