/*
 * Sends inspection queries to a backend over OkHttp and hands the decoded results to a caller's
 * listener. Each public method builds a request and enqueues it asynchronously, so it returns
 * before any reply arrives. getInspections posts the Filter as JSON, while the other three build a
 * GET through the inherited setupGetRequest. Each callback reads the body once and decodes it as a
 * JsonResponse envelope typed with the expected model. It then calls onSuccess with the envelope's
 * data, or onFailure with a message taken from the envelope, the HTTP status or the IOException.
 */
package dk.taltatix.isynfoto.services

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dk.taltatix.isynfoto.models.InspectionListGroupModel
import dk.taltatix.isynfoto.models.InspectionListItemModel
import dk.taltatix.isynfoto.models.JsonResponse
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.models.inspection.InspectionImage
import dk.taltatix.isynfoto.models.inspection.InspectionType

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class AppService : ApiService(baseAddress = "https://{env}inspections.example") {

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first accesses all get the same
         * object that HOLDER builds.
         */
        val instance: AppService by lazy { HOLDER.INSTANCE }
    }

    private object HOLDER {
        val INSTANCE = AppService()
    }

    fun getInspections(filter: Filter, listener: OnResponseListener<InspectionListGroupModel>) {
        // Gson serializes the filter by reflection, so its field names become the JSON keys the
        // server receives.
        val json = Gson().toJson(filter)
        val body = json.toRequestBody(MEDIA_TYPE_JSON)

        val request = Request.Builder()
            .url("$baseAddress/V1/Inspections/GetInspections")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .post(body)

        // The token is sent under the AuthToken scheme, as "AuthToken " followed by whatever
        // getToken returns.
        request.addHeader("Authorization", "AuthToken ${getToken()}")

        val call = request.build()

        // OkHttp runs these callbacks on its own background thread, so the listener is never
        // called on the Android main thread from here.
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network error, timeout or cancellation ends here, and e.message may be null,
                // so the listener can receive a null message.
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // string() consumes the body stream, so the body is read exactly once and the
                // local copy is used afterwards.
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    // Because of type erasure, Gson needs the full
                    // JsonResponse<InspectionListGroupModel> type built at runtime; otherwise data
                    // would be decoded as a generic map rather than the model.
                    val type = TypeToken.getParameterized(JsonResponse::class.java, InspectionListGroupModel::class.java)
                    val data: JsonResponse<InspectionListGroupModel> = Gson().fromJson(body, type.type)
                    // An HTTP 2xx reply can still carry a logical failure, which the envelope's
                    // success flag reports.
                    if (data.success) {
                        Log.d("ApiService", "success: ${data.data}")
                        listener.onSuccess(data.data)
                    } else {
                        Log.d("ApiService", "fail: ${data.message}")
                        listener.onFailure(data.message)
                    }
                } else {
                    // A non-2xx status or a missing body reports the HTTP reason phrase, which can
                    // be empty when the server sends none.
                    listener.onFailure(response.message)
                }
            }
        })
    }

    fun searchForInspections(searchString: String, listener: OnResponseListener<InspectionListItemModel>) {
        // URLEncoder uses form encoding, so "Main St 5" becomes "Main+St+5" and characters such as
        // & or = cannot split the query string.
        val path = "/V1/Inspections/GetInspectionsBySearch?searchString=${URLEncoder.encode(searchString, "UTF-8")}"
        val request = setupGetRequest(path, true)

        client.newCall(request).enqueue( object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    val type = TypeToken.getParameterized(JsonResponse::class.java, InspectionListItemModel::class.java)
                    val data: JsonResponse<InspectionListItemModel> = Gson().fromJson(body, type.type)
                    if (data.success) {
                        Log.d("ApiService", "success: ${data.data}")
                        listener.onSuccess(data.data)
                    } else {
                        Log.d("ApiService", "fail: ${data.message}")
                        listener.onFailure(data.message)
                    }
                } else {
                    listener.onFailure(response.message)
                }
            }
        })
    }

    fun getInspection(inspectionId: Long, inspectionType: InspectionType, listener: OnResponseListener<Inspection>) {
        // Neither value is URL-encoded; the Long is plain digits, and inspectionType is inserted
        // through its toString.
        val path = "/V1/Inspections/GetInspection?inspectionId=$inspectionId&inspectionType=$inspectionType"
        val request = setupGetRequest(path, true)

        client.newCall(request).enqueue( object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    // The envelope is typed with Inspection, so data holds a single decoded
                    // inspection object.
                    val type = TypeToken.getParameterized(JsonResponse::class.java, Inspection::class.java)
                    val data: JsonResponse<Inspection> = Gson().fromJson(body, type.type)
                    if (data.success) {
                        Log.d("ApiService", "success: ${data.data}")
                        listener.onSuccess(data.data)
                    } else {
                        Log.d("ApiService", "fail: ${data.message}")
                        listener.onFailure(data.message)
                    }
                } else {
                    listener.onFailure(response.message)
                }
            }
        })
    }

    fun getInspectionImages(inspectionId: Long, inspectionType: InspectionType, listener: OnResponseListener<InspectionImage>) {
        val path = "/V1/Inspections/GetInspectionImages?inspectionId=$inspectionId&inspectionType=$inspectionType"
        val request = setupGetRequest(path, true)

        client.newCall(request).enqueue( object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    // The payload type is InspectionImage, which matches the listener's type
                    // parameter; routing of results follows the same rules as the other methods.
                    val type = TypeToken.getParameterized(JsonResponse::class.java, InspectionImage::class.java)
                    val data: JsonResponse<InspectionImage> = Gson().fromJson(body, type.type)
                    if (data.success) {
                        Log.d("ApiService", "success: ${data.data}")
                        listener.onSuccess(data.data)
                    } else {
                        Log.d("ApiService", "fail: ${data.message}")
                        listener.onFailure(data.message)
                    }
                } else {
                    listener.onFailure(response.message)
                }
            }
        })
    }
}
