package fr.obderia.nxpermissions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions, optionally after a rationale dialog, and reports the answer
 * through [PermissionResultCallback]. The context must be the activity that receives the result.
 */
class PermissionUtils(private val context: Context, private val callback: PermissionResultCallback) {

    enum class LType {
        PERMISSION_GRANTED,
        PERMISSION_PARTIAL,
        PERMISSION_DENIED,
        PERMISSION_NEVER_ASK_AGAIN
    }

    interface PermissionResultCallback {
        fun permissionGranted(requestCode: Int)
        fun partialPermissionGranted(requestCode: Int, grantedPermissions: ArrayList<String>)
        fun permissionDenied(requestCode: Int)
        fun neverAskAgain(requestCode: Int)
    }

    /** Request waiting for its answer: its code and the permissions that were missing. */
    private var pendingCode: Int? = null
    private var pending: List<String> = emptyList()

    /**
     * Reports a grant at once when nothing is missing. Otherwise a non-empty message is shown first
     * (with the title when given): OK goes on to the system request, Cancel reports a denial.
     */
    fun checkPermission(permissions: ArrayList<String>, title: String? = null, message: String? = null, requestCode: Int = DEFAULT_REQUEST_CODE) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        val activity = context as? Activity
        when {
            missing.isEmpty() -> callback.permissionGranted(requestCode)
            activity == null -> callback.permissionDenied(requestCode)
            message.isNullOrBlank() -> request(activity, missing, requestCode)
            else -> AlertDialog.Builder(activity).apply {
                if (!title.isNullOrBlank()) setTitle(title)
                setMessage(message)
                setPositiveButton(android.R.string.ok) { _, _ -> request(activity, missing, requestCode) }
                setNegativeButton(android.R.string.cancel) { _, _ -> callback.permissionDenied(requestCode) }
                setCancelable(false)
            }.show()
        }
    }

    private fun request(activity: Activity, missing: List<String>, requestCode: Int) {
        pendingCode = requestCode
        pending = missing
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }

    /**
     * Handles only the answer to this instance's own request. A permission denied while the system
     * no longer offers a rationale was refused with "don't ask again".
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != pendingCode) return
        if (permissions.isNotEmpty() && permissions.none { it in pending }) return
        pendingCode = null
        val granted = ArrayList(permissions.filterIndexed { i, p ->
            p in pending && grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
        })
        val denied = pending.filter { it !in granted }
        val activity = context as? Activity
        when {
            denied.isEmpty() -> callback.permissionGranted(requestCode)
            granted.isNotEmpty() -> callback.partialPermissionGranted(requestCode, granted)
            activity != null && denied.any { it in permissions && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                callback.neverAskAgain(requestCode)
            else -> callback.permissionDenied(requestCode)
        }
    }

    companion object {
        const val DEFAULT_REQUEST_CODE = 1
    }
}
