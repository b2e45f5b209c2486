package fr.obderia.nxpermissions

/**
 * Represent a permission result.
 */
class PermissionResult (val success : Boolean = false, val code : Int = -1, val type : PermissionUtils.LType = PermissionUtils.LType.PERMISSION_DENIED)
