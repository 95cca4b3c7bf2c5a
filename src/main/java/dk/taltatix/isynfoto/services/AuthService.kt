package dk.taltatix.isynfoto.services

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import dk.taltatix.isynfoto.models.JsonErrorResponse
import dk.taltatix.isynfoto.models.LoginRequest
import dk.taltatix.isynfoto.models.User

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class AuthService: ApiServiceV2(baseAddress = "https://{env}login.example") {

    fun login(username: String, password: String, domain: String, listener: OnResponseListener<User>) {
        val loginRequest = LoginRequest(username, password, domain)
        val json = Gson().toJson(loginRequest)
        val body = json.toRequestBody(MEDIA_TYPE_JSON)

        val request = Request.Builder()
            .url("$baseAddress/V1/Auth/Login")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                listener.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                // This is checked before the status, so the User parse and the error parse below
                // both have text to read.
                if(body == null) {
                    listener.onFailure("No body")
                    return
                }

                // The login reply has no JsonResponse envelope. Success is judged by HTTP status
                // alone, and the body is the User itself.
                if (response.isSuccessful) {
                    // A page that is not JSON, such as a Wi-Fi login page, is a failure with no message.
                    val user = try { Gson().fromJson(body, User::class.java) } catch (e: JsonParseException) { return listener.onFailure(null) }
                    Log.d("ApiService", "success: $user")
                    listener.onSuccess(user)
                } else {
                    // Gson returns null for an empty body, hence the safe call; a body that is not
                    // JSON, such as a gateway's error page, gives null too. The listener then
                    // receives a null message.
                    val error = try { Gson().fromJson(body, JsonErrorResponse::class.java) } catch (e: JsonParseException) { null }
                    listener.onFailure(error?.message)
                }
            }
        })
    }

}
