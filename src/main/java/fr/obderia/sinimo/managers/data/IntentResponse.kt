/*
 * Mutable holder for a result code, a request code and an optional Intent; both codes default to
 * -1.
 */
package fr.obderia.sinimo.managers.data

import android.content.Intent

class IntentResponse(var resultCode: Int = -1, var requestCode: Int = -1, var intent: Intent? = null)
