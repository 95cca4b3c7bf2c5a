/*
 * Tests the inspection dialog opened from MainActivity: its header fields, the picture grid shown
 * flat or by room, adding pictures from the gallery or the camera to the upload queue with a room
 * and comment each, and editing or removing queued pictures while server pictures stay read-only.
 * uploadToServer puts pictures on the stub through ISynService.uploadImage, and queuedImages reads
 * queued ones back by joining the two Room databases. Dialogs are found by tag or through
 * ShadowDialog, and steps wait with waitFor because loading, decoding and database writes finish
 * asynchronously.
 */
package dk.taltatix.isynfoto.ui.view_inspection

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import androidx.activity.viewModels
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.models.ImageTransferModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.ShadowFileImageDecoder
import dk.taltatix.isynfoto.TestSupport.context
import dk.taltatix.isynfoto.TestSupport.jpeg
import dk.taltatix.isynfoto.TestSupport.openInspection
import dk.taltatix.isynfoto.TestSupport.prefs
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.screen
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.tapInspection
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.TestSupport.withExpiredSignIn
import dk.taltatix.isynfoto.models.ISynImageFile
import dk.taltatix.isynfoto.models.inspection.InspectionType
import dk.taltatix.isynfoto.persistence.ImageDatabase
import dk.taltatix.isynfoto.persistence.ImageQueueDatabase
import dk.taltatix.isynfoto.persistence.entities.Image
import dk.taltatix.isynfoto.services.ISynService
import dk.taltatix.isynfoto.services.OnResponseListener
import dk.taltatix.isynfoto.ui.image_upload.ImageUploadFragment
import dk.taltatix.isynfoto.ui.multi_picture.MultiPictureFragment
import dk.taltatix.isynfoto.ui.pictureinfo.PictureInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ShadowFileImageDecoder::class])
class ViewInspectionFragmentTest {

    @Before
    fun setUp() {
        // Creates PicassoProvider as a content provider before the app loads any picture through
        // Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        signIn()
        // The databases exist, as after the app's first queued picture, so queuedImages and the app never both create one
        Room.databaseBuilder(context, ImageQueueDatabase::class.java, "imagequeue_db").build().run { openHelper.writableDatabase; close() }
        // A Room builder alone opens nothing. Asking for writableDatabase creates the file and
        // schema, and close() then releases it.
        Room.databaseBuilder(context, ImageDatabase::class.java, "image_db").build().run { openHelper.writableDatabase; close() }
    }

    /** Puts a picture on the server for the inspection, through the app's own upload. */
    private fun uploadToServer(inspectionId: Long, type: InspectionType, roomId: Int, note: String) {
        // The file name carries the inspection and room, so two uploads in one test write separate
        // files.
        val file = jpeg(File(context.cacheDir, "server-$inspectionId-$roomId.jpg"))
        var id: Long? = null
        // Only the type, inspection, room, note and file Uri vary between calls; the other numeric
        // arguments are the same every time.
        ISynService.instance.uploadImage(ISynImageFile(type, inspectionId, 1, 10, 101, 1, roomId, 0, note, Uri.fromFile(file).toString()), context,
            object : OnResponseListener<Long> {
                override fun onSuccess(result: Long) { id = result }
                // Turns a failed upload into an AssertionError carrying its message.
                override fun onFailure(message: String?) = throw AssertionError(message)
            })
        // Polls until onSuccess has stored the new id; the id itself is not used afterwards.
        waitFor("the upload") { id != null }
    }

    private fun ViewInspectionFragment.grid() = requireView().findViewById<RecyclerView>(android.R.id.list)

    /**
     * Gives each laid-out cell as its list of texts, in child order, for comparison with lists
     * such as ["Billeder", "2"].
     */
    private fun ViewInspectionFragment.cells() = (0 until grid().childCount).map { texts(grid().getChildAt(it)) }

    private fun queuedImages(): List<Image> {
        // Builds new Room instances on each call with main-thread queries allowed, since tests
        // call this from the main thread inside waitFor. All images of each queue returned by
        // loadAll are flattened in queue order, and loadAll gets the same arguments in every test.
        val queues = Room.databaseBuilder(context, ImageQueueDatabase::class.java, "imagequeue_db").allowMainThreadQueries().build()
        val images = Room.databaseBuilder(context, ImageDatabase::class.java, "image_db").allowMainThreadQueries().build()
        return queues.imageQueueDao().loadAll(3, 11, 7).flatMap { images.imageDao().loadAllForQueue(it.uid) }
    }

    /**
     * Callers wait for the tag to be present before calling this, because the cast does not allow
     * null.
     */
    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    /** The picture dialog opened from a cell, once its picture has loaded. */
    private fun MainActivity.pictureInfo(): DialogFragment {
        // image_progress going GONE marks the loaded picture. The safe calls cover the time when
        // the fragment or its view does not exist yet.
        waitFor("the picture") { supportFragmentManager.findFragmentByTag("pictureinfo")?.view?.findViewById<View>(R.id.image_progress)?.visibility == View.GONE }
        return dialog("pictureinfo")
    }

