/*
 * Drives LoginActivity under Robolectric against the stub server and checks the sign-in flows: the
 * empty form, a sign-in that opens MainActivity and stores the credentials, refused and
 * gateway-failed sign-ins, automatic and fingerprint sign-in from stored credentials, and the
 * offer to set up biometric sign-in. Each test builds an activity, types through signIn() and then
 * polls with waitFor, because the sign-in reply arrives asynchronously. Tests share state through
 * App.user, the prefs and stub.requests. That is why setUp clears the user before every test, and
 * why request checks compare against a count taken earlier.
 */
package dk.taltatix.isynfoto.ui.login

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.FingerprintSensor
import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.TestSupport.next
import dk.taltatix.isynfoto.TestSupport.noBiometricHardware
import dk.taltatix.isynfoto.TestSupport.noFingerprintEnrolled
import dk.taltatix.isynfoto.TestSupport.prefs
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.TestSupport.withPlainTextServer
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Evaluates stub before any activity is built, and clears App.user so that each test starts
     * signed out, which the assertNull(App.user) checks depend on.
     */
    @Before
    fun setUp() {
        stub
        App.setUser(null)
    }

    /**
     * setup() takes the activity through create, start and resume. Any automatic sign-in or
     * fingerprint prompt started in those callbacks is therefore already under way when the test
     * gets the activity.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.field(id: Int) = findViewById<EditText>(id)

    /**
     * All three fields are filled before the click, so the click handler reads exactly these
     * values. An empty string goes through unchanged, which the refused-sign-in test uses to check
     * that an empty password sends nothing.
     */
    private fun LoginActivity.signIn(username: String, password: String, domain: String) {
        field(R.id.username).setText(username)
        field(R.id.password).setText(password)
        field(R.id.domain).setText(domain)
        findViewById<Button>(R.id.login_button).performClick()
    }

    /**
     * commit() writes synchronously, so the values are stored before launch() builds an activity
     * that reads them at start. The keys are the ones signInOpensMainAndStoresTheCredentials reads
     * back.
     */
    private fun storeCredentials(useBiometric: Boolean) {
        prefs().edit().putString("username", "inspektor").putString("password", "hemmelig")
            .putString("domain", "boligselskab").putBoolean("use_biometric", useBiometric).commit()
    }

    @Test
    fun launcherShowsTheSignInForm() {
        noBiometricHardware()
        val login = launch()
        for (id in listOf(R.id.username, R.id.password, R.id.domain)) {
            assertEquals(View.VISIBLE, login.field(id).visibility)
        }
        assertEquals("Log ind", login.findViewById<Button>(R.id.login_button).text.toString())
    }

    @Test
    fun signInOpensMainAndStoresTheCredentials() {
        noBiometricHardware()
        val login = launch()
        login.signIn("inspektor", "hemmelig", "boligselskab")
        // isFinishing turning true marks the hand-over after a successful reply; next() is then
        // given MainActivity as the expected following screen.
        waitFor("sign-in") { login.isFinishing }

        next(login, MainActivity::class.java)
        // The typed strings must come back from the prefs in the order of the keys mapped here:
        // username, password, domain.
        assertEquals("inspektor", App.user!!.username)
        assertEquals(listOf("inspektor", "hemmelig", "boligselskab"),
            listOf("username", "password", "domain").map { prefs().getString(it, null) })
    }

    @Test
    fun refusedSignInShowsTheServersMessageAndEmptyFieldSendsNothing() {
        noBiometricHardware()
        val login = launch()
        login.signIn("inspektor", "forkert", "boligselskab")
        // With the wrong password the test expects the dialog's message to be exactly the asserted
        // text, the activity to stay open and App.user to stay null.
        waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("Forkert brugernavn, adgangskode eller domæne", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(login.isFinishing)
        assertNull(App.user)
        dialog.dismiss()

        // Counts login requests before the empty-password attempt. Idling the main looper lets
        // posted work run, so an unchanged count and an unchanged button text show that the
        // attempt sent nothing.
        val signIns = stub.requests.count { it == "/V1/Auth/Login" }
        login.signIn("inspektor", "", "boligselskab")
        shadowOf(login.mainLooper).idle()
        assertEquals("Log ind", login.findViewById<Button>(R.id.login_button).text.toString())
        assertEquals(signIns, stub.requests.count { it == "/V1/Auth/Login" })
    }

    @Test
    fun aGatewaysErrorPageShowsTheFallbackMessage() {
        noBiometricHardware()
        // Inside the block the sign-in meets a 502 reply whose body is HTML. The dialog must show
        // R.string.error_message_fallback instead of that body.
        withPlainTextServer(502, "<html>Bad Gateway</html>") {
            val login = launch()
            login.signIn("inspektor", "hemmelig", "boligselskab")
            waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(login.getString(R.string.error_message_fallback), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        }
    }

    @Test
    fun storedCredentialsSignInAtStart() {
        noBiometricHardware()
        // With use_biometric false, the stored credentials sign in at start without any typing,
        // while the username field still shows the stored name.
        storeCredentials(useBiometric = false)
        val login = launch()
        assertEquals("inspektor", login.field(R.id.username).text.toString())
        waitFor("sign-in") { login.isFinishing }
        next(login, MainActivity::class.java)
    }

    @Test
    fun biometricSignInAsksForTheFingerprintFirst() {
        // noBiometricHardware() is not called here, so the prompt shows at start and App.user
        // stays null until FingerprintSensor.succeed. On a second launch, cancelling the prompt
        // leaves the stored username and domain in the form with an empty password.
        storeCredentials(useBiometric = true)
        val login = launch()
        assertTrue(FingerprintSensor.isPromptShowing(login))
        assertNull(App.user)

        FingerprintSensor.succeed(login)
        waitFor("sign-in") { login.isFinishing }
        next(login, MainActivity::class.java)

        val again = launch()
        FingerprintSensor.cancel(again)
        assertEquals(listOf("inspektor", "", "boligselskab"),
            listOf(R.id.username, R.id.password, R.id.domain).map { again.field(it).text.toString() })
    }

    /**
     * Returns both the activity and the offer fragment found by its tag, so each caller can press
     * one of the offer's buttons and then check the next screen.
     */
    private fun offerAfterSignIn(): Pair<LoginActivity, BiometricSetupDialog> {
        val login = launch()
        login.signIn("inspektor", "hemmelig", "boligselskab")
        waitFor("the biometric setup offer") { login.supportFragmentManager.findFragmentByTag("LoginBiometricSetupDialog") != null }
        return login to login.supportFragmentManager.findFragmentByTag("LoginBiometricSetupDialog") as BiometricSetupDialog
    }

    @Test
    fun biometricSetupOfferStoresTheChoice() {
        // The never button must store show_biometric_setup as false; the default of true in the
        // check makes a missing value fail.
        val (never, neverDialog) = offerAfterSignIn()
        neverDialog.requireView().findViewById<Button>(R.id.neverButton).performClick()
        assertFalse(prefs().getBoolean("show_biometric_setup", true))
        next(never, MainActivity::class.java)

        // Removes the false stored by never before this round, which waits for the offer to appear
        // again. The later button must then store the flag as true.
        prefs().edit().remove("show_biometric_setup").commit()
        val (later, laterDialog) = offerAfterSignIn()
        laterDialog.requireView().findViewById<Button>(R.id.laterButton).performClick()
        assertTrue(prefs().getBoolean("show_biometric_setup", false))
        next(later, MainActivity::class.java)

        // After later the flag is already true, so this round needs no reset. The now button must
        // store use_biometric as true.
        val (now, nowDialog) = offerAfterSignIn()
        nowDialog.requireView().findViewById<Button>(R.id.nowButton).performClick()
        assertTrue(prefs().getBoolean("use_biometric", false))
        next(now, MainActivity::class.java)
    }

    @Test
    fun aSetupOfferRestoredWithoutItsSignInClosesOnItsButton() {
        // The controller is kept so that this same activity's state can be saved into a Bundle.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().signIn("inspektor", "hemmelig", "boligselskab")
        waitFor("the biometric setup offer") { controller.get().supportFragmentManager.findFragmentByTag("LoginBiometricSetupDialog") != null }
        // The system ends the app in the background and later restores the screen, without the sign-in
        val state = Bundle().also { controller.saveInstanceState(it) }
        App.setUser(null)
        // setup(state) hands the saved Bundle to onCreate, so the fragment manager recreates the
        // offer from that state.
        val restored = Robolectric.buildActivity(LoginActivity::class.java).setup(state).get()
        // The restored offer comes first; the stored credentials' own sign-in may add a new one
        val dialog = restored.supportFragmentManager.fragments.filterIsInstance<BiometricSetupDialog>().first()
        // The later button plus an idle main looper must remove the restored dialog even though no
        // sign-in came back with it.
        dialog.requireView().findViewById<Button>(R.id.laterButton).performClick()
        shadowOf(restored.mainLooper).idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun biometricSetupNowOpensEnrollmentWhenNoneIsEnrolled() {
        // With no fingerprint enrolled, the now button must start the system fingerprint
        // enrollment screen, and the login activity stays open.
        noFingerprintEnrolled()
        val (login, dialog) = offerAfterSignIn()
        dialog.requireView().findViewById<Button>(R.id.nowButton).performClick()
        assertEquals(android.provider.Settings.ACTION_FINGERPRINT_ENROLL, shadowOf(login).nextStartedActivity.action)
        assertFalse(login.isFinishing)
    }
}
