/*
 * Base row holder whose subclasses supply binding and click handling, with the whole row view as
 * the click target.
 */
package dk.taltatix.isynfoto.ui.helpers

import android.view.View
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView

abstract class SimpleViewHolder<T>(
    private val view: View,
    private val navController: NavController,
    private val navigationDestination: Int
) : RecyclerView.ViewHolder(view), View.OnClickListener {

    abstract fun bindModel(model: T)

    abstract override fun onClick(view: View?)

    /**
     * Registers the holder itself as the row's click listener.
     */
    init {
        view.setOnClickListener(this)
    }

}
