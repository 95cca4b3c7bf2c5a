/*
 * Runs the login screen. When the view model already holds a user with a non-blank access token,
 * it goes straight to MainActivity. Otherwise it binds LoginViewModel's LiveData to the form, then
 * uses the device's biometric state and a stored flag to pick one path: show a biometric prompt,
 * prefill the form, or prefill and log in at once. Preferences live in one private
 * SharedPreferences file, with the file name and keys taken from string resources. A successful
 * login offers biometric setup before navigating. If the user goes to enrol a fingerprint,
 * onResume finishes that path through the view model's awaiting flag.
 */
package dk.taltatix.isynfoto.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.helpers.BiometricHelper
import dk.taltatix.isynfoto.models.User
import java.util.concurrent.Executor

class LoginActivity : AppCompatActivity() {

    /**
     * viewModels() scopes the view model to this activity, so its user and awaiting-enrolment flag
     * survive configuration changes such as rotation.
     */
    private val viewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This check runs before setContentView, so a user who is already authenticated never sees
        // the login layout; the return keeps the code away from views that were never inflated.
        if (isUserAuthenticated(viewModel.user.value)) {
            navigateToMain()
            return
        }

        setContentView(R.layout.activity_login)

        window.navigationBarColor = ContextCompat.getColor(
            applicationContext,
            R.color.colorPrimary
        )

        // This fires when a login succeeds; the null user posted on failure fails the token check
        // and is ignored.
        viewModel.user.observe(this) { user: User? ->
            if (isUserAuthenticated(user)) {
                suggestBiometricSetupBeforeNavigating()
            }
        }

        // The form is disabled while a request is in flight, so the fields cannot change
        // mid-login, and the button label switches between the two string resources.
        viewModel.isLoggingIn.observe(this) { isLoggingIn: Boolean ->
            findViewById<EditText>(R.id.username).isEnabled = !isLoggingIn
            findViewById<EditText>(R.id.password).isEnabled = !isLoggingIn
            findViewById<EditText>(R.id.domain).isEnabled = !isLoggingIn
            findViewById<Button>(R.id.login_button).isEnabled = !isLoggingIn
            findViewById<Button>(R.id.login_button).text =
                getString(if (isLoggingIn) R.string.loggingIn else R.string.login)
        }

        // Each login resets errorMessage to null, so null is skipped here; an empty string from a
        // failure still reaches the dialog, which substitutes the fallback text.
        viewModel.errorMessage.observe(this) { message: String? ->
            if (message != null) {
                showErrorDialog(message)
            }
        }

