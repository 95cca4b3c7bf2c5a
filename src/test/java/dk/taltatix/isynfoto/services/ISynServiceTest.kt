/*
 * Checks how ISynService.uploadImage prepares a picture before it reaches the stub server from
 * TestSupport. Pictures above the signed-in user's limit are re-encoded smaller and keep their
 * EXIF orientation. Smaller pictures are sent byte for byte, and an answer that is not JSON ends
 * in onFailure. Uploads finish asynchronously, so each call waits with waitFor on a value the
 * listener sets before reading what arrived.
 */
package dk.taltatix.isynfoto.services

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import dk.taltatix.isynfoto.TestSupport.context
import dk.taltatix.isynfoto.TestSupport.jpeg
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.TestSupport.withPlainTextServer
import dk.taltatix.isynfoto.models.ISynImageFile
import dk.taltatix.isynfoto.models.inspection.InspectionType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ISynServiceTest {

    /**
     * Uploads through the shared instance and returns the bytes the stub stored under the id given
     * to onSuccess. A failure throws, which ends the test with its message.
     */
    private fun upload(file: File): ByteArray {
        var id: Long? = null
        ISynService.instance.uploadImage(ISynImageFile(InspectionType.Deficiency, 1009, 3, 30, 401, 1, 8, 0, file.name, Uri.fromFile(file).toString()), context,
            object : OnResponseListener<Long> {
                override fun onSuccess(result: Long) { id = result }
                override fun onFailure(message: String?) = throw AssertionError(message)
            })
        waitFor("the upload") { id != null }
        // The pictures are read while holding the stub's monitor. single also requires exactly one
        // picture with that id.
        return synchronized(stub) { stub.pictures.single { it.imageId == id }.bytes }
    }

    @Test
    fun picturesAboveTheUsersMegapixelLimitAreScaledDownWithTheirExif() {
        // The user's limit is 2 megapixels
        signIn()
        val large = jpeg(File(context.cacheDir, "large.jpg"), 2400, 1600)
        // Orientation "6" is written into the file so the test can see it survive the re-encoding.
        ExifInterface(large.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val sent = upload(large)
        val image = ImageIO.read(ByteArrayInputStream(sent))
        // Scaled to the limit, give or take the rounding of the sides
        assertEquals(2_000_000.0, (image.width * image.height).toDouble(), 2_000.0)
        assertEquals(1.5, image.width.toDouble() / image.height, 0.01)
        assertEquals("6", ExifInterface(ByteArrayInputStream(sent)).getAttribute(ExifInterface.TAG_ORIENTATION))

        val small = jpeg(File(context.cacheDir, "small.jpg"), 1200, 900)
        // 1200 × 900 is 1.08 megapixels, under the limit, so the sent bytes equal the file
        // exactly.
        assertArrayEquals(small.readBytes(), upload(small))

        // An answer that is not JSON fails the upload
        var failure: String? = null
        // A fresh ISynService runs inside withPlainTextServer, which answers status 200 with the
        // body "OK". A null failure message is stored as "" so waitFor can still see that
        // onFailure ran.
        withPlainTextServer(200, "OK") {
            ISynService().uploadImage(ISynImageFile(InspectionType.Deficiency, 1009, 3, 30, 401, 1, 8, 0, "", Uri.fromFile(small).toString()), context,
                object : OnResponseListener<Long> {
                    override fun onSuccess(result: Long) = throw AssertionError("uploaded")
                    override fun onFailure(message: String?) { failure = message ?: "" }
                })
            waitFor("the failure") { failure != null }
        }
    }
}
