/*
 * Stores SDK state in Android SharedPreferences. Version metadata lives in its own file, and the
 * device ID and account UUID each live in a file named after their key. Serializable objects go
 * into the default preferences as Base64 strings. Callers pair saveObject, readObject and
 * clearObject on the same public key constants. getAccountUUID creates and stores an ID on its
 * first call, so later calls return that same value. Every write uses apply(), which queues the
 * change rather than committing it before the method returns.
 */
package com.draviza.sdk.util

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.StreamCorruptedException

object SharePrefUtil {
    val SP_REMEMBER_USER_LIST = "sp_remember_user_list_1.0.1"
    val SP_AGREEMENT_KEY = "sp_agreement_key"
    val SP_CURRENT_LOGIN_USER = "sp_current_login_user"
    val SP_CURRENT_ACCESS_TOKEN = "sp_current_access_token"
    val SP_CURRENT_REFRESH_TOKEN = "sp_current_refresh_token"
    val SP_REMEMBER_USER_ENABLE = "sp_remember_user_enable"
    val SP_PAYMENT_RESULT_LIST = "sp_payment_result_list"
    val SP_AGREEMENT_AGREE = "sp_agreement_agree"
    val SP_SDK_CONFIG = "sp_sdk_config"
    val SP_FAQ_URL = "sp_faq_url"
    val SP_REGION_CODE = "sp_region_code"
    val SP_CAPTCHA_ENABLE = "sp_captcha_enable"
    val SP_ROLE_INFO = "sp_role_info"
    val SP_REGISTER_VERIFY = "register_verify"
    val SP_VERIFY_CONSUME = "sp_verify_consume"
    val SP_IS_PUSH_AT_NIGHT = "sp_is_push_at_night"
    val SP_IS_COLLECT_ADVERTISE = "sp_is_collect_advertise"
    val SP_SHOW_PROTOCOL_DIALOG = "sp_show_protocol_dialog"
    val SP_IS_FIRST_PROTOCOL_DIALOG = "sp_is_first_protocol_dialog"
    val SP_CURRENT_FACEBOOK_USER = "sp_current_facebook_user"
    val SP_POPUP_AD_TODAY = "sp_popup_ad_today_"
    val SP_GAME_100 = "game100user"
    private val SP_VERSION_KEY = "sp_version_key"
    
    /**
     * Missing entries come back as empty strings, so the map holds all six keys even before
     * saveVersion has ever run.
     */
    fun getVersion(context: Context): Map<String, String> {
        val sp = context.getSharedPreferences(SP_VERSION_KEY, Context.MODE_PRIVATE)
        val map = HashMap<String, String>()
        map["clientVersion"] = sp.getString("clientVersion", "")!!
        map["serverVersion"] = sp.getString("serverVersion", "")!!
        map["channel"] = sp.getString("channel", "")!!
        map["gameId"] = sp.getString("gameId", "")!!
        map["packageId"] = sp.getString("packageId", "")!!
        map["distributor"] = sp.getString("distributor", "")!!

        return map
    }

    /**
     * All six values go through one editor and one apply(), so they are written as a single batch.
     */
    fun saveVersion(context: Context, clientVersion:String, serverVersion:String, channel:String, gameId:String, packageId:String, distributor:String) {
        val sp = context.getSharedPreferences(SP_VERSION_KEY, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString("clientVersion", clientVersion).putString("serverVersion", serverVersion)
            .putString("channel", channel).putString("gameId", gameId).putString("packageId", packageId)
            .putString("distributor", distributor)
        edit.apply()
    }

    fun getUniqueId(context: Context) : String? {
        val sharePreferences = context.getSharedPreferences(SP_UNIQUE_ID, Context.MODE_PRIVATE)
        val uniqueId = sharePreferences.getString(SP_UNIQUE_ID, "")
        // A missing or empty stored value falls back to DeviceUtil.deviceId, which is not saved
        // here. Each call repeats that lookup until saveUniqueId stores a non-empty value.
        return if ("" == uniqueId) DeviceUtil.deviceId(context) else uniqueId;
    }

    fun saveUniqueId(context: Context, uniqueId: String?) {
        val sharePreferences = context.getSharedPreferences(SP_UNIQUE_ID, Context.MODE_PRIVATE)
        sharePreferences.edit().putString(SP_UNIQUE_ID, uniqueId).apply()
    }

    fun getAccountUUID(context: Context) : String? {
        val sharePreferences = context.getSharedPreferences(SP_ACCOUNT_UUID, Context.MODE_PRIVATE)
        // The null default separates an absent entry from a stored one. Only absence triggers
        // generation, so the ID is created once and reused.
        var uuid = sharePreferences.getString(SP_ACCOUNT_UUID, null)
        if (uuid == null) {
            uuid = uuid(context)
            sharePreferences.edit().putString(SP_ACCOUNT_UUID, uuid).apply()
        }
        return uuid
    }

    /**
     * Each of these keys also serves as the name of its own preferences file.
     */
    private val SP_ACCOUNT_UUID = "sp_account_uuid"
    private val SP_UNIQUE_ID = "sp_unique_id"

    // Formats an MD5 hex digest in the 8-4-4-4-12 UUID layout
    private fun uuid(context: Context): String {
        val uuid = StringBuffer()
        uuid.append(
            Md5Util.getMD5(
                System.currentTimeMillis()
                        .toString() + DeviceUtil.androidId(context)
            )
        )
        // Dashes are inserted from right to left, so each earlier position is not shifted by a
        // later insert. For a 32-character digest, positions 20, 16, 12 and 8 give a 36-character
        // result. The digest needs at least 20 characters, or insert throws.
        uuid.insert(20, "-")
        uuid.insert(16, "-")
        uuid.insert(12, "-")
        uuid.insert(8, "-")
        return uuid.toString()
    }


    /**
     * Removes the entry from the default preferences, the same store that saveObject and
     * readObject use. Version and ID files are not touched.
     */
    fun clearObject(context: Context, key: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = sp.edit()
        edit.remove(key)
        edit.apply()
    }

    fun readObject(context: Context, key: String): Any? {
        try {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // An absent key returns null, and so does a key holding an empty string. A corrupt
            // stream, an I/O failure or an unknown class is printed and also returns null.
            if (sp.contains(key)) {
                val str = sp.getString(key, "")
                if (!TextUtils.isEmpty(str)) {
                    val bais = ByteArrayInputStream(Base64Util.decode(str))
                    val ois = ObjectInputStream(bais)
                    // The result is untyped, so the caller must cast it. The stored class must
                    // still be loadable and serialization-compatible.
                    return ois.readObject()
                }
                return null
            }
        } catch (e: StreamCorruptedException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    fun saveObject(context: Context, key: String, `object`: Any) {
        try {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            val baos = ByteArrayOutputStream()
            // A non-Serializable object throws NotSerializableException, which is an IOException.
            // It is logged, and nothing is written.
            val oos = ObjectOutputStream(baos)
            oos.writeObject(`object`)
            // The serialized bytes are Base64-encoded because preferences hold strings. readObject
            // decodes them back before deserializing.
            editor.putString(key, Base64Util.encodeToString(baos.toByteArray()))
            editor.apply()
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtil.e("BBGSDK Repository save obj fail")
        }
    }
}
