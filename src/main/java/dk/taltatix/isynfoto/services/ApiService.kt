/*
 * Sends JSON requests over OkHttp to a server chosen by build type and hands the decoded results
 * to a listener. The constructor turns the {env} placeholder in baseAddress into a build-specific
 * prefix, applies the optional host override and builds the one client that every request from
 * this instance shares. get and post queue asynchronous calls, decode the body into
 * JsonResponse<TOut>, then call onSuccess or onFailure based on the HTTP status and the success
 * flag. Authenticated requests read the token from App.user each time one is built.
 */
package dk.taltatix.isynfoto.services

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.BuildConfig
import dk.taltatix.isynfoto.models.JsonResponse
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

abstract class ApiService(var baseAddress: String) {
  internal lateinit var client: OkHttpClient

  init {
    // The build type is compared in lower case, so any other type throws while the object is being
    // built, and no instance comes into being.
    baseAddress = when {
      BuildConfig.BUILD_TYPE.toLowerCase() == "debug" -> baseAddress.replace("{env}", "stage-")
      BuildConfig.BUILD_TYPE.toLowerCase() == "beta" -> baseAddress.replace("{env}", "beta-")
      BuildConfig.BUILD_TYPE.toLowerCase() == "release" -> baseAddress.replace("{env}", "")
      else -> throw Exception("Could not detect environment for build type ${BuildConfig.BUILD_TYPE}")
    }
    // The JVM property isynfoto.server (e.g. http://127.0.0.1:8089), when set, replaces the scheme and host.
    System.getProperty("isynfoto.server")?.let { baseAddress = baseAddress.replace(Regex("^https://[^/]+"), it) }

    // Setup http client
    val clientBuilder = OkHttpClient.Builder().apply {
      connectTimeout(60, TimeUnit.SECONDS)
      writeTimeout(60, TimeUnit.SECONDS)
      readTimeout(60, TimeUnit.SECONDS)
    }

    // Each of the three timeouts is 60 seconds.
    client = clientBuilder.build()
  }

  /**
   * With no signed-in user this returns an empty string, so the header still goes out as
   * "AuthToken " followed by nothing.
   */
  internal fun getToken() = App.user?.accessToken ?: ""

  internal fun setupGetRequest(url: String, useAuthentication: Boolean): Request {
    val request = Request.Builder().apply {
      // The path is joined to baseAddress by plain string concatenation, so exactly one side must
      // supply the separating slash.
      url(baseAddress.plus(url))
      addHeader("Accept", "application/json")
      addHeader("Content-Type", "application/json")

      if (useAuthentication) addHeader("Authorization", "AuthToken ${getToken()}")
    }

    return request.build()
  }

  private fun <TIn: Serializable> setupPostRequest(url: String, payload: TIn, useAuthentication: Boolean): Request {
    val jsonAsString = Gson().toJson(payload)
    val body = jsonAsString.toRequestBody(MEDIA_TYPE_JSON);
    val request = Request.Builder().apply {
      url(baseAddress.plus(url))
      addHeader("Accept", "application/json")
      addHeader("Content-Type", "application/json")
      post(body)

      if (useAuthentication) addHeader("Authorization", "AuthToken ${getToken()}")
    }

    return request.build()
  }

  /**
   * Inline and reified so decode can build the full JsonResponse<TOut> type at runtime. As in
   * post, every failure path reaches listener.onFailure.
   */
  internal inline fun <reified TOut: Serializable> get(url: String, listener: OnResponseListener<TOut>, useAuthentication: Boolean = true) {
    val request = setupGetRequest(url, useAuthentication)
    val call = client.newCall(request)

    // OkHttp runs these callbacks on its own background thread, so the listener is called off the
    // main thread.
    call.enqueue(object : okhttp3.Callback {
      override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        listener.onFailure(e.message)
      }

      override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()

        // The body is decoded only when the status is 2xx and the body is non-null; otherwise
        // onFailure gets the HTTP reason phrase.
        if (response.isSuccessful && body != null) {
          val jsonObject: JsonResponse<TOut> = decode(body)

          // A 2xx reply can still report success = false, and then the server's own message goes
          // to onFailure.
          if (jsonObject.success) {
            Log.d("ApiService", "success: ${jsonObject.data}")
            listener.onSuccess(jsonObject.data)
          }
          else {
            Log.d("ApiService", "fail: ${jsonObject.message}")
            listener.onFailure(jsonObject.message)
          }
        }
        else {
          listener.onFailure(response.message)
        }
      }

    })
  }

  /**
   * Every failure path reaches listener.onFailure: network errors, non-2xx responses,
   * a missing body, and success = false.
   */
  internal inline fun <reified TOut: Serializable> post(url: String, payload: Serializable, listener: OnResponseListener<TOut>, useAuthentication: Boolean = true) {
    val json = encode(payload)
    // The media type sets a UTF-8 charset, so the payload is encoded as UTF-8 bytes.
    val body = json.toRequestBody(MEDIA_TYPE_JSON)
    val request = Request.Builder().apply {
      url(baseAddress.plus(url))
      addHeader("Accept", "application/json")
      addHeader("Content-Type", "application/json")
      post(body)

      if (useAuthentication) addHeader("Authorization", "AuthToken ${getToken()}")
    }.build()

    val call = client.newCall(request)
    call.enqueue(object : okhttp3.Callback {
      override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        listener.onFailure(e.message)
      }

      override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()

        if (response.isSuccessful && body != null) {
          val jsonObject: JsonResponse<TOut> = decode(body)

          if (jsonObject.success) {
            Log.d("ApiService", "success: ${jsonObject.data}")
            listener.onSuccess(jsonObject.data)
          }
          else {
            Log.d("ApiService", "fail: ${jsonObject.message}")
            listener.onFailure(jsonObject.message)
          }
        }
        else {
          listener.onFailure(response.message)
        }
      }

    })
  }

  private fun <T> encode(data: T) = Gson().toJson(data)

  private inline fun <reified T: Serializable> decode(json: String): JsonResponse<T> {
    // getParameterized builds JsonResponse<T> at runtime, so Gson fills data as T instead of a
    // generic map; type arguments inside T itself are erased by T::class.java.
    val typeToken = TypeToken.getParameterized(JsonResponse::class.java, T::class.java)
    return Gson().fromJson<JsonResponse<T>>(json, typeToken.type)
  }

  companion object {
    /**
     * One shared media type serves every request body.
     */
    val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
  }
}
