/*
 * Keeps at most one loading overlay showing at a time and replaces any that is already open.
 */
package fr.obderia.sinimo.managers

import android.content.Context
import androidx.annotation.StringRes
import com.kaopiz.kprogresshud.KProgressHUD

class DialogManager {

    private var loadingDialog: KProgressHUD? = null

    fun showLoadingDialog(context: Context, message: String) {
        // An open dialog is dismissed before its reference is overwritten, so no overlay stays on
        // screen untracked.
        if (loadingDialog != null && loadingDialog!!.isShowing) loadingDialog?.dismiss()
        loadingDialog = KProgressHUD(context)
                .setLabel(message)
                .show()
    }

    fun showLoadingDialog(context: Context, @StringRes message: Int) {
    }
}
