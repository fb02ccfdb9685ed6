/*
 * Login screen that prefills account and password, checks the input and passes the account with a
 * hashed password to goToLogin. Remembered users are an account-to-password map stored under
 * SP_REMEMBER_USER_LIST. A popup list picks from them, and BBGLoginViewModel.account removes
 * entries from both the list and storage. When BaseViewModel.saveString emits the typed account,
 * the stored current-user password is updated and, if remember is on, the map is rewritten. Other
 * buttons open the guest, register, reset or back screens and finish this one.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.bbg.BBGActionCode.BBGPwdReset
import com.draviza.sdk.bbg.BBGActionCode.BBGRegister
import com.draviza.sdk.bbg.BBGLogin
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.BBGLoginViewModel
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.BBGLoginAdapter
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.sdk.util.SharePrefUtil.SP_CURRENT_LOGIN_USER
import com.draviza.sdk.util.SharePrefUtil.SP_REMEMBER_USER_LIST

class BBGLoginActivity : BaseLoginActivity() {

    private lateinit var passwordEditText: EditText

    private lateinit var accountEditText: EditText

    private lateinit var rememberUserCheckBox: CheckBox

    /**
     * Starts true and changes only through the checkbox listener; it decides whether a saved login
     * is added to userList.
     */
    private var isRemember = true

    private var listPopupWindow: ListPopupWindow? = null

    /**
     * Maps account to a 32-character or Md5Util.getMD5 password; insertion order matters because
     * the first entry fills the fields.
     */
    private var userList = LinkedHashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bbg_activity_login_bbg)

        // 读取用户列表
        SharePrefUtil.readObject(this, SP_REMEMBER_USER_LIST)?.let {
            // Only a LinkedHashMap replaces the empty default; anything else read from storage is
            // ignored.
            if (it is LinkedHashMap<*, *>) {
                userList = it as LinkedHashMap<String, String>
            }
        }

        // 初始化账号输入框

        accountEditText = findViewById<EditText>(R.id.account_edit_text)

        // Only this flag shows the guest button and swaps the hint; it also hides the back layout
        // further down.
        if (isCnArea) {
            accountEditText.hint = getString(R.string.bbg_hint_phone_number)
            val guestTextView = findViewById<TextView>(R.id.guest_button)
            guestTextView.visibility = View.VISIBLE
            guestTextView.setOnClickListener {
                startActivity(Intent().setClassName(this, "com.draviza.sdk.user.GuestLoginActivity"))
                finish()
            }
        }

        // 获取带入的数据中的账号
        intent.getStringExtra("account")?.let {
            accountEditText.setText(it)
        } ?: run {

            // Account and password are chosen separately: an "account" extra of "a" with no
            // "password" extra and a map of {b→x} shows account "a" with password x.
            if (userList.size > 0) {
                // 获取列表中第一个账户
                val (firstAccount, _) = userList.toList()[0]
                accountEditText.setText(firstAccount)
            }
        }

        // 初始化密码输入框
        passwordEditText = findViewById<EditText>(R.id.password_edit_text)

        // 获取上个界面传递来的密码
        intent.getStringExtra("password")?.let {
            passwordEditText.setText(it)
        } ?: run {

            if (userList.size > 0) {
                // 获取列表中第一个密码
                val (_, firstPassword) = userList.toList()[0]
                passwordEditText.setText(firstPassword)
            }
        }

        // 记住用户多选框
        rememberUserCheckBox = findViewById(R.id.remember_user_check_box)

        // 设置是否记住到变量
        rememberUserCheckBox.setOnCheckedChangeListener { _, isChecked ->
            isRemember = isChecked
        }

        // 注册按钮点击后跳转到注册界面
        findViewById<TextView>(R.id.register_button).setOnClickListener {
            startActivity(Intent(this, BBGRegisterActivity::class.java).putExtra(BBGRegister, true))
            this@BBGLoginActivity.finish()
        }

        // 登录
        findViewById<Button>(R.id.login_button).setOnClickListener {
            // 检查账号、密码输入
            if (checkInput() && UIUtils.isOneClick()) {
                val account = accountEditText.text.toString()

                // 对密码进行md5算法加密
                val password = if (passwordEditText.text.toString().length == 32) {
                    passwordEditText.text.toString()
                } else {
                    Md5Util.getMD5(passwordEditText.text.toString())
                }
                // The activity is passed as BBGLogin's first argument, together with the account
                // and the chosen password.
                goToLogin(BBGLogin(this@BBGLoginActivity, account, password), false)
            }
        }

        // 找回密码
        findViewById<TextView>(R.id.find_password_text_view).setOnClickListener {
            val intent = Intent(this, BBGRetSetPwdActivity::class.java)
            startActivityForResult(intent, BBGPwdReset)
            finish()
        }

        // 返回
        val backLayout = findViewById<LinearLayout>(R.id.back_layout)
        if (isCnArea) {
            backLayout.visibility = View.GONE
        } else {
            backLayout.setOnClickListener {
                startActivity(Intent().setClassName(this, "com.draviza.sdk.user.TwLoginActivity"))
                finish()
            }
        }

        // Copy of the keys taken once in onCreate; the adapter shares this list, so removals plus
        // notifyDataSetChanged refresh the popup, but accounts saved later are not added.
        val accountList = userList.keys.toMutableList()

        val adapter = BBGLoginAdapter(this, accountList)

        // 点击弹出用户列表
        val showUsersListImageView = findViewById<ImageView>(R.id.show_user_list_image_view)
        showUsersListImageView.setOnClickListener {
            // With no remembered accounts the click does nothing; otherwise a new popup is built
            // each time and kept in the field so the delete observer can close it.
            if (accountList.size > 0) {
                listPopupWindow = ListPopupWindow(this)
                listPopupWindow?.apply {
                    setAdapter(adapter)
                    anchorView = accountEditText
                    // Matches the popup width to the account field's measured width.
                    width = accountEditText.measuredWidth
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    isModal = true

                    // 点击列表项后设置到输入框
                    setOnItemClickListener { _, _, _, id ->
                        val user = accountList[id.toInt()]
                        accountEditText.setText(user)
                        passwordEditText.setText(userList[user])
                        dismiss()
                    }

                    listPopupWindow?.show()
                }
            }
        }

        // 删除账号观测
        val loginViewModel = ViewModelProvider(this)[BBGLoginViewModel::class.java]
        // Removes the emitted account from the popup list first, closes the popup if none remain,
        // then removes it from the map and persists it.
        loginViewModel.account.observe(this) {
            // 删除账号信息
            accountList.remove(it)

            // 如果删除后账号数量为0就关闭列表弹窗
            if (accountList.size == 0) {
                listPopupWindow?.dismiss()
            }

            adapter.notifyDataSetChanged()

            // 对remember_user存储进行修改
            userList.remove(it)
            SharePrefUtil.saveObject(this, SP_REMEMBER_USER_LIST, userList)
        }


        // 保存账号观测
        val baseViewModel = ViewModelProvider(this)[BaseViewModel::class.java]
        baseViewModel.saveString.observe(this) {
            // Emissions for any account other than the one currently typed are ignored.
            if (it == accountEditText.text.toString()) {

                // 设置当前用户缓存
                (SharePrefUtil.readObject(this, SP_CURRENT_LOGIN_USER) as? CurrentLoginUser)?.let { currentLoginUser ->
                    currentLoginUser.apply {
                        // 对密码进行md5算法加密
                        password = if (passwordEditText.text.toString().length == 32) {
                            passwordEditText.text.toString()
                        } else {
                            Md5Util.getMD5(passwordEditText.text.toString())
                        }
                    }
                    SharePrefUtil.saveObject(this, SP_CURRENT_LOGIN_USER, currentLoginUser)
                }

                if (isRemember) {
                    // Re-putting an existing key keeps its place in a LinkedHashMap, so only a new
                    // account is appended and the first entry used for prefill stays the same.
                    userList[it] = if (passwordEditText.text.toString().length == 32) {
                        passwordEditText.text.toString()
                    } else {
                        Md5Util.getMD5(passwordEditText.text.toString())
                    }
                    SharePrefUtil.saveObject(this, SP_REMEMBER_USER_LIST, userList)
                }
            }
        }
    }

    /**
     * Checks run in order (space in the account, then an empty account, then an empty password),
     * and only the first failure shows its toast. For example, "a b" with an empty password shows
     * only the space tip. The password itself is not checked for spaces.
     */
    private fun checkInput(): Boolean {
        val account = accountEditText.text.toString()
        val password = passwordEditText.text.toString()

        if (account.contains(" ")) {
            val tips = getString(R.string.bbg_tips_text_contains_space)
            showToast(tips)
            return false
        } else if (account.isEmpty()) {
            val tips = getString(R.string.bbg_tips_account_format_error)
            // 弹窗提示
            showToast(tips)
            return false
        } else if (password.isEmpty()) {
            // 密码为空文本提示
            val tips = getString(R.string.bbg_tips_password_can_not_empty)
            // 弹窗提示
            showToast(tips)
            return false
        }
        return true
    }
}
