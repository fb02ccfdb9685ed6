/*
 * Exercises PermissionRequestUtil.requestPermission on a Robolectric activity: the reason dialog,
 * the system prompt, the map of refused permissions handed to the callback, and the settings
 * detour for a required permission. ask() and answer() split one request into the two halves a
 * player sees. refused holds whatever the callback last delivered, and null means it has not been
 * called. The main looper is idled after each step because the dialogs, the fragment and the
 * callback only show up once posted work has run.
 */
package com.draviza.sdk.permission

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.GameTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

class PermissionTest : GameTest() {
    private val camera = Manifest.permission.CAMERA
    private val contacts = Manifest.permission.READ_CONTACTS
    private val location = Manifest.permission.ACCESS_FINE_LOCATION
    /**
     * Stays null until the callback runs, so each test checks both that the callback ran and which
     * permission-to-reason map it got.
     */
    private var refused: HashMap<String, String>? = null

    /**
     * The game asks for the camera, which it can't do without, and the contacts; on the first run
     * of this version the reasons show first.
     */
    private fun ask(): ShadowActivity.PermissionsRequest {
        // The map gives each permission its reason text; the array names the permissions that must
        // be granted, here only the camera.
        PermissionRequestUtil.requestPermission(game, hashMapOf(camera to "To take photos", contacts to "To find friends"),
            arrayOf(camera)) { refused = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the reason dialog leads on to the system prompt, whose request is read back
        // from the shadow activity.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(game).lastRequestedPermission
    }

    /**
     * The player allows what is granted and refuses the rest.
     */
    private fun answer(request: ShadowActivity.PermissionsRequest, vararg granted: String) {
        // Granting in the shadow application as well as passing the results keeps later checks of
        // the permission state in line with the answer.
        shadowOf(game.application).grantPermissions(*granted)
        // Builds the results in the order of the requested permissions: granted for those listed,
        // denied for all others.
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun allGranted() {
        answer(ask(), camera, contacts)
        // An empty map means nothing was refused, and the lookup by class name shows no
        // PermissionFragment was left attached.
        assertEquals(emptyMap<String, String>(), refused)
        assertNull(game.supportFragmentManager.findFragmentByTag(PermissionFragment::class.java.name))
        // A later run: all already granted reports at once; one never asked gets its reason and the prompt.
        refused = null
        PermissionRequestUtil.requestPermission(game, hashMapOf(camera to "To take photos"), arrayOf(camera)) { refused = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyMap<String, String>(), refused)
        assertNull(game.supportFragmentManager.findFragmentByTag(PermissionFragment::class.java.name))
        // An empty required array makes location optional; because it was never granted, its
        // reason is shown, followed by a newline.
        PermissionRequestUtil.requestPermission(game, hashMapOf(location to "To find players nearby"), arrayOf()) { refused = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("To find players nearby\n", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(location), shadowOf(game).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun optionalRefused() {
        answer(ask(), camera)
        assertEquals(mapOf(contacts to "To find friends"), refused)
    }

    @Test
    fun mustHaveRefusedForGoodOpensTheSettings() {
        val request = ask()
        // With the rationale flag false, the camera refusal looks permanent, and the test expects
        // the settings dialog instead of a callback.
        shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(camera, false)
        answer(request, contacts)
        // The callback has not run yet, because the required camera is still unsettled.
        assertNull(refused)
        assertEquals("To take photos\nPlease allow it in Settings.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        val settings = dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Settings", settings.text.toString())
        settings.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The player allows the camera there and comes back.
        shadowOf(game.application).grantPermissions(camera)
        // Coming back with RESULT_CANCELED while the camera is now granted still yields an empty
        // map, so the outcome follows the permission state rather than the result code.
        shadowOf(game).receiveResult(opened, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyMap<String, String>(), refused)
        assertNull(game.supportFragmentManager.findFragmentByTag(PermissionFragment::class.java.name))
    }
}
