/*
 * Shows a dialog that takes a phone number, a verification code and a password, checks them, and
 * passes the result to returnBack; the scenes value picks the dialog title and is sent with each
 * code request. loginDetail builds all views and listeners, so the lateinit view fields only exist
 * once it has run. The code button starts a request and a 60-tick countdown on success. The submit
 * button runs the check methods in order and then builds a PhoneType.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow

import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.ui.WebDialog
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

import okhttp3.MediaType
import okhttp3.RequestBody

open class Tw2PhoneRegister(var activity: Activity, var scenes: String) : LoginOperation() {

    /**
     * The lateinit views are assigned in loginDetail, so reading them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var codeEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText
    lateinit var region_code: TextView
    lateinit var phoneEditText: EditText
    lateinit var verifyCodeButton: Chronometer
    private lateinit var checkBox: CheckBox
    /**
     * Holds the dialog built by the latest loginDetail call and is null until then; dismissDialog
     * and the close icon both act on it.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Any exception from dismiss is swallowed, so calling this when the dialog is missing or
     * already gone is harmless.
     */
    fun dismissDialog() {
        try {
            alertDialog?.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun loginDetail() {
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        builder.setCancelable(false)
        val layout = LayoutInflater.from(activity)
                .inflate(R.layout.bbg_activity_tw2_phone_register, null)

        val titleText: TextView = layout.findViewById(R.id.bbg_layout_title_text)
        titleText.setPadding(0, 6, 0, 6)
        // A scenes value matching none of the three branches leaves the title as the layout
        // defines it.
        when (scenes) {
            PhoneScenes.REGISTER -> {
                titleText.text = activity.getString(R.string.bbg_title_register)
            }
            PhoneScenes.PWD -> {
                titleText.text = activity.getString(R.string.bbg_title_reset_password)
            }
            PhoneScenes.BIND -> {
                titleText.text = activity.getString(R.string.bbg_text_dialog_confirm_btn_connect_to,
                        activity.getString(R.string.bbg_text_activity_bind_mobile))
            }
        }

        layout.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
                .setOnClickListener { alertDialog?.dismiss() }

        val submitBtn: LinearLayout = layout.findViewById(R.id.bbg_layout_dialog_btn_confirm)
        submitBtn.setOnClickListener {
            // The && chain stops at the first failing check, so the user sees only that check's
            // toast; for example, an empty phone number never reaches the password rules.
            if (checkPhoneParam() && checkCode() && checkPassword() && checkAgreement()) {
                // substringAfter("+") turns "+886" into "886". Text without a "+" is passed
                // unchanged. The password is sent as its MD5 hash rather than as typed.
                val phoneType = PhoneType(
                        region_code.text.toString().substringAfter("+"),
                        phoneEditText.text.toString(),
                        Md5Util.getMD5(passwordEditText.text.toString()),
                        scenes)
                phoneType.verifyCode = codeEditText.text.toString()
                returnBack(phoneType)
            }
            // The keyboard is hidden whether or not validation passed.
            hideKeyboard(it)
        }

        phoneEditText = layout.findViewById(R.id.phone_edit_text)
        codeEditText = layout.findViewById(R.id.verify_code_edit_text)
        passwordEditText = layout.findViewById(R.id.password_edit_text)
        confirmEditText = layout.findViewById(R.id.password_confirm_edit_text)

        verifyCodeButton = layout.findViewById<Chronometer>(R.id.get_phone_verify_code_btn)
        verifyCodeButton.setOnClickListener {
            if (UIUtils.isOneClick()
                    && checkPhoneParam()) {
                // The button is disabled before the request starts, so a second tap cannot send a
                // duplicate. It is enabled again only when the request fails or the countdown
                // reaches zero.
                verifyCodeButton.isClickable = false
                CommonApiManager.retrofit(BBGApiManager) {
                    // The phone number goes in the call's first argument, and the country code and
                    // scenes go in a JSON body built by string templates.
                    setApi(V3ApiManager.service.v3VerifyCode(phoneEditText.text.toString(),
                            RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    "{\"countryCode\":\"${region_code.text.toString().substringAfter("+")}" +
                                            "\",\"scenes\":\"$scenes\"}")))
                    onSuccess {
                        // Count down before the code can be requested again
                        var timeSecond = 60
                        verifyCodeButton.base = SystemClock.elapsedRealtime()
                        // Each tick lowers timeSecond and shows it, so the label runs "59s" down
                        // to "0s". On the next tick timeSecond is 0, which restores the original
                        // label and makes the button clickable. Because that branch does not
                        // decrement, later ticks stay there.
                        verifyCodeButton.onChronometerTickListener = Chronometer.OnChronometerTickListener {
                            if (timeSecond < 0) {
                                it.stop()
                            } else if (timeSecond == 0) {
                                it.format = activity.getString(R.string.bbg_text_get_verify_code)
                                verifyCodeButton.isClickable = true
                            } else {
                                timeSecond--
                                it.format = "${timeSecond}s"
                            }
                        }
                        verifyCodeButton.start()
                    }
                    // On failure the button is enabled again, and the toast shows the server
                    // message with its code appended.
                    onFailed { code, message ->
                        verifyCodeButton.isClickable = true
                        showToast(activity, "$message(code:$code)")
                    }
                }
            }
            hideKeyboard(it)
        }

        region_code = layout.findViewById(R.id.region_code_selector)
        region_code.setOnClickListener {
            val list = activity.resources.getStringArray(R.array.region_list).asList()
            val storedRegionList = SharePrefUtil.readObject(activity, SharePrefUtil.SP_REGION_CODE)
            // The stored list is used when the read returns a List; any other value, including
            // null, falls back to the region_list resource array.
            val dataList: List<String> = (storedRegionList as? List<String>) ?: list
            val popWindow = ListPopupWindow(activity)
            popWindow.setAdapter(ArrayAdapter(
                    activity, android.R.layout.simple_list_item_1, dataList))
            popWindow.anchorView = region_code
            popWindow.width = dp2px(80)
            popWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popWindow.isModal = true
            // The chosen entry is copied verbatim into region_code, which is where checkPhoneParam
            // and the "+" stripping read it from.
            popWindow.setOnItemClickListener { _, _, position, _ ->
                region_code.text = dataList[position]
                popWindow.dismiss()
            }
            popWindow.show()
        }

        checkBox = layout.findViewById(R.id.agreement_check_box)
        layout.findViewById<TextView>(R.id.agreement_text).setOnClickListener {
            WebDialog.showWebDialog(activity,
                    activity.getString(R.string.bbg_text_privacy_and_service_agreement),
                    "https://game-portal.example/service.html")
        }

        builder.setView(layout)
        alertDialog = builder.create()
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        // The window attributes are adjusted once the dialog is shown. The width is set from the
        // decor view's height at that moment and the height wraps the content. Any exception is
        // ignored, which leaves the default size.
        alertDialog?.setOnShowListener {
            try {
                val layoutParams = alertDialog?.window?.attributes
                        ?: return@setOnShowListener
                layoutParams.gravity = Gravity.CENTER
                layoutParams.width =
                        alertDialog?.window?.decorView?.height ?: return@setOnShowListener
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                alertDialog?.window?.attributes = layoutParams
            } catch (e: Exception) {
            }
        }
        alertDialog?.show()
    }

    /**
     * A missing area code is detected when the selector still shows the placeholder string
     * bbg_tips_phone_area_code.
     */
    private fun checkPhoneParam(): Boolean {
        if (phoneEditText.text.toString().isEmpty()) {
            showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty))
            return false
        }
        if (activity.getString(R.string.bbg_tips_phone_area_code) == region_code.text) {
            showToast(activity, activity.getString(R.string.bbg_tips_phone_area_code_select))
            return false
        }
        return true
    }

    private fun checkCode(): Boolean {
        if (codeEditText.text.toString().isEmpty()) {
            showToast(activity, activity.getString(R.string.bbg_tips_verify_code_can_not_empty))
            return false
        }
        return true
    }

    private fun checkAgreement(): Boolean {
        if (!checkBox.isChecked) {
            showToast(activity, activity.getString(R.string.bbg_tips_read_protocol))
            return false
        }
        return true
    }

    /**
     * Checks run in a fixed order: minimum length, then a match with the confirmation, then the
     * character rules. Each failure has its own toast.
     */
    private fun checkPassword(): Boolean {
        val pwd = passwordEditText.text.toString()
        val confirmPwd = confirmEditText.text.toString()

        if (pwd.length < 8) {
            showToast(activity, activity.getString(R.string.bbg_tips_password_format_error))
            return false
        }
        if (pwd != confirmPwd) {
            showToast(activity, activity.getString(R.string.bbg_tips_confirm_password_different))
            return false
        }
        // Allows 8 to 20 characters drawn from digits, letters and the listed punctuation. The
        // lookaheads reject a password made only of digits, only lowercase, only uppercase or only
        // punctuation. So "abcdefgh" fails and "abcd1234" passes. A password over 20 characters
        // passes the length check above but fails here.
        val reg = "^(?![0-9]+\$)(?![a-z]+\$)(?![A-Z]+\$)" +
                "(?![,\\.#%'\\+\\*\\-:;^_`]+\$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}\$"
        if (!pwd.matches(reg.toRegex())) {
            showToast(activity, activity.getString(R.string.bbg_tips_password_format_wrong))
            return false
        }
        return true
    }

    /**
     * Converts using the current display density; for example, 80dp at density 2.0 gives 160px,
     * and the result is truncated toward zero.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), activity.resources.displayMetrics).toInt()
    }

    /**
     * Uses the tapped view's window token; flag 0 asks for no special hide behaviour.
     */
    open fun hideKeyboard(view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
