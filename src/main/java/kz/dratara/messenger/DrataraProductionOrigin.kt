/*
 * Maps a configured server URL to FIXED only when it is one of the recognized https origins, with
 * optional port 443 and trailing slash. Anything else, including malformed input, gives null.
 */
package kz.dratara.messenger

import java.net.URI
import kotlin.text.Regex
import kotlin.text.RegexOption

internal object DrataraProductionOrigin {
    const val FIXED = "https://api.messenger.example/"

    private val verified = Regex(
        "^https://(?:api\\.messenger\\.example|203\\.0\\.113\\.26|192\\.168\\.12\\.142)(?::443)?/?$",
        RegexOption.IGNORE_CASE,
    )

    fun normalize(value: String): String? =
        try {
            val uri = URI(value)
            if (
                verified.matches(value) &&
                uri.scheme.equals("https", ignoreCase = true) &&
                uri.host != null &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
                (uri.port == -1 || uri.port == 443)
            ) {
                FIXED
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
}
