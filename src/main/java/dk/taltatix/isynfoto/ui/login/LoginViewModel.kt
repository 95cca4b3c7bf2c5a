/*
 * Holds the login state as LiveData for the activity and runs the network login through
 * AuthService. A call to login marks a request as in progress and clears any old error. On success
 * the user is set on App, the credentials are saved to the given preferences, and the user is
 * posted. On failure a null user, a cleared progress flag and a message are posted.
 */
package dk.taltatix.isynfoto.ui.login

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.models.User
import dk.taltatix.isynfoto.services.AuthService
import dk.taltatix.isynfoto.services.OnResponseListener

class LoginViewModel : ViewModel() {
    val isLoggingIn = MutableLiveData<Boolean>()
    val user = MutableLiveData<User>()
    val errorMessage = MutableLiveData<String>()
    val isAwaitingFingerprintEnrolling = MutableLiveData<Boolean>()
    private val authService = AuthService()

    /**
     * These are set synchronously so observers receive a defined false when they first attach,
     * rather than no value.
     */
    init {
        isLoggingIn.value = false
        isAwaitingFingerprintEnrolling.value = false
    }

    fun login(
        username: String,
        password: String,
        domain: String,
        sharedPreferences: SharedPreferences,
        context: Context
    ) {
        isLoggingIn.postValue(true)
        errorMessage.postValue(null)
        authService.login(username, password, domain, object : OnResponseListener<User> {
            // isLoggingIn stays true on success, which keeps the form disabled while the activity
            // navigates away.
            override fun onSuccess(result: User) {
                App.setUser(result)
                storeCredentials(username, password, domain, sharedPreferences, context)
                user.postValue(result)
            }

            override fun onFailure(message: String?) {
                user.postValue(null)
                isLoggingIn.postValue(false)
                // A null message becomes an empty string, which the activity's dialog replaces
                // with its fallback text.
                errorMessage.postValue(message ?: "")
            }
        })
    }

    /**
     * Runs before the user is posted, and commit writes synchronously, so the saved values are
     * already stored when a later launch prefills the form from them.
     */
    private fun storeCredentials (
        username: String,
        password: String,
        domain: String,
        sharedPreferences: SharedPreferences,
        context: Context
    ) {
        val editor = sharedPreferences.edit()
        editor.putString(context.getString(R.string.SHARED_PREFS_USERNAME), username)
        editor.putString(context.getString(R.string.SHARED_PREFS_PASSWORD), password)
        editor.putString(context.getString(R.string.SHARED_PREFS_DOMAIN), domain)
        editor.commit()
    }
}
