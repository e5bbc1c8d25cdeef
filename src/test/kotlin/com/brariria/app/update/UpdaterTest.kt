package com.brariria.app.update

import android.content.Context
import com.brariria.app.library.StandIn
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse

class UpdaterTest {
    @Test
    fun buildWithoutTheReleaseSignatureIsRefused() {
        val builds = File(StandIn.dir, "builds/windows").apply { mkdirs() }
        val exe = File(builds, "Tessera-Setup-2.exe").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val sha = MessageDigest.getInstance("SHA-256").digest(exe.readBytes()).joinToString("") { "%02x".format(it) }
        val signature = Base64.getEncoder().encodeToString(ByteArray(64))
        File(builds, "latest.json").writeText(
            """{"build":2,"version":"2.0","sha256":"$sha","sizeBytes":${exe.length()},"file":"${exe.name}","edSignature":"$signature"}"""
        )
        try {
            Updater.checkSoon(Context.app, 0)
            StandIn.until { Updater.state is Updater.State.Failed }
            assertFalse(File(Context.app.cacheDir, "updates/${exe.name}").exists())
        } finally {
            File(StandIn.dir, "builds").deleteRecursively()
        }
    }
}
