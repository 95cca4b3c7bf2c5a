/*
 * Drives BiometricHelper against the shared preferences from TestSupport, writing the flags
 * "use_biometric" and "show_biometric_setup" before each call. One test narrows the device state
 * step by step: a fingerprint is enrolled, then none is enrolled, then there is no biometric
 * hardware. The order of its assertions therefore matters. A second test checks that the
 * fingerprint setup launch obeys the "show_biometric_setup" flag.
 */
package dk.taltatix.isynfoto.helpers

import android.app.Activity
import android.provider.Settings
import dk.taltatix.isynfoto.TestSupport.noBiometricHardware
import dk.taltatix.isynfoto.TestSupport.noFingerprintEnrolled
import dk.taltatix.isynfoto.TestSupport.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BiometricHelperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Clears the preferences and writes only the flags that are not null, so null means the key is
     * absent. commit writes synchronously, so the helper reads the new values.
     */
    private fun suggests(useBiometric: Boolean?, showSetup: Boolean?): Boolean {
        prefs().edit().clear().apply {
            useBiometric?.let { putBoolean("use_biometric", it) }
            showSetup?.let { putBoolean("show_biometric_setup", it) }
        }.commit()
        return BiometricHelper.shouldSuggestBiometricSetup(activity)
    }

    @Test
    fun suggestsSetupWhileItIsNeitherOnNorDeclined() {
        // A fingerprint is enrolled
        assertTrue(suggests(useBiometric = null, showSetup = null))
        // With a fingerprint enrolled, setup is suggested only while neither flag is stored: use
        // switched on, or setup declined, each stops the suggestion.
        assertFalse(suggests(useBiometric = true, showSetup = null))
        assertFalse(suggests(useBiometric = false, showSetup = false))

        noFingerprintEnrolled()
        // Once no fingerprint is enrolled, a stored use flag no longer blocks the suggestion while
        // showSetup is true. A declined setup still blocks it.
        assertTrue(suggests(useBiometric = true, showSetup = true))
        assertFalse(suggests(useBiometric = null, showSetup = false))

        noBiometricHardware()
        // Without biometric hardware nothing is suggested, even with both keys absent.
        assertFalse(suggests(useBiometric = null, showSetup = null))
    }

    @Test
    fun fingerprintSetupOpensEnrollmentUnlessDeclined() {
        // With setup declined, showFingerprintSetup returns false and starts no activity. With
        // setup allowed, it returns true and opens the fingerprint enrollment settings screen.
        prefs().edit().putBoolean("show_biometric_setup", false).commit()
        assertFalse(BiometricHelper.showFingerprintSetup(activity))
        assertNull(shadowOf(activity).nextStartedActivity)

        prefs().edit().putBoolean("show_biometric_setup", true).commit()
        assertTrue(BiometricHelper.showFingerprintSetup(activity))
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, shadowOf(activity).nextStartedActivity.action)
    }
}
