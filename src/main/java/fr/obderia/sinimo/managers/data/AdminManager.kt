/*
 * Forwards admin form lookups unchanged to AdminDatabaseManager.selectForm and returns its string
 * result.
 */
package fr.obderia.sinimo.managers.data

import fr.obderia.sinimo.databases.AdminDatabaseManager

object AdminManager{
    fun selectForm(objectName: String, type: String, name: String): String{
        return AdminDatabaseManager.selectForm(objectName, type, name)
    }
}
