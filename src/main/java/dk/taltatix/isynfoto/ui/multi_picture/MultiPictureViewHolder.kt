/*
 * Binds one row of the multi-picture list: it loads the image as a 100×100 center-cropped
 * thumbnail and reads back the comment typed into the row.
 */
package dk.taltatix.isynfoto.ui.multi_picture

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import dk.taltatix.isynfoto.R

class MultiPictureViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    fun bindModel(imageUri: Uri) {
        // The progress bar is hidden only when the load succeeds; on error it stays visible.
        Picasso.get().load(imageUri).resize(100,100).centerCrop().into(view.findViewById<ImageView>(R.id.image),  object: Callback {
            override fun onSuccess() {
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            }
            override fun onError(e: Exception) { }
        })
    }
    /**
     * Returns the EditText's current text, which is an empty string if nothing was typed.
     */
    fun getComment(): String {
        return view.findViewById<EditText>(R.id.comment).text.toString()
    }
}
