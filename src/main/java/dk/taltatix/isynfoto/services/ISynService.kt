/*
 * Uploads an inspection photo to the inspection API and reports the id the server assigns through
 * a listener. One shared instance, built on first use, picks its base address from the build type.
 * An upload resolves the Uri to a file, shrinks the image to the user's megapixel limit while
 * keeping its EXIF tags, posts it with the inspection fields, and decodes the JSON envelope.
 */
package dk.taltatix.isynfoto.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.BuildConfig
import dk.taltatix.isynfoto.helpers.FileHelper
import dk.taltatix.isynfoto.models.ISynImageFile
import dk.taltatix.isynfoto.models.JsonResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.File
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.sqrt

class ISynService {
    
    private var baseAddress = "https://{env}api.inspection.example"
    private var client: OkHttpClient

    private fun getToken(): String {
        return App.user?.accessToken ?: ""
    }

    /**
     * Runs once, on the first read of instance; an unknown build type throws here, so no instance
     * can be obtained in that build.
     */
    init {
        val buildType = BuildConfig.BUILD_TYPE.lowercase()

        // The API host prefix depends on the build type
        baseAddress = when (buildType) {
            "debug" -> baseAddress.replace("{env}", "stage-")
            "beta" -> baseAddress.replace("{env}", "beta-")
            "release" -> baseAddress.replace("{env}", "")
            else -> throw Exception("Could not detect environment for build type ${BuildConfig.BUILD_TYPE}")
        }
        // The JVM property isynfoto.server (e.g. http://127.0.0.1:8089), when set, replaces the scheme and host.
        System.getProperty("isynfoto.server")?.let { baseAddress = baseAddress.replace(Regex("^https://[^/]+"), it) }

        val builder = OkHttpClient.Builder()
        builder.connectTimeout(60, TimeUnit.SECONDS)
        builder.writeTimeout(60, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        client = builder.build()
    }

    /**
     * Holds the single instance; the companion's lazy delegate reads it once, and lazy
     * synchronizes that first read by default.
     */
    private object HOLDER {
        val INSTANCE = ISynService()
    }

    companion object {
        val instance: ISynService by lazy { HOLDER.INSTANCE }
    }

    /**
     * Failures found before sending reach the listener on the caller's thread; server results
     * arrive later on OkHttp's worker thread, so a listener that touches views has to hand off to
     * the main thread.
     */
    fun uploadImage(imageFile: ISynImageFile, context: Context, listener: OnResponseListener<Long>) {
        val imageUri = imageFile.imageUri
        val path = FileHelper.getRealPathFromUri(context, Uri.parse(imageUri))
        if (path.isNullOrBlank()) {
            listener.onFailure("No image found")
            return
        }

        val file = File(path)

        val result = resizeImage(context, file) ?: return
        // A null file means decoding failed or a resize step threw; a file already under the pixel
        // limit is sent unchanged.
        val resizedImageFile = result.first ?: return listener.onFailure("File not found")

        val newFileRequestBody = resizedImageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())

        // Each upload gets a random jpeg name, so no device file name is sent.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "${UUID.randomUUID()}.jpeg", newFileRequestBody)
            .addFormDataPart("inspectionType", imageFile.inspectionType.toString())
            .addFormDataPart("inspectionId", "${imageFile.inspectionId}")
            .addFormDataPart("companyId", "${imageFile.companyId}")
            .addFormDataPart("departmentId", "${imageFile.departmentId}")
            .addFormDataPart("leaseId", "${imageFile.leaseId}")
            .addFormDataPart("tenantId", "${imageFile.tenantId}")
            .addFormDataPart("roomId", "${imageFile.roomId}")
            .addFormDataPart("referenceId", "0")
            .addFormDataPart("comment", imageFile.comment)
            .build()

        val request = Request.Builder()
            .url("${baseAddress}/V1/Image/Upload")
            .addHeader("Authorization", "AuthToken ${App.user?.accessToken}")
            .addHeader("Content-Type", "multipart/form-data boundary=" + requestBody.boundary)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {

                    // A body that is not valid JSON for the envelope is reported as a failure with
                    // the parser's message rather than thrown on the worker thread.
                    val json = try { decode<Long>(body) } catch (e: JsonParseException) { return listener.onFailure(e.message) }

                    if (json.success) {
                        val data = json.data
                        Log.d("ISynService", "success: $data")
                        listener.onSuccess(data)
                    } else {
                        Log.d("ISynService", "fail: ${json.message}")
                        listener.onFailure(json.message)
                    }
                } else {
                    // For a non-2xx status or a missing body, the HTTP status message is passed
                    // on, not any text from the body.
                    listener.onFailure(response.message)
                }
            }
        })
    }

    /**
     * Returns as first the original file when it fits the user's megapixel setting, a scaled JPEG
     * copy when it does not, or null when decoding fails or any step throws.
     */
    private fun resizeImage(context: Context, file: File): Pair<File?, Boolean>?  {
        try {
            // Defaults are 5 megapixels and quality 95; imageQuality is a fraction, so a setting
            // of 0.8 gives JPEG quality 80.
            val megapixel = App.user?.userSettings?.megapixel ?: 5
            val imageQuality = App.user?.userSettings?.imageQuality?.let { (it * 100).toInt() } ?: 95
            val maxPixels = megapixel * 1000000

            // Tags are read first because the decoded bitmap carries no EXIF and the compressed
            // copy is written without them.
            val exif = ExifInterface(file.absolutePath)
            val exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)
            val exifLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
            val exifLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
            val exifAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
            val exifDatetimeDigitized = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)

            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return Pair(null, false)
            val isLandscape = isImageLandscape(bitmap.width, bitmap.height)

            // Landscape sides are swapped so the math treats the short side as width; the scaling
            // call swaps them back.
            val orgWidth = if (isLandscape) bitmap.height.toDouble() else bitmap.width.toDouble()
            val orgHeight = if (isLandscape) bitmap.width.toDouble() else bitmap.height.toDouble()

            return if (orgWidth * orgHeight <= maxPixels) {
                Pair(file, false)
            } else {
                // Example: a 4000x3000 landscape photo gives orgWidth 3000 and orgHeight 4000, 12M
                // pixels over a 5M limit; fraction is 1.333, newW is sqrt(5,000,000 / 1.333)
                // rounded to 1936, newH is 2581, and the landscape branch scales to 2581x1936,
                // about 5M pixels.
                val fraction = orgHeight / orgWidth
                val newW = sqrt(maxPixels / fraction).roundToInt()
                val newH = (newW * fraction).roundToInt()

                val resizedBitmapImage = if (isLandscape) Bitmap.createScaledBitmap(bitmap, newH, newW, true)
                    else Bitmap.createScaledBitmap(bitmap, newW, newH, true)

                // The copy goes to the app's private files directory under the original name, so
                // filePath below is rebuilt from filesDir and that name.
                val out = context.openFileOutput(file.name, Context.MODE_PRIVATE)
                resizedBitmapImage.compress(Bitmap.CompressFormat.JPEG, imageQuality, out)

                out.close()

                val filePath = context.filesDir.absolutePath + File.separator + file.name

                // Written after the stream is closed so the tags land in the finished JPEG.
                writeExifToFile(
                    filePath,
                    exifOrientation,
                    exifLatitude,
                    exifLongitude,
                    exifAltitude,
                    exifDatetimeDigitized
                )

                val newFile = File(filePath)

                Pair(newFile, false)
            }
        } catch (ex: Exception) {
            return Pair(null, false)
        }
    }

    /**
     * Copies only tags that were present and rewrites the file in place; an error from
     * saveAttributes propagates into resizeImage's catch.
     */
    private fun writeExifToFile(filePath: String, exifOrientation: String?, exifLatitude: String?, exifLongitude: String?, exifAltitude: String?, exifDatetimeDigitized: String?) {
        val exif = ExifInterface(filePath)
        exifOrientation?.let { exif.setAttribute(ExifInterface.TAG_ORIENTATION, it) }
        exifLatitude?.let { exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, it) }
        exifLongitude?.let { exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, it) }
        exifAltitude?.let { exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, it) }
        exifDatetimeDigitized?.let { exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, it) }
        exif.saveAttributes()
    }


    /**
     * Reified T lets the full JsonResponse<T> type be built at runtime, so Gson parses data as T
     * rather than as a generic number or map.
     */
    private inline fun <reified T : Serializable> decode(json: String): JsonResponse<T> {
        val typeToken = TypeToken.getParameterized(JsonResponse::class.java, T::class.java)
        return Gson().fromJson(json, typeToken.type)
    }
    /**
     * True when width is at least height, so a square image counts as landscape.
     */
    private fun isImageLandscape(width: Int, height: Int): Boolean {
        return if (width > height) {
            true
        } else width >= height
    }
}
