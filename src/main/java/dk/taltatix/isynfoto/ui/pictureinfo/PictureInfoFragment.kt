/*
 * Shows one picture in a full-screen dialog and lets the user tag it with a room and a note, or
 * only view them. onCreateView reads the flags, room id, note and first image Uri from the
 * arguments. onViewCreated loads the image, fills the fields, wires the toolbar and calls
 * makeRoomsList, which preselects a room through setRoomValue. Accepting builds an
 * ImageTransferModel from the Uri, trimmed comment and selected room and hands it to
 * mainViewModel.attachImage. Editing controls are enabled only when isEditable is set or the
 * fragment did not come from viewing.
 */
package dk.taltatix.isynfoto.ui.pictureinfo

import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.helpers.ImageHelper
import dk.taltatix.isynfoto.models.ImageTransferModel
import dk.taltatix.isynfoto.models.inspection.Room
import dk.taltatix.isynfoto.ui.view_inspection.ViewInspectionViewModel
import kotlinx.android.synthetic.main.fragment_pictureinfo.*

class PictureInfoFragment : DialogFragment() {

    private lateinit var roomsStringList: Array<CharSequence>
    // Assigned only through setRoomValue; makeTransferModel reads its roomId when the dialog is
    // accepted.
    private lateinit var selectedRoom: Room

    private var imageUri: Uri? = null
    private var cameFromViewing: Boolean = false
    private var isLocal: Boolean = false
    private var isEditable: Boolean = false

    // Stays -1 when the arguments carry no room id, so during viewing it matches only a room whose
    // id is -1.
    private var roomId: Int = -1
    private var note: String = ""

    val mainViewModel: MainViewModel by activityViewModels()
    val viewInspectionViewModel: ViewInspectionViewModel by activityViewModels()

