package dk.taltatix.isynfoto

import android.app.Application
import dk.taltatix.isynfoto.models.User

class App : Application() {

    companion object {
        private var signedInUser: User? = null

        /**
         * The signed-in user, or null before sign-in and after log out.
         */
        val user: User?
            get() = signedInUser

        fun setUser(user: User?) {
            signedInUser = user
        }
    }
}
