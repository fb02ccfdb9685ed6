/*
 * Builds and shows the phone login dialog for a LoginOperation. loginDetail inflates the layout,
 * binds the fields and wires every button before it creates the AlertDialog. On confirm, the phone
 * number, region and password are checked, and then a PhoneType for the LOGIN scene is passed to
 * returnBack. That PhoneType holds the region digits after "+", the phone number and an MD5 hash
 * of the password. Register and forgot-password hand off to ConnectAccount.phoneOperate with their
 * own scenes. The lateinit view fields are set only inside loginDetail, so the checks and the
 * picker need it to have run first.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow

import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

open class Tw2PhoneLogin(activity: Activity) : LoginOperation() {

    /**
     * This activity supplies the resources, strings, system services and dialog context for every
     * step below.
     */
    var activity = activity
    private lateinit var phoneEditText : EditText
    private lateinit var passwordEditText : EditText
    private lateinit var region_code : TextView
    /**
     * Kept so that the close icon, dismissDialog and the show listener all act on the same
     * instance. It stays null until loginDetail creates it.
     */
    private var alertDialog: AlertDialog? = null


    override fun loginDetail() {
        val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        // Back and outside touches cannot close the dialog; only the close icon or dismissDialog
        // dismiss it.
        dialog.setCancelable(false)
        val inflater = LayoutInflater.from(activity)
        val dialogRoot = inflater.inflate(R.layout.bbg_activity_tw2_phone, null)

        val title:TextView = dialogRoot.findViewById(R.id.bbg_layout_title_text)
        title.text = activity.getString(R.string.bbg_text_login_with_phone)

        val closeButton = dialogRoot.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        closeButton.setOnClickListener {
            alertDialog?.dismiss()
        }

        val loginButton = dialogRoot.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        loginButton.setOnClickListener {
            // The && short-circuits, so the password is checked only after the phone check passes,
            // and only the first failing toast appears.
            if (checkPhoneParam() && checkPassword()){
                // For example, "+886" becomes "886". Text without a "+" is passed on whole,
                // because substringAfter returns the original string when the delimiter is
                // missing.
                returnBack(PhoneType(region_code.text.toString().substringAfter("+"),
                    phoneEditText.text.toString(),
                    Md5Util.getMD5(passwordEditText.text.toString()),
                    PhoneScenes.LOGIN))
            }
            // The keyboard is hidden whether validation passed or failed.
            hideKeyboard(it)
        }

        val registerButton = dialogRoot.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_register)
        registerButton.setOnClickListener {
            ConnectAccount.phoneOperate(activity, PhoneScenes.REGISTER)
        }

        val forgetButton = dialogRoot.findViewById<TextView>(R.id.bbg_layout_dialog_forget_pwd)
        forgetButton.setOnClickListener {
            ConnectAccount.phoneOperate(activity, PhoneScenes.PWD)
        }

        // These fields are bound before the dialog is shown, so the click handlers never see an
        // uninitialized lateinit field.
        phoneEditText = dialogRoot.findViewById(R.id.phone_edit_text)
        passwordEditText = dialogRoot.findViewById(R.id.password_edit_text)
        region_code = dialogRoot.findViewById<TextView>(R.id.region_code_selector)
        region_code.setOnClickListener {
            // The list is read again on every tap, so a newly stored region list appears the next
            // time the picker opens.
            var listHint = activity.resources.getStringArray(R.array.region_list).asList()
            val storedRegionList = SharePrefUtil.readObject(
                activity,
                SharePrefUtil.SP_REGION_CODE
            )
            // A stored List replaces the bundled region_list array; a stored value of any other
            // type is ignored.
            if (storedRegionList is List<*>) {
                listHint = storedRegionList as List<String>
            }

            val listPopupWindow = ListPopupWindow(activity)
            listPopupWindow.setAdapter(ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1,
                listHint))
            listPopupWindow.anchorView = region_code
            // The popup is 80 dp wide; at a display density of 2.0 that comes to 160 px.
            listPopupWindow.width = dp2px(80)
            listPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            listPopupWindow.isModal = true
            listPopupWindow.setOnItemClickListener { parent, view, position, id ->
                region_code.text = listHint[position]
                listPopupWindow.dismiss()
            }
            listPopupWindow.show()
        }

        dialog.setView(dialogRoot)
        alertDialog = dialog.create()
        // A color of 0 is fully transparent, so only the inflated layout's own background is
        // visible.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        alertDialog?.setOnShowListener {
            try {
                // Sizing runs once the dialog is shown, when the decor view has been measured. The
                // width is set to the decor view's height, and any exception leaves the default
                // size in place.
                val attributes = alertDialog !!.window!!.attributes
                attributes.gravity = Gravity.CENTER
                attributes.width = alertDialog !!.window !!.decorView.height
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                alertDialog?.window?.attributes = attributes
            } catch (e: Exception){
                //ignore
            }
        }
        alertDialog?.show()
    }

    /**
     * When loginDetail has not run yet, alertDialog is null and this does nothing; exceptions from
     * dismiss are swallowed.
     */
    fun dismissDialog(){
        try {
            alertDialog?.dismiss()
        } catch (e: Exception){
            //Ignore
        }
    }

    /**
     * Phone login handles no activity results, so this is left empty.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun checkPhoneParam(): Boolean {
        if (phoneEditText.text.toString().length == 0){
            showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty))
            return false
        } else if (activity.getString(R.string.bbg_tips_phone_area_code) == region_code.text ){
            showToast(activity, activity.getString(R.string.bbg_tips_phone_area_code_select))
            return false
        }
        return true
    }

    private fun checkPassword(): Boolean {
        if (passwordEditText.text.toString().length == 0){
            showToast(activity, activity.getString(R.string.bbg_tips_password_can_not_empty))
            return false
        }
        return true

    }

    /**
     * Flag 0 hides the keyboard unconditionally; the method is open so subclasses can override it.
     */
    open fun hideKeyboard(view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun dp2px(dp: Int): Int {
        // The dp value is scaled by the display density, and toInt truncates any fraction instead
        // of rounding it.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), activity.resources.displayMetrics).toInt()
    }

}
