package dk.taltatix.isynfoto.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.ui.multi_picture.MultiPictureViewHolder

/**
 * One cell per Uri, in list order. The list is held by reference, so changes made by the caller
 * need a matching notify call. comments holds the comment typed for each Uri, by position, so it
 * outlives rows that scroll off screen or are recycled.
 */
class MultiPictureAdapter(private val images: ArrayList<Uri>) : RecyclerView.Adapter<MultiPictureViewHolder>() {
    val comments = Array(images.size) { "" }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiPictureViewHolder {
        val holder = MultiPictureViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_multipicture_cell, parent , false)
        )
        holder.itemView.findViewById<EditText>(R.id.comment).doAfterTextChanged {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) comments[holder.adapterPosition] = holder.getComment()
        }
        return holder
    }

    override fun onBindViewHolder(holder: MultiPictureViewHolder, position: Int) {
        val model = images[position]
        holder.bindModel(model)
        holder.itemView.findViewById<EditText>(R.id.comment).setText(comments[position])
    }

    override fun getItemCount(): Int {
        return images.size
    }
}
