/*
 * Generic RecyclerView adapter that inflates one layout per row, builds each view holder by
 * reflection from the given class, and binds the list element at each position through bindModel.
 * Every holder receives the same navController and navigationDestination.
 */
package dk.taltatix.isynfoto.ui.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.KClass

class SimpleAdapter<TSource, TViewHolder : SimpleViewHolder<TSource>>(
    val list: ArrayList<TSource>,
    private val navController: NavController,
    private val layoutId: Int,
    private val type: KClass<TViewHolder>,
    private val navigationDestination: Int
) : RecyclerView.Adapter<TViewHolder>() {

    // Instantiates the view holder through its (view, navController, navigationDestination) constructor
    fun <Tk : Any> instantiateViewHolder(clazz: KClass<Tk>, view:View): Tk? {
        // Takes the first constructor with exactly three parameters and passes the arguments in
        // that order, without checking the parameter types before the call.
        for (constructor in clazz.constructors) {
            if (constructor.parameters.size == 3) {
                return constructor.call(view, navController, navigationDestination)
            }
        }
        // A class with no three-parameter constructor yields null here.
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        // Throws when instantiateViewHolder returns null.
        return instantiateViewHolder(type, view)!!
    }

    override fun onBindViewHolder(holder: TViewHolder, position: Int) {
        val source = list[position]
        holder.bindModel(source)
    }

    override fun getItemCount() = list.size
}
