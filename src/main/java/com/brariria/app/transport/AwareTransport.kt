/*
 * A Wi-Fi Aware transport that is always marked unsupported. Start only sets a status message and
 * stop does nothing.
 */
package com.brariria.app.transport

import android.content.Context
import com.brariria.link.LinkKind

class AwareTransport private constructor() : Transport(LinkKind.WIFI_AWARE) { init { supported = false }
    override fun start() {
        status = "Not on Windows"
    }

    override fun stop() {
    }
    companion object {
        /**
         * Both factories ignore every argument and return a new instance of the same inert kind.
         */
        fun host(context: Context, sink: LinkSink, setId: ByteArray, passphrase: String, checkProof: (ByteArray) -> Boolean): AwareTransport = AwareTransport()
        fun joiner(context: Context, sink: LinkSink, setId: ByteArray, passphrase: String, proof: ByteArray): AwareTransport = AwareTransport()
    }
}
