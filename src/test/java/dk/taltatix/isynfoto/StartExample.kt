package dk.taltatix.isynfoto

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import dk.taltatix.isynfoto.TestSupport.next
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.ui.login.BiometricSetupDialog
import dk.taltatix.isynfoto.ui.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would, with Robolectric in place of the phone: the server stand-in
 * runs on this machine, LoginActivity is launched as the launcher, a user from the stand-in's data
 * signs in through the sign-in form, and the screen reached is printed.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        stub
        println("Server stand-in at ${System.getProperty("isynfoto.server")}")
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("== ${login.javaClass.simpleName}: ${texts(login.window.decorView)}")

        login.findViewById<EditText>(R.id.username).setText("inspektor")
        login.findViewById<EditText>(R.id.password).setText("hemmelig")
        login.findViewById<EditText>(R.id.domain).setText("boligselskab")
        login.findViewById<View>(R.id.login_button).performClick()
        waitFor("sign-in") { login.isFinishing || login.supportFragmentManager.fragments.isNotEmpty() }
        // On a device with a fingerprint the app first offers biometric sign-in: "later".
        (login.supportFragmentManager.fragments.firstOrNull() as? BiometricSetupDialog)?.let { dialog ->
            println("== ${dialog.javaClass.simpleName}: ${texts(dialog.requireView())}")
            dialog.requireView().findViewById<View>(R.id.laterButton).performClick()
        }

        val main = next(login, MainActivity::class.java).get()
        val list = main.findViewById<RecyclerView>(android.R.id.list)
        waitFor("the inspection list") { (list.adapter?.itemCount ?: 0) > 0 }
        waitFor("the rows to be laid out") { list.childCount > 0 }
        println("== ${main.javaClass.simpleName} (${main.supportActionBar?.title}): ${texts(main.window.decorView)}")
    }
}
