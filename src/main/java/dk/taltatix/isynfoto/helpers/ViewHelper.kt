package dk.taltatix.isynfoto.helpers

import android.view.View
import android.view.ViewGroup

class ViewHelper {
    companion object {

        /**
         * Sets the margins of every view below the given one to zero, so a view such as the action
         * bar's SearchView can use the whole width it is given.
         */
        fun trimChildMargins(view: View) {
            if (view !is ViewGroup) return
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                (child.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
                trimChildMargins(child)
            }
        }
    }
}
