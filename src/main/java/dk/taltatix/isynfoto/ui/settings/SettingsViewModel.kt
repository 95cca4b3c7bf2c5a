/*
 * Holds the username and domain as LiveData for the settings screen and loads both from the app's
 * private shared preferences when asked.
 */
package dk.taltatix.isynfoto.ui.settings

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dk.taltatix.isynfoto.R

class SettingsViewModel : ViewModel() {

    private val username = MutableLiveData<String>()
    private val domain = MutableLiveData<String>()

    fun getUsername(): MutableLiveData<String> {
        return username
    }

    fun getDomain(): MutableLiveData<String> {
        return domain
    }

    fun getCredentials(context: Context) {
        val sharedPreferences = context.getSharedPreferences(context.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
        // The current value is the default, so a missing key leaves what is already shown;
        // assigning value notifies observers on the main thread.
        username.value = sharedPreferences.getString(context.getString(R.string.SHARED_PREFS_USERNAME), username.value)
        domain.value = sharedPreferences.getString(context.getString(R.string.SHARED_PREFS_DOMAIN), domain.value)
    }
}
