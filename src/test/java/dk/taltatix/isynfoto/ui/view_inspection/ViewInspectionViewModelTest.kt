/*
 * Drives ViewInspectionViewModel under Robolectric with one fixed inspection holding rooms 1 and
 * 2, plus server and local pictures. It then checks the groups that setupImages publishes to
 * displayImages and the showEmptyImageState flag, once grouped by room (argument true) and once
 * flat (false).
 */
package dk.taltatix.isynfoto.ui.view_inspection

import android.app.Activity
import dk.taltatix.isynfoto.models.LocalImageModel
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.models.inspection.InspectionImage
import dk.taltatix.isynfoto.models.inspection.InspectionImageItem
import dk.taltatix.isynfoto.models.inspection.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewInspectionViewModelTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Each argument is a room id. Item ids count from 1 while notes use the zero-based position,
     * so serverImages(2, 9, 1) gives server 0 in room 2, server 1 in room 9 and server 2 in room
     * 1.
     */
    private fun serverImages(vararg rooms: Int) = InspectionImage().apply {
        rooms.forEachIndexed { i, room -> add(InspectionImageItem(i + 1, "server $i", room, emptyList())) }
    }

    private fun viewModel(images: InspectionImage, local: List<LocalImageModel>) = ViewInspectionViewModel().apply {
        inspection.value = Inspection("1-1-1-1", 1, 1, 5, "Vej 1", 1, listOf(Room("Køkken", 1), Room("Stue", 2)), null, "", "A", 1, "MoveIn")
        this.images.value = images
        localImages.value = ArrayList(local)
    }

    private fun ViewInspectionViewModel.groups() = displayImages.value!!.map { group -> group.title to group.images.map { it.note } }

    @Test
    fun byRoomGroupsByRoomNameSortedByRoomIdWithAPlaceholderRoom() {
        // Room 9 is not one of the inspection's rooms, so its picture is expected in the
        // placeholder group, which gets room id 0 and comes first. The local picture follows the
        // server picture in Køkken.
        val viewModel = viewModel(serverImages(2, 9, 1), listOf(LocalImageModel(7, "local", 1, "file:///a.jpg", false, 1)))
        viewModel.setupImages(true, activity)
        assertEquals(listOf(
            "Intet rum" to listOf("server 1"),
            "Køkken" to listOf("server 2", "local"),
            "Stue" to listOf("server 0")
        ), viewModel.groups())
        assertEquals(listOf(0, 1, 2), viewModel.displayImages.value!!.map { it.roomId })
        assertEquals(false, viewModel.showEmptyImageState.value)
    }

    @Test
    fun flatPutsEveryPictureInOneGroupAndNoPicturesShowTheEmptyState() {
        val viewModel = viewModel(serverImages(2, 9), listOf(LocalImageModel(7, "local", 1, "file:///a.jpg", true, 1)))
        viewModel.setupImages(false, activity)
        assertEquals(listOf("Billeder" to listOf("server 0", "server 1", "local")), viewModel.groups())
        // Flat mode still names each picture's room, and room 9 gets the placeholder name.
        assertEquals(listOf("Stue", "Intet rum", "Køkken"), viewModel.displayImages.value!![0].images.map { it.roomName })

        val empty = viewModel(serverImages(), emptyList())
        empty.setupImages(false, activity)
        assertTrue(empty.showEmptyImageState.value!!)
        assertEquals(0, empty.displayImages.value!!.size)
    }
}
