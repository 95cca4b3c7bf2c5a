package dk.taltatix.isynfoto.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.ui.multi_picture.MultiPictureViewHolder

/**
 * One cell per Uri, in list order. The list is held by reference, so changes made by the caller
 * need a matching notify call.
 */
class MultiPictureAdapter(private val images: ArrayList<Uri>) : RecyclerView.Adapter<MultiPictureViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiPictureViewHolder {
        return MultiPictureViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_multipicture_cell, parent , false)
        )
    }

    override fun onBindViewHolder(holder: MultiPictureViewHolder, position: Int) {
        val model = images[position]
        holder.bindModel(model)
    }

    override fun getItemCount(): Int {
        return images.size
    }
}
