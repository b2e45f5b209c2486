/*
 * A ConstraintLayout that gives a CoordinatorLayout parent a MoveUpwardBehavior as its default
 * behavior.
 */
package fr.obderia.sinimo.views

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

class MoveConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), CoordinatorLayout.AttachedBehavior {
    /**
     * Each call builds a new MoveUpwardBehavior instance.
     */
    override fun getBehavior(): CoordinatorLayout.Behavior<*> {
        return MoveUpwardBehavior()
    }
}
