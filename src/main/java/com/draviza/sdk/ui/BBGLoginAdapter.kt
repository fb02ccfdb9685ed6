/*
 * Backs a list of account strings, one inflated row each, for the BBGLoginActivity that owns it.
 * Tapping a row's clear button posts that row's string to the account LiveData of the
 * activity-scoped BBGLoginViewModel, so observers of that view model handle the selection.
 */
package com.draviza.sdk.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.BBGLoginViewModel
import com.draviza.sdk.user.BBGLoginActivity

class BBGLoginAdapter(var activity: BBGLoginActivity,var list: MutableList<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): String {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is never reused, so no row ever
        // carries a listener or text from an earlier position.
        val row = LayoutInflater.from(activity).inflate(R.layout.bbg_activity_login_bbg_item, null)
        row.findViewById<ImageView>(R.id.clear_account_btn).setOnClickListener {
            // Scoping the provider to the activity returns the same view model the activity uses,
            // and postValue delivers the value asynchronously on the main thread.
            ViewModelProvider(activity).get(BBGLoginViewModel::class.java).account.postValue(list[position])
        }
        row.findViewById<TextView>(R.id.account_text_view).text = list[position]
        return row
    }
}
