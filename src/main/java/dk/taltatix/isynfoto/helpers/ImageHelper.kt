package dk.taltatix.isynfoto.helpers

import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.services.AppService
import java.net.URLEncoder

class ImageHelper {
    companion object {

        /**
         * Turns a picture's url from the inspection service, a path on its host, into the address
         * Picasso loads. Picasso sends no Authorization header, so the signed-in user's token goes
         * along as a query parameter.
         */
        fun createImageUrl(url: String): String {
            val separator = if (url.contains("?")) "&" else "?"
            val token = URLEncoder.encode(App.user?.accessToken ?: "", "UTF-8")
            return "${AppService.instance.baseAddress}$url${separator}token=$token"
        }
    }
}
