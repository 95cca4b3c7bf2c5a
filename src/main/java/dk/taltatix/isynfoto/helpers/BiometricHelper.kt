/*
 * Provides static helpers that decide whether to offer biometric login and that send the user to
 * the system screen for enrolling a fingerprint. Two flags are kept in the app's private
 * SharedPreferences file: whether biometric login is already in use, and whether the setup
 * suggestion may still be shown, which defaults to true. shouldSuggestBiometricSetup combines the
 * BiometricManager status with both flags. showLoginSetupDialog shows BiometricSetupDialog and
 * forwards the three choices to the caller's listener. On "now" it first opens enrollment through
 * showFingerprintSetup when nothing is enrolled. The settings action is the fingerprint enrollment
 * screen from API 28 and the security settings from API 23 to 27.
 */
package dk.taltatix.isynfoto.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.biometric.BiometricManager
import androidx.fragment.app.FragmentManager

import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.ui.login.BiometricSetupDialog

class BiometricHelper {
    companion object {

        /**
         * Returns true if the app should suggest Biometric Setup
         *
         * Will return false if either:
         * - Device does not have a fingerprint scanner
         * - User never wants to be asked again
         *
         */
        fun shouldSuggestBiometricSetup(context: Context): Boolean {
            val sharedPref = context.getSharedPreferences(
                context.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE
            )
            // Stays false for every canAuthenticate result other than the two handled below, such
            // as missing hardware, so the method then returns false.
            var canUseDeviceCredential = false

            val biometricManager = BiometricManager.from(context)
            when (biometricManager.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    canUseDeviceCredential = sharedPref.getBoolean(
                        context.resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC),
                        false
                    )
                    // With a usable biometric, setup is worth suggesting only if biometric login
                    // is not yet switched on: a stored true becomes false here.
                    canUseDeviceCredential = !canUseDeviceCredential
                }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    val enrollmentIntent: String? =
                        if (Build.VERSION.SDK_INT >= 28) {
                            Settings.ACTION_FINGERPRINT_ENROLL
                        } else if (Build.VERSION.SDK_INT >= 23) {
                            // Pre P version
                            Settings.ACTION_SECURITY_SETTINGS
                        } else {
                            // Below API 23 there is no screen to send the user to, so the method
                            // returns at once and skips the preference check.
                            return false
                        }
                    if (enrollmentIntent.isNullOrEmpty()) {
                        canUseDeviceCredential = false
                    } else {
                        canUseDeviceCredential = true
                    }
                }
            }

            // The suggestion flag defaults to true, so an unset preference does not block it. For
            // example, with a finger enrolled, biometric login off and the flag unset, the result
            // is true.
            return canUseDeviceCredential && sharedPref.getBoolean(
                context.resources.getString(R.string.SHARED_PREFS_SHOW_BIOMETRIC_SETUP),
                true
            )
        }

        /**
         *
         * Send the user to the Android Biometric Setup screen
         *
         * Returns false if the Android version has no setup screen, or the setup suggestion is disabled
         *
         */

        fun showFingerprintSetup(activity: Activity): Boolean {
            // null below API 23 makes the method return false without starting anything.
            val enrollmentIntent = if (Build.VERSION.SDK_INT >= 28)
                Settings.ACTION_FINGERPRINT_ENROLL
            else if (Build.VERSION.SDK_INT >= 23)
                Settings.ACTION_SECURITY_SETTINGS
            else
                null

            val sharedPref = activity.getSharedPreferences(
                activity.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE
            )
            val showBiometricSetup = sharedPref.getBoolean(
                activity.resources.getString(R.string.SHARED_PREFS_SHOW_BIOMETRIC_SETUP),
                true
            )

            // The activity is started from the action string alone, with no extras.
            if (!enrollmentIntent.isNullOrEmpty() && showBiometricSetup) {
                activity.startActivity(Intent(enrollmentIntent))
                return true
            } else {
                return false
            }
        }

        /* Shows the biometric setup dialog. Choosing "now" opens the enrollment
             * settings when no biometric is enrolled yet.
             */
        fun showLoginSetupDialog(activity: Activity, supportFragmentManager: FragmentManager, listener: BiometricSetupDialog.OnLoginBiometricSetupDialogListener) {
            val biometricManager = BiometricManager.from(activity)
            // Not cancelable, so back presses and outside taps cannot dismiss the dialog; the user
            // must pick one of the three choices.
            val dialog = BiometricSetupDialog()
            dialog.isCancelable = false

            dialog.show(
                supportFragmentManager,
                "LoginBiometricSetupDialog", object : BiometricSetupDialog.OnLoginBiometricSetupDialogListener {
                    override fun onNeverClicked() {
                        listener.onNeverClicked()
                    }

                    override fun onLaterClicked() {
                        listener.onLaterClicked()
                    }

                    override fun onNowClicked() {
                        // The status is checked when "now" is pressed, not when the dialog opens;
                        // showFingerprintSetup can still decline if the suggestion flag was set to
                        // false.
                        when(biometricManager.canAuthenticate()) {
                            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                                val enrollmentIntent: String? =
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        Settings.ACTION_FINGERPRINT_ENROLL
                                    } else if (Build.VERSION.SDK_INT >= 23) {
                                        // Pre P version
                                        Settings.ACTION_SECURITY_SETTINGS
                                    } else {
                                        null
                                    }
                                if (!enrollmentIntent.isNullOrEmpty()) {
                                    showFingerprintSetup(activity)
                                }
                            }
                        }
                        // The caller is told after the settings screen has been started, whether
                        // or not it was.
                        listener.onNowClicked()
                    }
                }
            )
        }

        /**
         * Gives true only for BIOMETRIC_SUCCESS; no hardware, nothing enrolled and every other
         * status give false.
         */
        fun isFingerprintEnrolled(activity: Activity): Boolean {
            val biometricManager = BiometricManager.from(activity)
            return when (biometricManager.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> true
                else -> false
            }
        }
    }
}