    private var roomsList: ArrayList<Room> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val bundle = arguments
        if (bundle != null) {

            //Test if the fragment comes from image viewing during inspection view, this is used to determen some systems for further business
            cameFromViewing = bundle.getBoolean(resources.getString(R.string.imageView_CameFromViewing))
            isLocal = bundle.getBoolean(resources.getString(R.string.imageView_IsLocal), false)
            isEditable = bundle.getBoolean(resources.getString(R.string.imageView_isEditable), false)
            roomId = bundle.getInt(resources.getString(R.string.imageView_RoomId), -1)
            note = bundle.getString(this.getString(R.string.imageView_Note), "")

            //Set the new ImageUri used to connect image to the new/updated ImageModel
            val realImage = bundle.getParcelableArrayList<Uri>("images")?.firstOrNull()


            // Remote images opened from viewing are turned into a full URL by
            // ImageHelper.createImageUrl, and any other image keeps the Uri as given; with no
            // "images" entry, or an empty one, imageUri stays null.
            if (cameFromViewing && !isLocal && realImage != null) {
                imageUri = Uri.parse(ImageHelper.createImageUrl(realImage.toString()))
            } else if (realImage != null) {
                imageUri = realImage
            }

        }
        return inflater.inflate(R.layout.fragment_pictureinfo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val picasso = Picasso.get()

        toolbar.title = getString(R.string.image)
        toolbar.setTitleTextColor(Color.WHITE)

        if (cameFromViewing) {

            // The progress indicator is hidden only in onSuccess, so it stays visible if loading
            // fails.
            picasso.load(imageUri)
                .into(image,
                    object : Callback {
                        override fun onSuccess() {
                            image_progress.visibility = View.GONE
                        }

                        override fun onError(e: Exception?) {
                        }
                    }
                )

        } else {
            image.setImageURI(imageUri)
            image_progress.visibility = View.GONE
            // Deletion is offered only for editable images reached from viewing, which the branch
            // further down handles.
            delete_button.visibility = View.GONE
        }

        choose_room_title.text = getString(if (isEditable || !cameFromViewing) R.string.choose_room else R.string.room_chosen)

        // Set the saved note to exist in description field
        if (note.isNotEmpty()) {
            comment.setText(note)
        }


        toolbar.setNavigationOnClickListener {
            dismiss()
        }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.accept -> closeDialog()
                else -> false
            }
        }
        setHasOptionsMenu(true)

        makeRoomsList()

        if (isEditable || !cameFromViewing) {
            room_chooser.setOnClickListener(View.OnClickListener {
                openRoomPicker()
            })
            comment.isEnabled = true

            if (cameFromViewing) {
                delete_button.visibility = View.VISIBLE
                delete_button.setOnClickListener(View.OnClickListener {
                    val dialog = AlertDialog.Builder(this.requireContext())
                    dialog.setTitle(getString(R.string.confirm_image_removal))
                    dialog.setPositiveButton(getString(R.string.confirm)) { _, _ ->
                        mainViewModel.removeImageFromQueue(imageUri!! ,viewInspectionViewModel.inspectionId, requireContext())
                        dismiss()
                    }
                    dialog.setNegativeButton(getString(R.string.cancel), null)
                    dialog.create().show()
                })
            }

        } else {
            comment.hint = ""
            comment.isEnabled = false
            navigation_icon.visibility = View.GONE
        }
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Stretches the dialog window to fill the screen.
            dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog!!.window?.setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Only inflate the menu (and show the tick / save button) if it has not come from viewing,
        // or if it came from viewing but is editable
        if (!cameFromViewing || isEditable)
            // The accept item exists only in this case, so the toolbar handler can only call
            // closeDialog when editing is allowed.
            toolbar.inflateMenu(R.menu.pictureinfo_menu)
    }

    private fun closeDialog(): Boolean {

        // Wraps the single image in a one-element list for the current inspection; returning true
        // marks the menu click as handled.
        mainViewModel.attachImage(arrayListOf(makeTransferModel()), viewInspectionViewModel.inspection.value!!,requireContext(), true)

        dismiss()
        return true
    }

    private fun makeTransferModel(): ImageTransferModel {
        // The comment is trimmed, and choosing the "no room" placeholder sends roomId 0.
        return ImageTransferModel(imageUri!!,comment.text.toString().trim(), selectedRoom.roomId)
    }

    private fun openRoomPicker() {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(context,R.style.AlertDialogTheme))

        dialog.setTitle(getString(R.string.choose_room))

        // The picker always opens with index 0 highlighted, whatever room is currently selected,
        // so pressing OK without tapping picks the first room.
        var checkedItem = 0
        dialog.setSingleChoiceItems(roomsStringList, checkedItem) { _: DialogInterface, which: Int ->
            checkedItem = which
        }

        dialog.setPositiveButton(getString(R.string.ok)) { _: DialogInterface, _: Int ->
            setRoomValue(checkedItem)
        }

        dialog.setNegativeButton(getString(R.string.cancel), null)

        dialog.create().show()
    }

    private fun setRoomValue(checkedItem: Int) {

        // Default to no room set a.k.a. -1: the "no room" entry, last in roomsList, is selected
        if (checkedItem < 0) {
            selectedRoom = roomsList.last()
            room_value.text = resources.getString(R.string.no_room_id_placeholder)
            return
        }

        selectedRoom = roomsList[checkedItem]
        room_value.text = selectedRoom.name
    }

    private fun makeRoomsList() {

        if (viewInspectionViewModel.inspection.value == null) return

        // Copies the inspection's rooms so the appended placeholder does not change the inspection
        // itself.
        roomsList = ArrayList(viewInspectionViewModel.inspection.value!!.rooms)

        // The placeholder goes last with roomId 0, so its index is always size - 1; for example,
        // with three rooms it sits at index 3.
        roomsList.add(Room(resources.getString(R.string.no_room_id_placeholder),0))

        val temp = ArrayList<CharSequence>()
        for (room in roomsList)
            temp.add(room.name)
        // These names line up index for index with roomsList, which lets setRoomValue map a picker
        // position straight back to a Room.
        roomsStringList = temp.toTypedArray()


        if (cameFromViewing) {

            // -1 will set placeholder text as value
            val roomIndex: Int = roomsList.indexOfFirst { it.roomId == roomId }

            setRoomValue(roomIndex)
            return
        }

        // Otherwise preselect the "no room" placeholder, which is last in the list
        setRoomValue(roomsList.size - 1)
    }
}
