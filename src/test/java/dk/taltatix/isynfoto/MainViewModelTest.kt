/*
 * Tests MainViewModel's upload tasks against the Room databases and the local test server. setUp
 * signs in and runs a first fetch, so uploadTasks holds a list before pictures are attached. One
 * test checks that fetchUploadTasks keeps task objects it already holds and deletes queues whose
 * files are gone. The other checks that beginUpload reruns only the failed pictures and that only
 * a run with no failures completes and removes the task and its image rows.
 */
package dk.taltatix.isynfoto

import android.net.Uri
import androidx.room.Room
import dk.taltatix.isynfoto.TestSupport.context
import dk.taltatix.isynfoto.TestSupport.jpeg
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.models.ImageQueueUploadTaskStatus
import dk.taltatix.isynfoto.models.ImageTransferModel
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.persistence.ImageDatabase
import dk.taltatix.isynfoto.persistence.ImageQueueDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * Built directly, without an activity, so the tests call its methods themselves.
     */
    private val viewModel = MainViewModel()

    /**
     * Only the id and the type string vary between inspections; the other fields are fixed test
     * values.
     */
    private fun inspection(id: Long, type: String) = Inspection("3-31-$id-1", 3, 31, id, "Park Allé 2", 502, emptyList(), null, "", "Per Kjær", 1, type)

    /**
     * Each file is passed by its file URI and name, and the helper waits until the inspection's
     * task holds that many images, as attachImage stores them in the background.
     */
    private fun attach(inspection: Inspection, vararg files: File) {
        viewModel.attachImage(ArrayList(files.map { ImageTransferModel(Uri.fromFile(it), it.name, 1) }), inspection, context)
        waitFor("the task") { viewModel.uploadTasks.value?.any { it.imageQueue.inspectionId == inspection.id && it.images.size == files.size } == true }
    }

    /**
     * single fails on none or several tasks for the inspection, so a duplicated task shows up
     * here.
     */
    private fun task(inspectionId: Long) = viewModel.uploadTasks.value!!.single { it.imageQueue.inspectionId == inspectionId }

    @Before
    fun setUp() {
        signIn()
        viewModel.fetchUploadTasks(context)
        waitFor("the upload tasks") { viewModel.uploadTasks.value != null }
    }

    @Test
    fun knownTasksAreReusedAndQueuesWithoutFilesAreDeleted() {
        attach(inspection(1011, "MoveOut"), jpeg(File(context.cacheDir, "kept.jpg")))
        val gone = jpeg(File(context.cacheDir, "gone.jpg"))
        attach(inspection(1012, "Deficiency"), gone)
        val kept = task(1011)

        // With its file deleted and its task dropped from the list, the next fetch should find
        // queue 1012 without files and delete it.
        gone.delete()
        viewModel.uploadTasks.value!!.remove(task(1012))
        val before = viewModel.uploadTasks.value
        viewModel.fetchUploadTasks(context)
        // The fetch is done once uploadTasks holds a new list object.
        waitFor("the fetch") { viewModel.uploadTasks.value !== before }
        // Same object, not an equal copy: a task's run state survives a fetch.
        assertSame(kept, task(1011))
        val queues = Room.databaseBuilder(context, ImageQueueDatabase::class.java, "imagequeue_db").allowMainThreadQueries().build()
        assertEquals(listOf(1011L), queues.imageQueueDao().loadAll(3, 11, 7).map { it.inspectionId })
    }

    @Test
    fun aRetrySendsTheFailedPicturesAloneAndOnlyAFullRunCompletes() {
        val ok = jpeg(File(context.cacheDir, "ok.jpg"))
        val missing = jpeg(File(context.cacheDir, "missing.jpg"))
        attach(inspection(1010, "MoveIn"), ok, missing)
        // Deleted after attaching, so its upload fails while ok.jpg's succeeds.
        missing.delete()

        val task = task(1010)
        viewModel.beginUpload(task, context)
        waitFor("the run") { task.status == ImageQueueUploadTaskStatus.Failed }
        // Run of 2: 1 uploaded and 1 failed make progress (1 + 1) / 2 = 1.0, and one failure
        // leaves the status Failed.
        assertEquals(listOf(2, 1, 1, 1.0), listOf(task.queueCount, task.uploadedCount, task.failedCount, task.progress))

        viewModel.beginUpload(task, context)
        // The retry sends only the failed image, so queueCount is 1; the file is still missing, so
        // it fails again and images ends empty.
        waitFor("the retry") { task.queueCount == 1 && task.status == ImageQueueUploadTaskStatus.Failed && task.images.isEmpty() }
        // The first run's upload is not carried over: 0 uploaded, 1 failed.
        assertEquals(listOf(1, 0, 1), listOf(task.queueCount, task.uploadedCount, task.failedCount))

        // The file is written again, so the third run sends 1 of 1 and completes.
        jpeg(missing)
        viewModel.beginUpload(task, context)
        waitFor("the completed run") { task.status == ImageQueueUploadTaskStatus.Completed }
        assertEquals(listOf(1, 1, 0), listOf(task.queueCount, task.uploadedCount, task.failedCount))
        // A completed task leaves the list, and its queue's rows leave image_db.
        waitFor("the removed task") { viewModel.uploadTasks.value!!.none { it.imageQueue.inspectionId == 1010L } }
        val images = Room.databaseBuilder(context, ImageDatabase::class.java, "image_db").allowMainThreadQueries().build()
        assertTrue(images.imageDao().loadAllForQueue(task.imageQueue.uid).isEmpty())
    }
}
