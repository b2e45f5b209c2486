/*
 * Declares a PermissionsHelper for the camera permission with request code 179, passing the camera
 * rationale string when checking.
 */
package fr.obderia.sinimo.utils

import android.Manifest
import android.content.Context
import fr.obderia.nxpermissions.PermissionsHelper
import fr.obderia.sinimo.R

class CameraHelper(context: Context) : PermissionsHelper(context) {
    override val REQUEST_CODE = 179

    override fun checkPermission() {
        permissionUtils.checkPermission(
            permissions,
            null,
            context.getString(R.string.permissions_camera_rational))
    }

    /**
     * Fills the permissions list that checkPermission hands to permissionUtils.
     */
    init {
        permissions.add(Manifest.permission.CAMERA)
    }
}
