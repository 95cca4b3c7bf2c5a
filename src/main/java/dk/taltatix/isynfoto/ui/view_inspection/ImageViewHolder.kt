/*
 * Binds one image cell of a RecyclerView: it loads a 256x256 center-cropped picture with Picasso,
 * from the model's URL list if present, otherwise from its local URI, and hides the progress
 * spinner once loading succeeds or fails. It also sets the room label and the cloud and upload
 * indicators from the model. A click packs the model's large image URIs (or its local URI), room
 * id, note and flags into a Bundle and shows a PictureInfoFragment dialog. bindModel must run
 * before any click, since onClick reads the lateinit model and the isLocal flag that binding sets.
 */
package dk.taltatix.isynfoto.ui.view_inspection

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.helpers.ImageHelper
import dk.taltatix.isynfoto.models.ImageModel
import dk.taltatix.isynfoto.models.inspection.Size
import dk.taltatix.isynfoto.models.inspection.Url
import dk.taltatix.isynfoto.ui.pictureinfo.PictureInfoFragment

class ImageViewHolder(
    private val view: View,
    private val applicationContext: Context,
    private val activityFragmentManager: FragmentManager
) : RecyclerView.ViewHolder(view), View.OnClickListener {
    /**
     * Set only in bindModel, so a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: ImageModel
    /**
     * True only when the last bind loaded from localUri; onClick passes it on and also uses it to
     * decide whether the image is editable.
     */
    private var isLocal: Boolean = false

    init {
        view.setOnClickListener(this)
    }

    fun bindModel(model: ImageModel, showAsRooms: Boolean) {
        this.model = model
        // The holder may be recycled from a local image
        isLocal = false

        //Picasso
        view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        // URLs win over localUri, so a model with both is treated as a server image. With neither,
        // nothing is loaded and the spinner stays visible.
        if (model.urls != null) {
            val scaledUrl = getThumbnailUrl(model.urls)
            Picasso.get()
                .load(ImageHelper.createImageUrl(scaledUrl))
                .resize(256, 256)
                .centerCrop()
                .into(view.findViewById<AppCompatImageView>(R.id.cell_image), object : Callback {
                    // Both callbacks hide the spinner, so a failed load leaves no endless progress
                    // indicator.
                    override fun onSuccess() {
                        view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }

                    override fun onError(e: Exception) {
                        view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }
                })
        } else if (model.localUri != null) {
            val path = model.localUri.toString()
            Picasso.get()
                .load(path)
                .resize(256, 256)
                .centerCrop()
                .into(view.findViewById<AppCompatImageView>(R.id.cell_image), object : Callback {
                    override fun onSuccess() {
                        view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }

                    override fun onError(e: Exception) {
                        view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }
                })

            isLocal = true
        }

        //Room
        view.findViewById<TextView>(R.id.room).text = model.roomName
        // The room label strip is shown only when showAsRooms is false.
        if (showAsRooms == false)
            view.findViewById<LinearLayout>(R.id.room_background).visibility = View.VISIBLE
        else
            view.findViewById<LinearLayout>(R.id.room_background).visibility = View.GONE

        //The cloud icon
        if (model.isOnServer)
            view.findViewById<ImageView>(R.id.is_on_server).visibility = View.VISIBLE
        else
            view.findViewById<ImageView>(R.id.is_on_server).visibility = View.GONE

        if (model.isBeingUploaded)
            view.findViewById<ProgressBar>(R.id.is_being_uploaded).visibility = View.VISIBLE
        else
            view.findViewById<ProgressBar>(R.id.is_being_uploaded).visibility = View.GONE

    }

    // Returns the thumbnail url, or the last url if there is no thumbnail
    private fun getThumbnailUrl(urls: List<Url>): String {
        // Example: [Large a, Thumbnail b, Small c] returns b at once; [Large a, Small c] has no
        // thumbnail and returns c, the last entry; an empty list returns the initial value.
        var scaledUrl = ""
        for (url in urls) {
            scaledUrl = url.url
            if (url.imgSize == Size.Thumbnail)
                return url.url
        }

        return scaledUrl
    }

    override fun onClick(v: View?) {
        var uriList: ArrayList<Uri> = arrayListOf()

        // Only Large entries are collected, so a URL list without a Large size sends an empty list
        // to the dialog.
        if (model.urls != null) {
            for (url in model.urls!!) {
                if (url.imgSize == Size.Large)
                    uriList.add(Uri.parse(url.url))
            }
        } else {
            // This branch needs localUri to be non-null when urls is null; otherwise the !! throws
            // NullPointerException.
            uriList.add(model.localUri!!)
        }

        val bundle = Bundle()
        bundle.putBoolean(applicationContext.resources.getString(R.string.imageView_CameFromViewing), true)
        bundle.putInt(applicationContext.getString(R.string.imageView_RoomId), model.roomId)
        bundle.putParcelableArrayList(applicationContext.getString(R.string.viewImage_Images), uriList)
        bundle.putBoolean(applicationContext.getString(R.string.imageView_IsLocal), isLocal)
        // The image is editable only if it is local and neither on the server nor being uploaded;
        // a local image with isBeingUploaded true gives false.
        bundle.putBoolean(applicationContext.getString(R.string.imageView_isEditable), isLocal && !model.isOnServer && !model.isBeingUploaded)
        bundle.putString(applicationContext.getString(R.string.imageView_Note), model.note)

        val dialog = PictureInfoFragment().apply {
            arguments = bundle
        }

        dialog.show(activityFragmentManager, applicationContext.resources.getString(R.string.pictureinfo_tag))
    }
}
