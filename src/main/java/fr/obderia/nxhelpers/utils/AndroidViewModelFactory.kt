/*
 * Answers every ViewModel request by calling creator and casting the result unchecked to the
 * requested type, ignoring modelClass.
 */
package fr.obderia.nxhelpers.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AndroidViewModelFactory<T>(val creator: () -> T ) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
        return creator.invoke() as VM
    }
}
