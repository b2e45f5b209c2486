/*
 * Settings screen for the cache size, with a back arrow in the action bar. The label shows the
 * CacheSeekBar's current custom value over its maximum, with its unit. Every progress change
 * refreshes that label and calls saveProgress.
 */
package fr.obderia.sinimo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import fr.obderia.sinimo.views.CacheSeekBar

class SettingsActivity : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setTitle(getString(R.string.settings))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // setup UI
        setSizeText()
        // fromUser is not checked, so any progress change is saved, not only ones made by touch.
        findViewById<CacheSeekBar>(R.id.cacheSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setSizeText()
                findViewById<CacheSeekBar>(R.id.cacheSeekBar).saveProgress()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })
    }

    private fun setSizeText() {
        val cache = findViewById<CacheSeekBar>(R.id.cacheSeekBar)
        // A custom progress of 3 and a maximum of 10 reads "3 / 10" followed by unity.
        findViewById<TextView>(R.id.cacheSizeTv).text = "${cache.getCustomProgress()} / ${cache.maxCustomValue}${cache.unity}"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
