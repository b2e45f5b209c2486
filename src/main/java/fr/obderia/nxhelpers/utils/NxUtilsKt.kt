/*
 * Android extension helpers for unit conversion, HTML text, keyboard hiding, connectivity checks,
 * screen size and text listeners. The dp/px conversions read the system display metrics. The
 * screen-size helpers use window metrics minus system bar insets on API 30 and later, and plain
 * display metrics before that. The three textWatcher overloads each wrap up to three optional
 * lambdas in one TextWatcher, so only the callbacks actually passed are called.
 */
@file:JvmName("NxUtilsKt")

package fr.obderia.nxhelpers.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Insets
import android.net.ConnectivityManager
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowMetrics
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputEditText

inline fun Float.convertPixelsToDp(): Float {
    val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
    // Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 300 px gives 100 dp.
    return this / (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
}

inline fun Float.convertDpToPixel(): Float {
    val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
    // Inverse of convertPixelsToDp: at 480 dpi, 100 dp gives 300 px.
    return this * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
}

inline fun String.textFromHtml(): Spanned {
    // FROM_HTML_MODE_LEGACY exists only from API 24; older versions fall back to the one-argument
    // overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}

inline fun View.hideKeyboardFrom() {
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flag 0 sets neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS.
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Context.isOnline(): Boolean {
    return try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // No active network gives null and so false; any exception raised while querying is logged
        // and also yields false.
        netInfo != null && netInfo.isAvailable && netInfo.isConnected
    } catch (e: Exception) {
        Log.e("connectivity", e.toString())
        false
    }
}

inline fun Activity.getDisplayPxSize(): Pair<Float, Float>{
    val width: Float
    val height: Float
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        val wm: WindowMetrics = windowManager.currentWindowMetrics
        val insets: Insets = wm.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        // System bar insets are subtracted whether or not the bars are visible: a 2400 px tall
        // window with 100 top and 150 bottom insets gives 2150.
        width = wm.bounds.width().toFloat() - insets.left - insets.right
        height = wm.bounds.height().toFloat() - insets.top - insets.bottom
    } else{
        // Before API 30, the default display's metrics are read with no inset subtraction.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels.toFloat()
        height = displayMetrics.heightPixels.toFloat()
    }
    return Pair(width, height)
}

inline fun Activity.getDisplayDpSize(): Pair<Float, Float>{
    val metrics = DisplayMetrics()
    val density = resources.displayMetrics.density
    val width: Float
    val height: Float
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        val wm: WindowMetrics = windowManager.currentWindowMetrics
        val insets: Insets = wm.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        // Each pixel term is divided by density: at density 3, a 1080 px width with no side insets
        // gives 360 dp.
        width = (wm.bounds.width() / density) - (insets.left / density) - (insets.right / density)
        height = (wm.bounds.height() / density) - (insets.top / density) - (insets.bottom / density)
    } else{
        windowManager.defaultDisplay.getMetrics(metrics)
        width = metrics.widthPixels / density
        height = metrics.heightPixels / density
    }
    return Pair(width, height)
}

/**
 * Each call adds a new listener, and lambdas left null are skipped through safe calls.
 */
inline fun AppCompatEditText.textWatcher(noinline beforeTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null, noinline onTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null, noinline afterTextChanged: ((Editable?) -> Unit)? = null) =
    addTextChangedListener(object: TextWatcher{
        // Parameters pass through in TextWatcher's own order, so the third argument is count here
        // but before in onTextChanged.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(s, start, before, count)
        }

        override fun afterTextChanged(s: Editable?) {
            afterTextChanged?.invoke(s)
        }

    })


/**
 * Kotlin picks this overload for TextInputEditText receivers because it is the most specific
 * receiver type.
 */
inline fun TextInputEditText.textWatcher(noinline beforeTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null, noinline onTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null, noinline afterTextChanged: ((Editable?) -> Unit)? = null) =
    addTextChangedListener(object: TextWatcher{
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(s, start, before, count)
        }

        override fun afterTextChanged(s: Editable?) {
            afterTextChanged?.invoke(s)
        }

    })

/**
 * Covers any other EditText; more specific receivers resolve to the overloads above.
 */
inline fun EditText.textWatcher(noinline beforeTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null, noinline onTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null, noinline afterTextChanged: ((Editable?) -> Unit)? = null) =
    addTextChangedListener(object: TextWatcher{
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(s, start, before, count)
        }

        override fun afterTextChanged(s: Editable?) {
            afterTextChanged?.invoke(s)
        }

    })
