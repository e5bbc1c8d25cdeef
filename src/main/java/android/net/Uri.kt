/*
 * Keeps the given text for toString and reads scheme, host and query through java.net.URI; all
 * three come back null when parsing fails.
 */
package android.net

import java.net.URI
import java.net.URLDecoder
import kotlin.text.Charsets

class Uri private constructor(private val text: String) {
    private val uri = runCatching { URI(text) }.getOrNull()

    val scheme: String? get() = uri?.scheme

    val host: String? get() = uri?.host

    fun getQueryParameter(name: String): String? {
        val query = uri?.rawQuery ?: return null
        return query.split('&').firstNotNullOfOrNull { part ->
            val i = part.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) part else part.substring(0, i), Charsets.UTF_8)
            // The first pair whose decoded key matches wins, and a key without '=' gives an empty
            // value, e.g. "a&b=2" yields "" for a and "2" for b.
            if (k != name) null else if (i < 0) "" else URLDecoder.decode(part.substring(i + 1), Charsets.UTF_8)
        }
    }

    override fun toString(): String = text

    companion object {
        fun parse(text: String): Uri = Uri(text)
    }
}
