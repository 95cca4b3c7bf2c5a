/*
 * Covers uploading queued pictures from the upload tab's task list and from the upload bar inside
 * an opened inspection. Pictures are queued through MainViewModel.attachImage, an upload starts
 * with a tap, and the stub server is then asked which notes arrived for an inspection id. setUp
 * registers Picasso's content provider and signs in before each test.
 */
package dk.taltatix.isynfoto.ui.image_upload

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.TestSupport.context
import dk.taltatix.isynfoto.TestSupport.jpeg
import dk.taltatix.isynfoto.TestSupport.openInspection
import dk.taltatix.isynfoto.TestSupport.screen
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.models.ImageTransferModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ImageUploadFragmentTest {

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        signIn()
    }

    /**
     * Opens the inspection at the given address and writes one JPEG per note into the cache. It
     * attaches them all to the open inspection and waits until uploadTasks holds a task for that
     * address, then closes the inspection. The files are returned so a test can delete or rewrite
     * them.
     */
    private fun MainActivity.queue(address: String, vararg notes: String): List<File> {
        val fragment = openInspection(address)
        val files = notes.map { jpeg(File(context.cacheDir, "$address-$it.jpg")) }
        viewModels<MainViewModel>().value.attachImage(
            ArrayList(files.mapIndexed { i, file -> ImageTransferModel(Uri.fromFile(file), notes[i], 1) }), fragment.viewModel.inspection.value!!, context)
        waitFor("the queue") { viewModels<MainViewModel>().value.uploadTasks.value!!.any { it.imageQueue.address == address } }
        fragment.dismiss()
        return files
    }

    /**
     * Notes of the pictures the stub holds for one inspection id, in the order the stub stored
     * them.
     */
    private fun serverNotes(inspectionId: Long) = synchronized(stub) { stub.pictures.filter { it.inspectionId == inspectionId }.map { it.note } }

    @Test
    fun tappingATaskUploadsItsPicturesAndFailedOnesAreRetriedAlone() {
        val main = startMain()
        val files = main.queue("Søndergade 40, 3. tv, 8000 Aarhus C", "Vask", "Altan")
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_upload
        waitFor("the upload list") { main.screen() is ImageUploadFragment }
        val list = main.findViewById<RecyclerView>(android.R.id.list)
        waitFor("the task") { list.childCount == 1 }
        val cell = list.getChildAt(0)
        // The cell shows the address, then a line joining a number code, the inspection type and
        // the count of waiting pictures: two here.
        assertEquals(listOf("Søndergade 40, 3. tv, 8000 Aarhus C", "2-20-301-3  •  Fraflytning  •  2 afventer"), texts(cell))
        // Progress is 0 before any upload.
        assertEquals(0, cell.findViewById<ProgressBar>(R.id.progress).progress)

        // The second picture's file is gone: it fails, the first is uploaded.
        files[1].delete()
        cell.findViewById<View>(R.id.image).performClick()
        // Once the cell reports one failure, progress stands at 100 and the stub holds only the
        // first note.
        waitFor("the failure") { texts(list.getChildAt(0)).lastOrNull()?.endsWith("1 fejlede") == true }
        assertEquals(100, list.getChildAt(0).findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals(listOf("Vask"), serverNotes(1005))

        // Tapping again uploads the failed picture alone, and the finished queue goes away.
        jpeg(files[1])
        list.getChildAt(0).findViewById<View>(R.id.image).performClick()
        waitFor("the finished queue") { main.viewModels<MainViewModel>().value.uploadTasks.value!!.isEmpty() }
        assertEquals(listOf("Vask", "Altan"), serverNotes(1005))
        // Switching tabs away and back builds the upload screen again, which then shows its empty
        // text.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_upload
        waitFor("the empty queue") { main.findViewById<TextView>(R.id.empty)?.visibility == View.VISIBLE }
    }

    @Test
    fun theUploadBarOfAnInspectionStartsTheSameUpload() {
        val main = startMain()
        // Queues one picture, then opens the same inspection again so its upload bar can show the
        // waiting count.
        main.queue("Åboulevarden 7, 5., 8000 Aarhus C", "Køkkenlåge")
        val fragment = main.openInspection("Åboulevarden 7, 5., 8000 Aarhus C")
        val bar = fragment.requireView().findViewById<View>(R.id.upload_bar)
        waitFor("the upload bar") { bar.visibility == View.VISIBLE }
        assertEquals("1 billede klar til at blive overført", fragment.requireView().findViewById<TextView>(R.id.upload_text).text.toString())

        fragment.requireView().findViewById<View>(R.id.upload_image).performClick()
        val text = fragment.requireView().findViewById<TextView>(R.id.upload_text)
        // The bar's text changes to the finished wording once the picture reaches the stub under
        // inspection 1008.
        waitFor("the upload") { text.text.toString() == "1 billede blev overført" }
        assertEquals(listOf("Køkkenlåge"), serverNotes(1008))
    }
}
