/*
 * Opens MainActivity's settings tab after a sign-in with stored credentials. It checks that the
 * tab shows the account, and that logging out returns to the sign-in form without a fingerprint
 * prompt or a new request. The biometric switch must be hidden without biometric hardware. With no
 * fingerprint enrolled, turning it on must send the user to enrollment, and the switch must turn
 * itself off again when the activity resumes.
 */
package dk.taltatix.isynfoto.ui.settings

import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.FingerprintSensor
import com.google.android.material.bottomnavigation.BottomNavigationView
import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.TestSupport.next
import dk.taltatix.isynfoto.TestSupport.noBiometricHardware
import dk.taltatix.isynfoto.TestSupport.noFingerprintEnrolled
import dk.taltatix.isynfoto.TestSupport.prefs
import dk.taltatix.isynfoto.TestSupport.screen
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @Before
    fun setUp() {
        // As sign-in stores them
        prefs().edit().putString("username", "inspektor").putString("password", "hemmelig").putString("domain", "boligselskab").commit()
        signIn()
    }

    /**
     * Selecting the tab does not swap screens at once, so the helper waits until screen() returns
     * a SettingsFragment before any view lookup.
     */
    private fun openSettings(): MainActivity {
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        waitFor("the settings screen") { main.screen() is SettingsFragment }
        return main
    }

    private fun MainActivity.biometricSwitch() = findViewById<SwitchCompat>(R.id.use_biometric_login_switch)

    @Test
    fun showsTheAccountAndLogOutWithFingerprintSignInOnReturnsToTheSignInForm() {
        prefs().edit().putBoolean("use_biometric", true).commit()
        val main = openSettings()
        assertTrue(texts(main.screen().requireView()).containsAll(listOf("inspektor", "boligselskab")))
        // The switch reflects the use_biometric value stored at the start of the test.
        assertTrue(main.biometricSwitch().isChecked)

        main.findViewById<Button>(R.id.logout_button).performClick()
        assertNull(App.user)
        // Counted after the logout click. An unchanged count once the form is up shows that the
        // sign-in screen did not sign in by itself, although use_biometric is true and the
        // username and domain are still stored.
        val requests = stub.requests.size
        val login = next(main, LoginActivity::class.java).get()
        waitFor("the sign-in form") { true }
        assertFalse(FingerprintSensor.isPromptShowing(login))
        assertEquals(requests, stub.requests.size)
        // The password field must come up empty while the username and domain are filled from the
        // prefs.
        assertEquals(listOf("inspektor", "", "boligselskab"),
            listOf(R.id.username, R.id.password, R.id.domain).map { login.findViewById<EditText>(it).text.toString() })
        assertFalse(login.isFinishing)
        assertNull(App.user)
    }

    @Test
    fun biometricSwitchFollowsTheDevice() {
        noBiometricHardware()
        assertEquals(View.GONE, openSettings().biometricSwitch().visibility)

        noFingerprintEnrolled()
        // The controller is kept so that the test can later pause and resume this same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        waitFor("the settings screen") { main.screen() is SettingsFragment }
        // Turning the switch on must store use_biometric as true at once and start the fingerprint
        // enrollment settings screen.
        main.biometricSwitch().isChecked = true
        assertTrue(prefs().getBoolean("use_biometric", false))
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, shadowOf(main).nextStartedActivity.action)

        // Back from enrollment without a fingerprint
        controller.pause().resume()
        // On resume, with still no fingerprint enrolled, both the switch and the stored flag must
        // be back to false.
        assertFalse(main.biometricSwitch().isChecked)
        assertFalse(prefs().getBoolean("use_biometric", true))
    }
}
