package androidx.browser.customtabs

import android.content.Context
import android.net.Uri
import com.brariria.app.openInBrowser

/** Emulates a Chrome Custom Tab with the system browser. */
class CustomTabsIntent private constructor() {
    class Builder {
        /**
         * The title flag is ignored; returning the builder keeps chained calls compiling.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setShowTitle(show: Boolean) = this

        fun build() = CustomTabsIntent()
    }

    /** Opens the URI in the platform browser. */
    fun launchUrl(context: Context, uri: Uri) {
        // The URI is passed as its string form; the context is not used.
        openInBrowser(uri.toString())
    }
}
