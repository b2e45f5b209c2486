/*
 * Declares a PermissionsHelper for notification posting with request code 180, passing the
 * notification rationale string when checking.
 */
package fr.obderia.sinimo.utils

import android.Manifest
import android.content.Context
import android.os.Build
import fr.obderia.nxpermissions.PermissionsHelper
import fr.obderia.sinimo.R

class NotificationPermHelper(context: Context) : PermissionsHelper(context) {
    override val REQUEST_CODE = 180

    override fun checkPermission() {
        permissionUtils.checkPermission(
            permissions,
            null,
            context.getString(R.string.permissions_notification_rational))
    }

    init {
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU). On older systems nothing is added
        // and the list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
