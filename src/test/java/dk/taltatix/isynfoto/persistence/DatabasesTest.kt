/*
 * Exercises the two Room databases behind queued uploads through their DAOs. They are built on
 * their named files with main-thread queries allowed, so the test can call them directly.
 * ImageQueue rows are looked up by inspection numbers and user. Image rows point to a queue by its
 * id and are listed per queue, removed by uri, or deleted by entity.
 */
package dk.taltatix.isynfoto.persistence

import androidx.room.Room
import dk.taltatix.isynfoto.TestSupport.context
import dk.taltatix.isynfoto.persistence.entities.Image
import dk.taltatix.isynfoto.persistence.entities.ImageQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabasesTest {

    @Test
    fun queuesAreFoundByInspectionAndUser() {
        val dao = Room.databaseBuilder(context, ImageQueueDatabase::class.java, "imagequeue_db").allowMainThreadQueries().build().imageQueueDao()
        val ids = dao.insertAll(
            ImageQueue(0, 1001, 3, 11, 7, 1, 10, 101, 1, "Vej 1", "MoveIn", "1-10-101-1"),
            ImageQueue(0, 1002, 3, 11, 8, 1, 10, 102, 4, "Vej 2", "MoveOut", "1-10-102-4")
        )
        // A uid of 0 lets Room assign the keys, so the two new rows get 1 and 2.
        assertEquals(listOf(1L, 2L), ids)
        // loadForInspection matches three numbers plus the user. Row one matches 3, 11, 7 with
        // user 1002 nowhere, so that lookup gives null.
        assertEquals("Vej 1", dao.loadForInspection(3, 11, 7, 1001)!!.address)
        assertNull(dao.loadForInspection(3, 11, 7, 1002))
        // loadAll takes only the three numbers, so 3, 11, 8 finds just the second row, whose uid
        // is 2.
        assertEquals(listOf(2L), dao.loadAll(3, 11, 8).map { it.uid })

        dao.delete(dao.loadForInspection(3, 11, 7, 1001)!!)
        assertEquals(emptyList<ImageQueue>(), dao.loadAll(3, 11, 7))
    }

    @Test
    fun imagesAreLoadedRemovedByUriAndDeletedPerQueue() {
        val dao = Room.databaseBuilder(context, ImageDatabase::class.java, "image_db").allowMainThreadQueries().build().imageDao()
        // The queue lives in the other database file
        val ids = dao.insertAll(Image(0, 4, "file:///a.jpg", "a", 1), Image(0, 4, "file:///b.jpg", "b", 2), Image(0, 5, "file:///a.jpg", "c", 0))
        // Queue 4 holds "a" and "b" in insert order. Queue 5 holds "c" with the same uri as "a".
        assertEquals(listOf("a", "b"), dao.loadAllForQueue(4).map { it.note })

        // removeImage matches both the queue and the uri, so "c" in queue 5 survives although its
        // uri is the same.
        dao.removeImage(4, "file:///a.jpg")
        assertEquals(listOf("b"), dao.loadAllForQueue(4).map { it.note })
        assertEquals(listOf("c"), dao.loadAllForQueue(5).map { it.note })

        // Every field but the key is blank, yet row "b" goes, because a Room delete by entity
        // matches on the primary key.
        dao.delete(Image(ids[1], 0, "", "", 0))
        assertEquals(emptyList<Image>(), dao.loadAllForQueue(4))
    }
}
