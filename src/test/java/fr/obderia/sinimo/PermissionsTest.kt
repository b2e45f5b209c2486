/*
 * Checks the order of permission prompts: the app's rationale dialog, then the system request,
 * which answerPermissions answers by replaying the result of the system's request screen. The
 * first test follows the main screen: the notification request at start, then a picture request
 * from the page. That request needs the media permissions and the camera, and it opens the picture
 * dialog only once all of them are granted. The second test drives CameraHelper alone in a bare
 * activity and records the result kinds its observers receive.
 */
package fr.obderia.sinimo

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import fr.obderia.kotlin.lib.kobservation.observer
import fr.obderia.nxpermissions.PermissionResult
import fr.obderia.nxpermissions.PermissionUtils.LType
import fr.obderia.sinimo.interfaces.JsFilesInterface
import fr.obderia.sinimo.utils.CameraHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class PermissionsTest : SinImoTest() {

    /** The latest system-styled dialog, after its text was checked, answered with [button]. */
    private fun answer(message: Int, button: Int = DialogInterface.BUTTON_POSITIVE): AlertDialog {
        // Idles first, so a dialog posted by the previous step is already showing when the latest
        // one is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(message), shadowOf(dialog).message)
        dialog.getButton(button).performClick()
        // Idles again, so whatever the button started, such as the system request, has happened
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun pictureFromThePageWaitsForTheStoragePermissions() {
        val main = open(MainActivity::class.java, login())
        // At start, the notification permission is asked for after its rationale.
        answer(R.string.permissions_notification_rational)
        // At start only the notification permission is requested, and it is refused here.
        assertEquals(listOf(POST_NOTIFICATIONS), answerPermissions(main))

        val files = shadowOf(main.findViewById<WebView>(R.id.mainWebview)).getJavascriptInterface("nxDeviceFiles") as JsFilesInterface
        files.takePicture("""{"channel":"photo","identifier":"p1"}""")
        // The rationale is kept so that it can later be checked to still be the latest dialog.
        val rationale = answer(R.string.permissions_storage_rational)
        // Only the camera granted: the picture waits.
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO, CAMERA), answerPermissions(main, CAMERA))
        // No dialog opened after the partial grant: the picture dialog is not shown while the
        // media permissions are missing.
        assertSame(rationale, ShadowDialog.getLatestDialog())

        // Asking again shows the rationale again, because the media permissions are still refused.
        files.takePicture("""{"channel":"photo","identifier":"p1"}""")
        answer(R.string.permissions_storage_rational)
        answerPermissions(main, READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO)
        val picture = ShadowDialog.getLatestDialog()
        // With all permissions granted, the latest dialog is the picture dialog.
        assertEquals(app.getString(R.string.dialog_picture_title), picture.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    /** A screen that asks for the camera as the scan screen does. */
    class CameraScreen : Activity() {
        /**
         * Created lazily, on first use, with the activity. Only results forwarded by
         * onRequestPermissionsResult reach it.
         */
        val helper by lazy { CameraHelper(this) }
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
            helper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Test
    fun answersReachTheObserversByKind() {
        val screen = open(CameraScreen::class.java)
        val seen = mutableListOf<LType>()
        // Records the kind of every result, in order.
        screen.helper.addObserver(observer<PermissionResult> { _, result -> seen += result.type })

        screen.helper.checkPermission()
        // Refusing the rationale gives the first PERMISSION_DENIED without any system request.
        answer(R.string.permissions_camera_rational, DialogInterface.BUTTON_NEGATIVE)
        screen.helper.checkPermission()
        answer(R.string.permissions_camera_rational)
        // Another helper's answer under the same code is not this one's.
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        // A refusal while the system would still show a rationale gives the second
        // PERMISSION_DENIED.
        answerPermissions(screen)
        screen.helper.checkPermission()
        answer(R.string.permissions_camera_rational)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        // A refusal when no rationale would be shown gives PERMISSION_NEVER_ASK_AGAIN.
        answerPermissions(screen)
        shadowOf(app).grantPermissions(CAMERA)
        // Already granted, the check reports PERMISSION_GRANTED without a dialog.
        screen.helper.checkPermission()
        assertEquals(listOf(LType.PERMISSION_DENIED, LType.PERMISSION_DENIED, LType.PERMISSION_NEVER_ASK_AGAIN, LType.PERMISSION_GRANTED), seen)
    }
}

/**
 * Answers [activity]'s pending permission request as the system does (the result of its request
 * screen), the user granting [granted]; returns the permissions that were asked for.
 */
fun SinImoTest.answerPermissions(activity: Activity, vararg granted: String): List<String> {
    // These are the permissions of the activity's latest request.
    val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
    // Grants them in the app too, so later permission checks agree with the answer.
    shadowOf(app).grantPermissions(*granted)
    // Pops every started intent and keeps the last permission request; last throws if there is
    // none.
    val request = generateSequence { shadowOf(app).nextStartedActivity }.last { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
    val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (asked[it] in granted) PERMISSION_GRANTED else PERMISSION_DENIED })
    // The answer is delivered as the result of the request intent, which the activity passes on to
    // onRequestPermissionsResult.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    shadowOf(Looper.getMainLooper()).idle()
    // Returns what was requested, not what was granted.
    return asked.toList()
}
