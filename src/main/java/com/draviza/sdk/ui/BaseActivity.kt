/*
 * Gives SDK activities a shared base that forces the app locale from BBGLanguage and a font scale
 * of 1, and provides a few helpers. attachBaseContext wraps the incoming context in one configured
 * with BBGLanguage.language before anything else runs, so every resource lookup in the subclass
 * uses that language. onCreate then reads the bbg_game_region string resource, looked up by name,
 * to set isCnArea. The getResources override resets any non-default font scale on each access, and
 * onConfigurationChanged calls it so that reset also happens on configuration changes.
 */
package com.draviza.sdk.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.draviza.sdk.model.BBGLanguage

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BaseActivity : AppCompatActivity() {

    var isCnArea: Boolean = false

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(wrap(newBase))
    }

    private fun wrap(newBase: Context?):ContextWrapper {
        // With no base context there is nothing to configure, so it is wrapped unchanged.
        if (newBase == null) return ContextWrapper(newBase)
        var context = newBase
        var configuration = context.resources.configuration
        var locale = BBGLanguage.language
        // Setting the JVM default as well keeps Locale-dependent formatting in line with the
        // resources.
        Locale.setDefault(locale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Newer APIs return a fresh configured context; older ones mutate the existing
            // resources in place.
            context = context.createConfigurationContext(configuration)
        } else {
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        }
        return ContextWrapper(context)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getIdentifier returns 0 when no string with this name exists, and then isCnArea stays
        // false.
        val id = getStringId(this, "bbg_game_region")
        if(id != 0){
            if(getString(id) == "000086"){
                isCnArea = true
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.fontScale != 1f){
            // Reading resources runs the getResources override below, which resets the font scale
            // before the superclass handles the change.
            resources
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * fix 字体缩放问题
     * @return
     */
    override fun getResources(): Resources {
        var resources = super.getResources();
        // Any scale other than 1f is replaced by a default Configuration, so user font-size
        // settings do not enlarge SDK layouts.
        if (resources.configuration.fontScale != 1f) {
            var configuration =  Configuration()
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return resources;
    }

    open fun showToast(string: String){
        // The toast is posted to the main dispatcher, so showToast can be called from any thread.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(this@BaseActivity, string, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * 获取资源文件id
     * @param context 上下文
     * @param name 资源文件名字
     * @return
     */
    fun getStringId(context: Context, name: String?): Int {
        return context.resources.getIdentifier(
            name,
            "string",
            context.packageName
        )
    }

    open fun hideKeyboard(view: View){
        val inputManager = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
