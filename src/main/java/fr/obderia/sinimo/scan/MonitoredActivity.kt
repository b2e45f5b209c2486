package fr.obderia.sinimo.scan

import android.app.Activity

/**
 * Base of the crop screen: a plain Activity, so the screen takes the theme the manifest gives it.
 */
open class MonitoredActivity : Activity()
