package dk.taltatix.isynfoto

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import dk.taltatix.isynfoto.models.User
import dk.taltatix.isynfoto.ui.view_inspection.ViewInspectionFragment
import dk.taltatix.isynfoto.services.AuthService
import dk.taltatix.isynfoto.services.OnResponseListener
import isynstub.StubServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

/**
 * What the tests share: the server stand-in on this machine, which the app is pointed at through
 * the isynfoto.server setting, and ways to wait for the app's background work.
 */
object TestSupport {
    val stub: StubServer by lazy {
        StubServer(StubServer.DATA_FILE).also { System.setProperty("isynfoto.server", it.start(0)) }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the block with the services it builds pointed at a server that answers every request with the text, as a gateway's error page. */
    fun <T> withPlainTextServer(status: Int, text: String, block: () -> T): T {
        stub
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(status, text.length.toLong()); it.responseBody.use { out -> out.write(text.toByteArray()) } }
        server.start()
        val address = System.setProperty("isynfoto.server", "http://127.0.0.1:${server.address.port}")
        try { return block() } finally { System.setProperty("isynfoto.server", address); server.stop(0) }
    }

    fun prefs(): SharedPreferences = context.getSharedPreferences(context.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)

    /** The device's biometric stand-in: no sensor, or a sensor with no fingerprint enrolled. */
    private fun biometricShadow() = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))

    fun noBiometricHardware() = biometricShadow().run { setAuthenticatorType(0); setCanAuthenticate(false) }

    fun noFingerprintEnrolled() = biometricShadow().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)

    /** Runs the main looper, its clock included, until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /** Signs in at the stand-in through the app's AuthService and makes the user App's. */
    fun signIn(username: String = "inspektor", password: String = "hemmelig"): User {
        stub
        var user: User? = null
        AuthService().login(username, password, "boligselskab", object : OnResponseListener<User> {
            override fun onSuccess(result: User) { user = result }
            override fun onFailure(message: String?) = fail("sign-in refused: $message")
        })
        waitFor("sign-in") { user != null }
        App.setUser(user)
        return user!!
    }

    /** The activity that the given one started last, created and shown. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        if (intent.component?.className != type.name) fail("started ${intent.component?.className}, not ${type.name}")
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** MainActivity as the app shows it to the signed-in user, with its first screen loaded. */
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The screen the main navigation shows. */
    fun MainActivity.screen(): Fragment =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    /** Writes a plain JPEG picture of the given size, as a camera or gallery would hold it. */
    fun jpeg(file: File, width: Int = 64, height: Int = 48): File {
        file.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return file
    }

    /** Runs the block with the signed-in user's token expired, so the stand-in refuses it. */
    fun withExpiredSignIn(block: () -> Unit) {
        val user = App.user!!
        App.setUser(user.copy(accessToken = "udloebet"))
        try { block() } finally { App.setUser(user) }
    }

    /** Taps the inspection with the given address in the inspection list. */
    fun MainActivity.tapInspection(address: String) {
        val list = findViewById<RecyclerView>(android.R.id.list)
        waitFor("the inspection list") { list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(address) }.performClick()
    }

    /** Opens the inspection with the given address from the inspection list. */
    fun MainActivity.openInspection(address: String): ViewInspectionFragment {
        tapInspection(address)
        waitFor("the inspection") { (supportFragmentManager.findFragmentByTag("viewinspection") as? ViewInspectionFragment)?.viewModel?.inspection?.value?.leaseAddress == address }
        return supportFragmentManager.findFragmentByTag("viewinspection") as ViewInspectionFragment
    }

    /** The first view of the given type below the given one. */
    fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view !is ViewGroup) return null
        return (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
    }

    /** The texts of the visible text views below the given view, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
