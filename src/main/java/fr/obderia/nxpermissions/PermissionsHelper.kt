/*
 * Tracks the outcome of a runtime permission request and broadcasts it to observers. Subclasses
 * fill permissions, checkPermission starts the request through PermissionUtils, and the host
 * forwards its onRequestPermissionsResult here. PermissionUtils then reports an outcome, which
 * becomes a PermissionResult pushed through stateObservable to added observers.
 */
package fr.obderia.nxpermissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import fr.obderia.kotlin.lib.kobservation.observable
import fr.obderia.kotlin.lib.kobservation.impl.observable.behavior.PublicObservable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

/**
 * Permissions tool with default result handling.
 */
abstract class PermissionsHelper(context: Context) {
    var context : Context = context
    protected open val REQUEST_CODE: Int = 1

    /**
     * Each callback ignores its request code and maps its outcome to a matching LType; the granted
     * list of a partial grant is not passed on.
     */
    protected val permissionUtils : PermissionUtils = PermissionUtils(context, object : PermissionUtils.PermissionResultCallback {
        override fun permissionGranted(requestCode: Int) {
            stateObservable.update(PermissionResult(true, type = PermissionUtils.LType.PERMISSION_GRANTED))
        }

        override fun partialPermissionGranted(requestCode: Int, grantedPermissions: ArrayList<String>) {
            stateObservable.update(PermissionResult(true, type = PermissionUtils.LType.PERMISSION_PARTIAL))
        }

        override fun permissionDenied(requestCode: Int) {
            stateObservable.update(PermissionResult(true, type = PermissionUtils.LType.PERMISSION_DENIED))
        }

        override fun neverAskAgain(requestCode: Int) {
            stateObservable.update(PermissionResult(true, type = PermissionUtils.LType.PERMISSION_NEVER_ASK_AGAIN))
        }
    })
    protected val permissions : ArrayList<String> = ArrayList<String>()

    /**
     * Holds the default PermissionResult (success false, code -1, PERMISSION_DENIED) until a
     * callback updates it.
     */
    val stateObservable : PublicObservable<PermissionResult> = observable(PermissionResult())

    open fun checkPermission() {
        permissionUtils.checkPermission(permissions, "", "", REQUEST_CODE)
    }

    open fun arePermissionGranted(activity: Activity) : Boolean {
        // Queries current grant state directly, not stateObservable; an empty permissions list
        // yields true.
        return permissions.all {
            ContextCompat.checkSelfPermission(
                activity,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * PermissionUtils decides the outcome and fires one of the callbacks above.
     */
    fun onRequestPermissionsResult(requestCode:Int,permissions:Array<out String>,grantResults:IntArray) {
        permissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults)
    }

    fun addObserver(observer: Observer<PermissionResult>) {
        stateObservable += observer
    }

    fun removeObserver(observer: Observer<PermissionResult>) {
        stateObservable -= observer
    }
}
