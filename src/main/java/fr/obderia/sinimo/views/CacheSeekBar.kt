/*
 * A seek bar that picks the cache space limit on a scale that depends on the device's usable
 * space. The scale is fixed at construction: usableSpace sets max through maxStep, and
 * initProgress then places the thumb from the stored limit. getCustomProgress and unity give the
 * value to display, and saveProgress writes the chosen limit back in bytes.
 */
package fr.obderia.sinimo.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatSeekBar

import com.pixplicity.easyprefs.library.Prefs

import fr.obderia.sinimo.managers.CacheFileManager

// Up to 1 GB of usable space, each step is 100 Mo (step 0 = 100 Mo);
// above that, each step is 1 Go and step 0 stands for 500 Mo.
class CacheSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatSeekBar(context, attrs) {
    private val TAG:String="CacheSeekBar"
    val usableSpace = CacheFileManager.getUsableSpace(context)

    init {
        max = maxStep
        initProgress()
    }

    val maxCustomValue get(): Double {
        if (usableSpace <= 1000000000)
            return 100.0 * (max + 1)
        else return max.toDouble()
    }

    val unity get(): String {
        if (usableSpace <= 1000000000)
            return "Mo"
        else
            return "Go"
    }

    private val maxStep get():Int{
        if(usableSpace <= 1000000000)
            // Example: 750,000,000 bytes gives 7 - 1 = 6, so steps 0 to 6 cover 100 to 700 Mo,
            // while 3,500,000,000 bytes gives steps 0 to 3.
            return (usableSpace/100000000).toInt() - 1
        else
            return  (usableSpace/1000000000).toInt()
    }

    fun getCustomProgress():Double{
        if(usableSpace <= 1000000000)
            return 100.0 * (progress + 1)
        else return  if (progress == 0) 0.5 else progress.toDouble()
    }

    private fun initProgress(){
        val space = CacheFileManager.getMaxSpaceAllowed(context)

        val baseProgress=
                if (usableSpace <= 1000000000)
                    (space / 100000000).toInt() - 1
                else if(space == 500_000_000L) 0 else (space / 1000000000).toInt()

        this.progress = baseProgress
    }

    fun saveProgress(){
        var spaceAllowed=0L
        if (usableSpace <= 1000000000)
            spaceAllowed = 100_000_000L * (progress + 1)
        else {
            if (progress == 0)
                spaceAllowed = 500_000_000
            else
                spaceAllowed = (progress * 1_000_000_000L)
        }
        Log.d(TAG, "save space $spaceAllowed")
        // The limit is stored in bytes rather than as a step.
        Prefs.putLong("prefs_max_space", spaceAllowed)
    }
}
