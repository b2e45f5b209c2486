/*
 * Enumerates three action kinds; only their names and order are defined here.
 */
package fr.obderia.sinimo.interfaces

enum class JsActions{
    SCAN, TAKE_PICTURE, CHECK_CODE
}
