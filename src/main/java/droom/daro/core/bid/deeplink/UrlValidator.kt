package droom.daro.core.bid.deeplink

import java.net.URI
import java.net.URISyntaxException

/**
 * A deeplink or fallback URL is valid when it parses as an absolute URI: http and https need a
 * host, any other (app) scheme needs something after the colon.
 */
object UrlValidator {
    fun isValid(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return false
        }
        val scheme = uri.scheme?.lowercase() ?: return false
        return if (scheme == "http" || scheme == "https") {
            !uri.host.isNullOrBlank()
        } else {
            !uri.schemeSpecificPart.isNullOrBlank()
        }
    }
}
