/*
 * Builds the storage and camera permission list for the running API level and requests it through
 * the PermissionsHelper base along with a rationale message. Below API 33 it asks for external
 * storage read and write; from 33 on it asks for image, audio and video reads instead, and camera
 * in both cases.
 */
package fr.obderia.sinimo.utils

import android.content.Context
import android.os.Build
import fr.obderia.nxpermissions.PermissionsHelper
import fr.obderia.sinimo.R

class StorageHelper(context: Context) : PermissionsHelper(context) {

    override val REQUEST_CODE = 178

    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        else {
            permissions.add(android.Manifest.permission.READ_MEDIA_IMAGES)
            permissions.add(android.Manifest.permission.READ_MEDIA_AUDIO)
            permissions.add(android.Manifest.permission.READ_MEDIA_VIDEO)
        }
        permissions.add(android.Manifest.permission.CAMERA)
    }

    override fun checkPermission() {
        val rational = context.getString(R.string.permissions_storage_rational)
        // The whole list built in init goes out in one request with the rationale text.
        permissionUtils.checkPermission(permissions, message = rational)
    }

}
