/*
 * Base for JSON REST clients built on OkHttp. The constructor resolves the base address for the
 * build type and builds one client with 60-second timeouts. get and post append a relative path to
 * that address, optionally add the current user's token, and enqueue the call asynchronously. Each
 * outcome is reported through an OnResponseListener on OkHttp's background threads, not the
 * caller's. Success bodies are decoded with Gson into the reified type, and error bodies through
 * JsonErrorResponse.
 */
package dk.taltatix.isynfoto.services

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.BuildConfig
import dk.taltatix.isynfoto.models.JsonErrorResponse

import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

abstract class ApiServiceV2(baseAddress: String) {
    var baseAddress: String
    internal lateinit var client: OkHttpClient

    /**
     * Read again for each request, so a later login or logout applies to the next call; with no
     * user the header is just "AuthToken " followed by nothing.
     */
    private val token: String
        get() {
            return App.user?.accessToken ?: ""
        }

    init {
        // Fill the {env} placeholder of the address according to the build type
        var ba = baseAddress
        ba = when {
            BuildConfig.BUILD_TYPE.toLowerCase() == "debug" -> ba.replace("{env}", "stage-")

            BuildConfig.BUILD_TYPE.toLowerCase() == "beta" -> ba.replace("{env}", "beta-")

            BuildConfig.BUILD_TYPE.toLowerCase() == "release" -> ba.replace("{env}", "")

            else -> throw Exception("Could not detect environment for build type " + BuildConfig.BUILD_TYPE)
        }
        // The JVM property isynfoto.server (e.g. http://127.0.0.1:8089), when set, replaces the scheme and host.
        System.getProperty("isynfoto.server")?.let { ba = ba.replace(Regex("^https://[^/]+"), it) }

        this.baseAddress = ba

        val builder = OkHttpClient.Builder()

        builder.connectTimeout(60, TimeUnit.SECONDS)
        builder.writeTimeout(60, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)

        // Assigned here in init, so the lateinit client is always ready before get or post runs.
        client = builder.build()
    }

    /**
     * The path is concatenated as is, so the slash between baseAddress and url must come from one
     * of them.
     */
    private fun setupGetRequest(url: String, useAuthentication: Boolean): Request {
        val builder = Request.Builder()
                .url(baseAddress + url)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")

        if (useAuthentication)
            builder.addHeader("Authorization", "AuthToken " + token)

        return builder.build()
    }

    /**
     * The payload is serialized with Gson into a UTF-8 JSON body, the same way as encode.
     */
    private fun <TIn : Serializable> setupPostRequest(url: String, payload: TIn, useAuthentication: Boolean): Request {
        val json = encode(payload)
        val body = json.toRequestBody(MEDIA_TYPE_JSON)

        val builder = Request.Builder()
                .url(baseAddress + url)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .post(body)

        if (useAuthentication)
            builder.addHeader("Authorization", "AuthToken " + token)

        return builder.build()
    }

    companion object {
        val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Inline and reified so decode knows TOut at runtime; network errors reach onFailure with the
     * exception's message, which may be null.
     */
    internal inline fun <reified TOut : Serializable> get(url: String, listener: OnResponseListener<TOut?>, useAuthentication: Boolean = true) {
        val request = setupGetRequest(url, useAuthentication)

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body into memory; a missing body is reported as "No
                // body" whatever the status code.
                val json = response.body?.string()

                if (json != null) {
                    if (response.isSuccessful) {
                        val dataObj = decode<TOut>(json)

                        Log.d("ApiService", "success: " +  dataObj.toString())

                        listener.onSuccess(dataObj)

                    } else {
                        // A non-2xx body is parsed as JsonErrorResponse; the listener may get a
                        // null message, also when the body is not JSON.
                        listener.onFailure(try { decode<JsonErrorResponse>(json)?.message } catch (e: JsonParseException) { null })
                    }
                } else {
                    listener.onFailure("No body")
                }
            }
        })
    }

    /**
     * Same flow as get, but payload is sent as a JSON body while TOut only describes the expected
     * response.
     */
    internal inline fun <reified TOut : Serializable> post(url: String, payload: Serializable, listener: OnResponseListener<TOut?>, useAuthentication: Boolean = true) {
        val request = setupPostRequest(url, payload, useAuthentication)

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()

                if (json != null) {
                    if (response.isSuccessful) {
                        val dataObj = decode<TOut>(json)

                        Log.d("ApiService", "success: " + dataObj.toString())

                        listener.onSuccess(dataObj)
                    } else {
                        listener.onFailure(try { decode<JsonErrorResponse>(json)?.message } catch (e: JsonParseException) { null })
                    }
                } else {
                    listener.onFailure("No body")
                }
            }
        })
    }

    /**
     * A new Gson is created per call; the runtime class of data drives serialization.
     */
    private fun <T> encode(data: T): String {
        return Gson().toJson(data)
    }

    /**
     * T::class.java drops type arguments, so TOut should be a concrete class; a generic type such
     * as a list would lose its element type.
     */
    private inline fun <reified T : Serializable> decode(json: String): T {
        return Gson().fromJson<T>(json, T::class.java)
    }

}