    private fun chooseInLatestDialog(position: Int) {
        // Clicks a row by position from 0, presses the positive button only if the dialog has one,
        // and then idles the main looper so the choice reaches the form before the next check.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(position)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the add button and picks the gallery (0) or the camera (1): the intent that the app started. */
    private fun MainActivity.addPicture(fragment: ViewInspectionFragment, which: Int): Intent {
        // The fab opens a list dialog, and clicking item which (0 for the gallery, 1 for the
        // camera) starts an activity for a result. That intent is read from the shadow so the test
        // can answer it with receiveResult.
        fragment.requireView().findViewById<View>(R.id.fab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    /** Hands the app the gallery's answer to its request: new pictures under the given names, picked together. */
    private fun MainActivity.pickFromGallery(gallery: Intent, names: List<String>) {
        // The first Uri seeds the ClipData and the rest are added after it, so the app receives a
        // multi-pick through clipData rather than through data.
        val picked = names.map { Uri.fromFile(jpeg(File(context.cacheDir, "$it.jpg"))) }
        val clip = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(this).receiveResult(gallery, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitFor("the pictures' form") { supportFragmentManager.findFragmentByTag("pictureinfo")?.view != null }
    }

    /** Gives the one picture in the form the room at the given place and the comment, and saves it. */
    private fun MainActivity.describePicture(room: Int, comment: String) {
        // The safe cast to PictureInfoFragment waits for the single-picture form specifically.
        // MultiPictureFragment uses the same pictureinfo tag.
        waitFor("the picture's form") { (supportFragmentManager.findFragmentByTag("pictureinfo") as? PictureInfoFragment)?.view != null }
        val form = dialog("pictureinfo").requireView()
        // The room is chosen by its position in the chooser list, not by a room id.
        form.findViewById<View>(R.id.room_chooser).performClick()
        chooseInLatestDialog(room)
        form.findViewById<EditText>(R.id.comment).setText(comment)
        form.accept()
    }

    /** The app's FileProvider, without the roots it cached for an earlier test's files. */
    private fun fileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The authority is the one getUriForFile uses below, and granting Uri permissions lets the
        // camera intent's output Uri be opened for writing.
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            authority = "dk.taltatix.isynfoto.fileprovider"
            grantUriPermissions = true
        })
    }

    private fun View.accept() {
        // The accept item only exists once the toolbar menu has been inflated, so the helper waits
        // for it and then fires it through performIdentifierAction, as a tap would.
        waitFor("the accept button") { findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.accept) != null }
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.accept, 0)
    }

    @Test
    fun showsTheInspectionWithItsPicturesFlatOrByRoom() {
        // Two pictures on inspection 1001, in room 2 and then room 1, which the grid shows as Stue
        // and Køkken.
        uploadToServer(1001, InspectionType.MoveIn, 2, "Ridse i gulvet")
        uploadToServer(1001, InspectionType.MoveIn, 1, "Emhætte")
        val main = startMain()
        val fragment = main.openInspection("Vestergade 12, 1. tv, 8000 Aarhus C")
        val view = fragment.requireView()
        assertEquals("Anna Holm & Bo Holm", view.findViewById<TextView>(R.id.tenant_value).text.toString())
        assertEquals("Indflytning", view.findViewById<TextView>(R.id.statedate_title).text.toString())
        assertEquals("Tue 15-12-26", view.findViewById<TextView>(R.id.statedate_value).text.toString())

        waitFor("the pictures") { fragment.grid().childCount == 3 }
        // The flat view has one header counting 2 pictures, followed by one cell per picture in
        // upload order, each labelled with its room name.
        assertEquals(listOf(listOf("Billeder", "2"), listOf("Stue"), listOf("Køkken")), fragment.cells())
        waitFor("the thumbnails") { fragment.grid().getChildAt(1).findViewById<ProgressBar>(R.id.progress).visibility == View.GONE }

        // By room, each room gets its own header with a count of 1: Køkken at index 0, its picture
        // at 1, and Stue at 2. The choice is stored as show_rooms.
        view.findViewById<Switch>(R.id.show_as_room_switch).isChecked = true
        waitFor("the rooms") { fragment.cells().firstOrNull() == listOf("Køkken", "1") }
        assertEquals(listOf("Stue", "1"), fragment.cells()[2])
        assertTrue(prefs().getBoolean("show_rooms", false))

        fragment.dismiss()
        val other = main.openInspection("Vestergade 12, 2. th, 8000 Aarhus C")
        assertEquals("Carl Jensen", other.requireView().findViewById<TextView>(R.id.tenant_value).text.toString())
        assertEquals("Fraflytning", other.requireView().findViewById<TextView>(R.id.statedate_title).text.toString())
        // The second inspection opens already grouped by room, since show_rooms was stored as true
        // above. With no pictures it shows its empty image.
        assertTrue(other.requireView().findViewById<Switch>(R.id.show_as_room_switch).isChecked)
        waitFor("the empty state") { other.requireView().findViewById<View>(R.id.empty_image).visibility == View.VISIBLE }
        other.dismiss()

        // With the sign-in expired, the inspection and its pictures are refused and both spinners stop
        withExpiredSignIn {
            main.tapInspection("Nørregade 3, st., 8000 Aarhus C")
            // Both the inspection's progressbar and the pictures' image_loading must end GONE
            // after the refusal.
            waitFor("the refused inspection") { main.supportFragmentManager.findFragmentByTag("viewinspection")?.view?.let { view ->
                view.findViewById<View>(R.id.progressbar).visibility == View.GONE && view.findViewById<View>(R.id.image_loading).visibility == View.GONE } == true }
        }
    }

    @Test
    fun picturesFromTheGalleryAndTheCameraAreQueuedWithRoomAndComment() {
        // The app's FileProvider, through which the camera app writes the picture
        fileProvider()
        val main = startMain()
        val fragment = main.openInspection("Nørregade 3, st., 8000 Aarhus C")

        // Two pictures from the gallery share a room and get a comment each.
        val gallery = main.addPicture(fragment, 0)
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        main.pickFromGallery(gallery, listOf("gallery-a", "gallery-b"))
        // Two picked pictures open the multi-picture form, which uses the same pictureinfo tag as
        // the single-picture form.
        val multi = main.dialog("pictureinfo") as MultiPictureFragment
        val rows = multi.requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor("the rows") { rows.childCount == 2 }
        multi.requireView().findViewById<View>(R.id.room_chooser).performClick()
        // Position 1 in this inspection's chooser shows Stue and is queued as roomId 2 for both
        // pictures, while each row keeps its own comment.
        chooseInLatestDialog(1)
        assertEquals("Stue", multi.requireView().findViewById<TextView>(R.id.room_value).text.toString())
        rows.getChildAt(0).findViewById<EditText>(R.id.comment).setText("Skjold på væg")
        rows.getChildAt(1).findViewById<EditText>(R.id.comment).setText("Dør")
        multi.requireView().accept()
        waitFor("the queued pictures") { queuedImages().size == 2 }
        assertEquals(listOf("Skjold på væg" to 2, "Dør" to 2), queuedImages().map { it.note to it.roomId })

        // One picture from the camera gets its own room and comment.
        val camera = main.addPicture(fragment, 1)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Acting as the camera, the test writes a JPEG through the EXTRA_OUTPUT Uri the app
        // passed. It then answers RESULT_OK with no data intent, so the app has only that Uri to
        // go on.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        context.contentResolver.openOutputStream(output)!!.use { it.write(jpeg(File(context.cacheDir, "camera.jpg")).readBytes()) }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        // Position 0 here is queued as roomId 5, and the trailing space in "Indgang " is gone from
        // the stored note.
        main.describePicture(0, "Indgang ")
        waitFor("the queued picture") { queuedImages().size == 3 }
        assertEquals("Indgang" to 5, queuedImages().last().let { it.note to it.roomId })
        // The queued image refers to a file: Uri, not the content Uri the picture was written
        // through.
        assertTrue(queuedImages().last().imageUri.startsWith("file:"))

        // The inspection shows them queued, with the upload bar.
        waitFor("the queued pictures in the grid") { fragment.grid().childCount == 4 }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.upload_bar).visibility)
        // The upload text counts all three queued pictures, two from the gallery and one from the
        // camera.
        assertEquals("3 billeder klar til at blive overført", fragment.requireView().findViewById<TextView>(R.id.upload_text).text.toString())
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun moreGalleryPicturesThanTheScreenHoldsKeepEachOnesComment() {
        val main = startMain()
        val fragment = main.openInspection("Nørregade 3, st., 8000 Aarhus C")
        val gallery = main.addPicture(fragment, 0)
        main.pickFromGallery(gallery, (1..8).map { "many-$it" })
        val multi = main.dialog("pictureinfo")
        val rows = multi.requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor("the rows") { rows.childCount in 1 until 8 }
        rows.getChildAt(0).findViewById<EditText>(R.id.comment).setText("Første")
        rows.scrollToPosition(7)
        waitFor("the last row") { rows.findViewHolderForAdapterPosition(7) != null }
        rows.findViewHolderForAdapterPosition(7)!!.itemView.findViewById<EditText>(R.id.comment).setText("Sidste")
        multi.requireView().accept()
        waitFor("the queued pictures") { queuedImages().size == 8 }
        assertEquals(listOf("Første", "", "", "", "", "", "", "Sidste"), queuedImages().map { it.note })
    }

    @Test
    fun aGalleryPictureFromAProviderWithoutAFilePathUploadsWithItsRoomAndComment() {
        fileProvider()
        val main = startMain()
        val fragment = main.openInspection("Frederiks Allé 88, 2. mf, 8000 Aarhus C")
        val gallery = main.addPicture(fragment, 0)
        // The FileProvider, as a document picker, has no _data column.
        val picked = jpeg(File(context.filesDir, "pictures/picked.jpg"))
        val uri = FileProvider.getUriForFile(context, "dk.taltatix.isynfoto.fileprovider", picked)
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(uri))
        // Position 1 in this inspection's chooser is queued as roomId 8.
        main.describePicture(1, "Revne i loft")
        // Waits for MainViewModel to list an upload task for inspection 1009 before the picked
        // file is deleted.
        waitFor("the queued picture") { main.viewModels<MainViewModel>().value.uploadTasks.value!!.any { it.imageQueue.inspectionId == 1009L } }
        // The picker's grant has ended before the upload.
        picked.delete()
        fragment.dismiss()

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_upload
        waitFor("the upload list") { main.screen() is ImageUploadFragment }
        val list = main.findViewById<RecyclerView>(android.R.id.list)
        waitFor("the task") { list.childCount == 1 }
        // Tapping the task's image must start its upload. The stub is then expected to record room
        // 8 and the comment even though the picked file no longer exists.
        list.getChildAt(0).findViewById<View>(R.id.image).performClick()
        waitFor("the upload") { synchronized(stub) { stub.pictures.any { it.inspectionId == 1009L } } }
        assertEquals(listOf(8 to "Revne i loft"), synchronized(stub) { stub.pictures.filter { it.inspectionId == 1009L }.map { it.roomId to it.note } })
    }

    @Test
    fun serverPicturesAreReadOnlyAndQueuedOnesCanBeEditedOrRemoved() {
        uploadToServer(1004, InspectionType.MoveIn, 2, "Parket")
        val main = startMain()
        val fragment = main.openInspection("Nørregade 3, 1., 8000 Aarhus C")
        // One header and one server picture make two children.
        waitFor("the picture") { fragment.grid().childCount == 2 }

        fragment.grid().getChildAt(1).performClick()
        val server = main.pictureInfo()
        val serverView = server.requireView()
        // A server picture shows the room title Rum with its room and note, a disabled comment, no
        // delete button and no accept item.
        assertEquals(listOf("Rum", "Stue", "Parket"), listOf(R.id.choose_room_title, R.id.room_value, R.id.comment).map { serverView.findViewById<TextView>(it).text.toString() })
        assertFalse(serverView.findViewById<EditText>(R.id.comment).isEnabled)
        assertEquals(View.GONE, serverView.findViewById<View>(R.id.delete_button).visibility)
        assertEquals(null, serverView.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.accept))
        server.dismiss()

        // A queued picture
        val file = Uri.fromFile(jpeg(File(context.cacheDir, "queued.jpg")))
        // Queues a local picture through MainViewModel for the inspection the fragment has loaded,
        // which adds a third grid child.
        main.viewModels<MainViewModel>().value.attachImage(arrayListOf(ImageTransferModel(file, "Ridse", 0)), fragment.viewModel.inspection.value!!, context)
        waitFor("the queued picture") { fragment.grid().childCount == 3 }
        fragment.grid().getChildAt(2).performClick()
        val local = main.pictureInfo().requireView()
        // A queued picture shows the editable title Vælg rum instead of Rum.
        assertEquals("Vælg rum", local.findViewById<TextView>(R.id.choose_room_title).text.toString())
        local.findViewById<View>(R.id.room_chooser).performClick()
        chooseInLatestDialog(0)
        local.findViewById<EditText>(R.id.comment).setText("Ridse i bordplade")
        local.accept()
        waitFor("the changed picture") { queuedImages().singleOrNull()?.note == "Ridse i bordplade" }
        // Position 0 is stored as roomId 1 while the image Uri stays the same, so the edit changes
        // the existing queue row rather than adding one, which singleOrNull also checks.
        assertEquals(1 to file.toString(), queuedImages().single().let { it.roomId to it.imageUri })

        // The edited cell must show Køkken before it is opened again for removal.
        waitFor("the changed cell") { fragment.grid().childCount == 3 && texts(fragment.grid().getChildAt(2)).contains("Køkken") }
        fragment.grid().getChildAt(2).performClick()
        // Delete asks for confirmation, and its positive button must empty the queue.
        main.pictureInfo().requireView().findViewById<View>(R.id.delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the removed picture") { queuedImages().isEmpty() }
    }
}
