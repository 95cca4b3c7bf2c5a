/*
 * Acts as a RecyclerView row holder for a collapsible section header whose whole row is clickable.
 * A click asks the callback to toggle the section at the row's adapter position, then reads the
 * new state back to choose between the up and down chevron. bind sets up a freshly bound row with
 * the title, an optional count and the chevron. It hides the icon altogether when showIcon is
 * false. The callback owns the expansion state, and the holder only mirrors it on screen.
 */
package dk.taltatix.isynfoto.adapters.base

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import dk.taltatix.isynfoto.R

class HeaderViewHolder(
    view: View,
    private val callback: HeaderViewHolderCallback,
    private val showIcon: Boolean = true
) : RecyclerView.ViewHolder(view),
    View.OnClickListener {
    /**
     * Both chevrons are resolved once per holder and reused on every bind and click; the !! throws
     * during construction if either resource cannot be loaded.
     */
    private val upDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.ic_chevron_up)!!
    private val downDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.ic_chevron_down)!!

    init {
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed or
        // laid out; it is passed to the callback as is.
        val position = adapterPosition
        // Order matters: the callback must change its state before isExpanded is asked, or the
        // chevron shows the old state.
        callback.onHeaderClick(position)
        if(callback.isExpanded(position)) {
            itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(upDrawable)
        } else {
            itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(downDrawable)
        }
    }

    /**
     * A null count hides the count view; a count of 5 shows "5".
     */
    fun bind(title: String, isExpanded: Boolean, count: Int? = null) {
        itemView.findViewById<TextView>(R.id.title).text = title
        if (count != null) {
            itemView.findViewById<TextView>(R.id.count).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.count).text = count.toString()
        } else {
            itemView.findViewById<TextView>(R.id.count).visibility = View.GONE
        }
        if (showIcon) {
            itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
            if (isExpanded) {
                itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(upDrawable)
            } else {
                itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(downDrawable)
            }
        } else {
            itemView.findViewById<ImageView>(R.id.icon).visibility = View.GONE
        }
    }

    /**
     * isExpanded must already reflect the change made by onHeaderClick when onClick queries it
     * right afterwards.
     */
    interface HeaderViewHolderCallback {
        fun onHeaderClick(position: Int)
        fun isExpanded(position: Int): Boolean
    }
}