        // This runs after the observers are registered because it may call login at once, and the
        // result must reach them.
        handleBiometric()
    }

    /**
     * Finishes the "set up now" choice made in the biometric setup dialog. When the user returns
     * from enrolling, this stores whether to use biometric login: true only if a fingerprint is
     * now enrolled, false otherwise. It then clears the awaiting flag so this runs once, and moves
     * on to the main screen. When the flag is false, nothing happens.
     */
    override fun onResume() {
        super.onResume()
        if (BiometricHelper.isFingerprintEnrolled(this)) {
            if (viewModel.isAwaitingFingerprintEnrolling.value == true) {
                val sharedPreferences = getSharedPreferences(
                    resources.getString(R.string.SHARED_PREFS), MODE_PRIVATE
                )
                val editor = sharedPreferences.edit()
                editor.putBoolean(
                    resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC),
                    true
                )
                // commit writes synchronously, so the preference is on disk before the activity
                // finishes.
                editor.commit()

                viewModel.isAwaitingFingerprintEnrolling.value = false
                navigateToMain()
            }
        } else {
            if (viewModel.isAwaitingFingerprintEnrolling.value == true) {
                viewModel.isAwaitingFingerprintEnrolling.value = false
                val sharedPreferences =
                    getSharedPreferences (
                        resources.getString(R.string.SHARED_PREFS),
                        MODE_PRIVATE
                    )
                val editor = sharedPreferences.edit()
                editor.putBoolean(
                    resources.getString(
                        R.string.SHARED_PREFS_USE_BIOMETRIC
                    ), false
                )
                editor.commit()
                navigateToMain()
            }
        }
    }

    /**
     * A blank message, such as the empty string posted when a failure carried no text, is replaced
     * by the fallback string.
     */
    private fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.error_login_title))
        builder.setMessage(
            if (message.isBlank()) getString(R.string.error_message_fallback) else message
        )
        builder.show()
    }

    /**
     * Public and taking a View so it can be bound as the button's click handler; it is also called
     * directly after the fields are prefilled. An empty field makes it do nothing, which also
     * stops an automatic login when nothing was saved.
     */
    fun login(view: View) {
        val username =
            findViewById<EditText>(R.id.username).text.toString()
        val password =
            findViewById<EditText>(R.id.password).text.toString()
        val domain = findViewById<EditText>(R.id.domain).text.toString()

        if (username.isNotEmpty() && password.isNotEmpty() && domain.isNotEmpty()) {
            val sharedPreferences =
                getSharedPreferences(
                    applicationContext.getString(R.string.SHARED_PREFS),
                    MODE_PRIVATE
                )

            viewModel.login(username, password, domain, sharedPreferences, applicationContext)
        }
    }

    /**
     * With the ?. operator, a null user yields null, which isNullOrBlank counts as not
     * authenticated.
     */
    private fun isUserAuthenticated(user: User?): Boolean {
        return !user?.accessToken.isNullOrBlank()
    }

    /**
     * finish removes the login screen from the back stack, so Back does not return to it.
     */
    private fun navigateToMain() {
        val nextActivity = Intent(this@LoginActivity, MainActivity::class.java)
        this@LoginActivity.startActivity(nextActivity)
        finish()
    }

    /**
     * Clears all three fields, then refills them from saved preferences, using an empty string for
     * any missing key. Passing false leaves the password empty; the biometric prompt's cancel path
     * does this so the user has to type it.
     */
    private fun retrieveCredentials(retrievePassword: Boolean = true) {

        val sharedPreferences =
            getSharedPreferences(
                applicationContext.getString(R.string.SHARED_PREFS),
                MODE_PRIVATE
            )

        findViewById<EditText>(R.id.username).text.clear()
        findViewById<EditText>(R.id.password).text.clear()
        findViewById<EditText>(R.id.domain).text.clear()

        findViewById<EditText>(R.id.username).text.append(
            sharedPreferences.getString(
                applicationContext.getString(R.string.SHARED_PREFS_USERNAME),
                ""
            )
        )

        if (retrievePassword) {
            findViewById<EditText>(R.id.password).text.append(
                sharedPreferences.getString(
                    applicationContext.getString(R.string.SHARED_PREFS_PASSWORD),
                    ""
                )
            )
        }

        findViewById<EditText>(R.id.domain).text.append(
            sharedPreferences.getString(
                applicationContext.getString(R.string.SHARED_PREFS_DOMAIN),
                ""
            )
        )
    }

    /**
     * Called once a login succeeds. If BiometricHelper says not to suggest setup, it navigates at
     * once. Otherwise the dialog decides: Never stores a flag to stop offering, Later just
     * navigates, and Now either turns on biometric login when a fingerprint exists or sets the
     * awaiting flag and stays on this screen.
     */
    private fun suggestBiometricSetupBeforeNavigating() {
        if (BiometricHelper.shouldSuggestBiometricSetup(this)) {
            BiometricHelper.showLoginSetupDialog(
                this,
                supportFragmentManager,
                object : BiometricSetupDialog.OnLoginBiometricSetupDialogListener {
                    override fun onNeverClicked() {
                        val sharedPreferences = getSharedPreferences(
                            resources.getString(R.string.SHARED_PREFS),
                            MODE_PRIVATE
                        )

                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            resources.getString(R.string.SHARED_PREFS_SHOW_BIOMETRIC_SETUP),
                            false
                        )
                        editor.commit()
                        navigateToMain()
                    }

                    override fun onLaterClicked() {
                        navigateToMain()
                    }

                    override fun onNowClicked() {
                        if (BiometricHelper.isFingerprintEnrolled(this@LoginActivity)) {
                            val sharedPreferences = getSharedPreferences(
                                resources.getString(R.string.SHARED_PREFS),
                                MODE_PRIVATE
                            )

                            val editor = sharedPreferences.edit()
                            editor.putBoolean(
                                resources.getString(
                                    R.string.SHARED_PREFS_USE_BIOMETRIC
                                ), true
                            )
                            editor.commit()
                            navigateToMain()
                        } else {
                            // There is no navigation here; the activity stays until onResume sees
                            // the flag after the user returns.
                            viewModel.isAwaitingFingerprintEnrolling.value = true
                        }
                    }
                })
        } else {
            navigateToMain()
        }
    }

    /**
     * Picks the startup path from canAuthenticate and the stored use-biometric flag, which
     * defaults to false. With hardware ready and the flag true, the prompt is shown; with the flag
     * false, the form is prefilled and login starts with no prompt. With nothing enrolled but the
     * flag true, the saved password is deleted and the form is prefilled without logging in.
     * Results not listed in the when do nothing.
     */
    private fun handleBiometric() {
        var executor = ContextCompat.getMainExecutor(this)
        val biometricManager = BiometricManager.from(this)

        var sharedPreferences =
            getSharedPreferences(
                applicationContext.getString(R.string.SHARED_PREFS),
                MODE_PRIVATE
            )
        var useBiometric = sharedPreferences.getBoolean(
            resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC),
            false
        )

        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                if (useBiometric) {
                    authenticateUser(executor)
                } else {
                    retrieveCredentials()
                    login(findViewById<Button>(R.id.login_button))
                }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                retrieveCredentials()
                login(findViewById<Button>(R.id.login_button))
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                if (useBiometric) {
                    clearPassword()
                    retrieveCredentials()
                } else {
                    retrieveCredentials()
                    login(findViewById<Button>(R.id.login_button))
                }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                retrieveCredentials()
                login(findViewById<Button>(R.id.login_button))
            }
        }
    }

    /**
     * setDeviceCredentialAllowed(true) lets the device PIN, pattern or password stand in for a
     * biometric, and the callbacks run on the given executor.
     */
    private fun authenticateUser(executor: Executor) {

        var promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_authentication_title))
            .setDescription(getString(R.string.biometric_authentication_description))
            .setDeviceCredentialAllowed(true)
            .build()

        var biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // A cancel keeps the saved password but leaves it out of the form. Any other
                    // error turns biometric login off, deletes the saved password and prefills the
                    // other fields, so the user must type the password once.
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED) {
                        retrieveCredentials(false)
                    } else {
                        val sharedPreferences =
                            getSharedPreferences(
                                resources.getString(R.string.SHARED_PREFS),
                                MODE_PRIVATE
                            )
                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC),
                            false
                        )
                        editor.commit()
                        clearPassword()
                        retrieveCredentials()
                    }

                }

                // Only after the prompt succeeds is the saved password filled in and login
                // started.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    retrieveCredentials()
                    login(findViewById<Button>(R.id.login_button))
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Removes the saved password key, then empties the password field on screen.
     */
    private fun clearPassword() {
        var sharedPreferences =
            getSharedPreferences(
                applicationContext.getString(R.string.SHARED_PREFS),
                MODE_PRIVATE
            )
        var editor = sharedPreferences.edit()
        editor.remove(applicationContext.getString(R.string.SHARED_PREFS_PASSWORD))
        editor.commit()
        findViewById<EditText>(R.id.password).text.clear()
        findViewById<EditText>(R.id.password).append("")
    }
}
