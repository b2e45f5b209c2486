// Stand-in for KProgressHUD (com.kaopiz.kprogresshud): the library is not served. A plain
// dialog with the platform spinner, the label and the details label.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD(private val context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private var label: String? = null
    private var details: String? = null
    private var cancellable = true
    private var dimAmount = 0f
    private var dialog: Dialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    /** Only the spinner style is used, and it is the one drawn. */
    fun setStyle(style: Style) = this

    fun setLabel(label: String?) = apply { this.label = label }

    fun setDetailsLabel(details: String?) = apply { this.details = details }

    fun setCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }

    /** The platform spinner turns at its own speed. */
    fun setAnimationSpeed(scale: Int) = this

    fun setDimAmount(dimAmount: Float) = apply { this.dimAmount = dimAmount }

    /**
     * Each show with no dialog showing builds a new dialog from the values set so far. A setter
     * called afterwards does not reach the shown dialog, unlike KProgressHUD, whose setLabel also
     * updates a label already shown.
     */
    fun show(): KProgressHUD {
        if (isShowing) return this
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context))
            listOf(label, details).forEach { text ->
                addView(TextView(context).apply {
                    this.text = text
                    gravity = Gravity.CENTER
                    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
                })
            }
        }
        dialog = Dialog(context).apply {
            setContentView(content)
            setCancelable(cancellable)
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setDimAmount(dimAmount)
            show()
        }
        return this
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
    }
}
