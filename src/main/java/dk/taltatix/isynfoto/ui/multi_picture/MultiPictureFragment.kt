/*
 * Shows a full-screen dialog where the user adds a comment to each of several picked images and
 * picks one room for all of them, then hands them to the main view model to attach to the current
 * inspection. The image Uris come from the fragment arguments in onCreateView. onViewCreated then
 * sets up the toolbar, the image list and the room list, whose default choice is a "no room"
 * entry. The toolbar's accept item pairs each image with its comment and the chosen room id. Both
 * view models belong to the host activity, so the inspection loaded there is the one the images
 * join.
 */
package dk.taltatix.isynfoto.ui.multi_picture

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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.MultiPictureAdapter
import dk.taltatix.isynfoto.models.ImageTransferModel
import dk.taltatix.isynfoto.models.inspection.Room
import dk.taltatix.isynfoto.ui.view_inspection.ViewInspectionViewModel

class MultiPictureFragment : DialogFragment() {


    val mainViewModel: MainViewModel by activityViewModels()
    val viewInspectionViewModel: ViewInspectionViewModel by activityViewModels()

    private lateinit var imageAdapter: MultiPictureAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Must arrive as a parcelable Uri list under the "images" argument.
     */
    private lateinit var imageList: ArrayList<Uri>

    private var roomsList: ArrayList<Room> = ArrayList()
    private lateinit var roomsStringList: Array<String>

    /**
     * Set to the placeholder entry by makeRoomsList, then to whatever the room picker confirms;
     * every image sent on accept gets this room's id.
     */
    private lateinit var selectedRoom: Room


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment


        arguments?.let {
            imageList = it.getParcelableArrayList("images")!!

        }

        val root = inflater.inflate(R.layout.fragment_multi_picture, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.multiimage)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)

        // The adapter is only built when there are images; with none, closeDialog's loop never
        // runs, so it never reads the adapter.
        if (imageList.size > 0) {
            setupAdapter()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        // The accept item returns closeDialog's true to mark the click handled; any other item
        // returns false so the click passes on.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.accept -> {
                    closeDialog()
                }
                else -> {
                    return@setOnMenuItemClickListener false
                }
            }

        }

        requireView().findViewById<LinearLayout>(R.id.room_chooser).setOnClickListener {
            openRoomPicker()
        }

        // When an inspection is loaded, this also selects the placeholder room, so selectedRoom
        // has a value before accept can be pressed.
        makeRoomsList()

        // This leads to onCreateOptionsMenu, which puts the accept item into this fragment's own
        // toolbar rather than the activity's.
        setHasOptionsMenu(true)
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * The window is sized here because the dialog and its window exist by onStart; MATCH_PARENT in
     * both directions makes it fill the screen.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            window?.setWindowAnimations(R.style.AppTheme_Slide)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.multipicture_menu)
    }

    private fun setupAdapter() {
        imageAdapter = MultiPictureAdapter(imageList)
        requireView().findViewById<RecyclerView>(android.R.id.list).adapter = imageAdapter
        linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(android.R.id.list).layoutManager =
            linearLayoutManager
        // The divider is only added when none exists, so calling this again on the same
        // RecyclerView doesn't stack dividers.
        if (requireView().findViewById<RecyclerView>(android.R.id.list).itemDecorationCount == 0) {
            val dividerItemDecoration =
                DividerItemDecoration(
                    requireView().findViewById<RecyclerView>(android.R.id.list).context,
                    linearLayoutManager.orientation
                )
            requireView().findViewById<RecyclerView>(android.R.id.list)
                .addItemDecoration(dividerItemDecoration)
        }
    }

    private fun closeDialog(): Boolean {

        val modelList: ArrayList<ImageTransferModel> = ArrayList()

        var count = 0
        imageList.forEach {
            // The adapter keeps each image's comment by position, also for rows off screen, so
            // the comment at count belongs to the image at the same index in imageList.
            val comment = imageAdapter.comments[count]

            // All images share the one selected room id; for example, three images with room 5
            // give three models that all carry 5, each with its own comment.
            modelList.add(makeTransferModel(it, comment, selectedRoom.roomId))
            count++
        }
        // The inspection in the shared view model must be loaded here, and the dialog closes right
        // after the list is handed over.
        mainViewModel.attachImage(modelList, viewInspectionViewModel.inspection.value!!, requireContext())
        dismiss()

        return true
    }

    private fun makeTransferModel (imageUri: Uri, comment: String, roomId: Int): ImageTransferModel {
        return ImageTransferModel(imageUri, comment, roomId)
    }

    private fun openRoomPicker() {
        val builder =
            AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))

        builder.setTitle(getString(R.string.choose_room))

        // On every opening the first row is highlighted, not the current room; taps only update
        // this local value, and nothing is applied until OK.
        var checkedItem = 0
        builder.setSingleChoiceItems(roomsStringList, checkedItem,
            DialogInterface.OnClickListener { _, which ->
                checkedItem = which
            })

        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            setRoomValue(checkedItem)
        }

        // A null listener just closes the picker and leaves selectedRoom as it was.
        builder.setNegativeButton(getString(R.string.cancel), null)

        val alertDialog = builder.create()
        alertDialog.show()

    }

    // Sets the TextField for room
    private fun setRoomValue(checkedItem: Int) {
        // roomsStringList has the same order as roomsList, so a picker position maps straight to
        // its Room.
        selectedRoom = roomsList[checkedItem]
        requireView().findViewById<TextView>(R.id.room_value).text =
            selectedRoom.name
    }

    private fun makeRoomsList() {
        // With no inspection loaded, neither list is built and no default room is selected.
        if (viewInspectionViewModel.inspection.value == null) {
            return
        }
        // Add all rooms from the inspection to roomsList
        roomsList = viewInspectionViewModel.inspection.value!!.rooms.toCollection(ArrayList())

        // Add the "no room" placeholder to roomsList
        roomsList.add(
            Room(
                resources.getString(R.string.no_room_id_placeholder),
                0
            )
        )

        val tempRoomList: ArrayList<String> = ArrayList()
        roomsList.forEach {
            tempRoomList.add(it.name)
        }
        roomsStringList = tempRoomList.toTypedArray()
        // Selects the placeholder: with three inspection rooms the list has four entries, and
        // index 3 is chosen.
        setRoomValue(roomsList.size - 1)
    }


}
