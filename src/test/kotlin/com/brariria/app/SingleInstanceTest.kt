/*
 * Checks the single-instance claim across two JVMs that share one home directory: the first launch
 * claims and stays up, and the second hands its link over, prints that and exits.
 */
package com.brariria.app

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A launch as main() makes it: claim, or hand the link to the running instance and exit. */
object ClaimMain {
    @JvmStatic
    fun main(args: Array<String>) {
        SingleInstance.onLink = { println("link:$it") }
        println(if (SingleInstance.claim(args.firstOrNull())) "claimed" else "handed")
        // Without a link the process sleeps, so it stays running as the holder while the second
        // launch runs.
        if (args.isEmpty()) Thread.sleep(20_000)
    }
}

class SingleInstanceTest {
    private fun launch(home: File, vararg args: String): Process =
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Dtessera.home=$home",
            "-cp", System.getProperty("java.class.path"), ClaimMain::class.java.name, *args,
        ).redirectErrorStream(true).start()

    @Test
    fun secondLaunchHandsItsLinkToTheFirstAndExits() {
        val home = Files.createTempDirectory("tessera-home").toFile()
        val first = launch(home)
        try {
            val out = first.inputStream.bufferedReader()
            assertEquals("claimed", out.readLine())
            val second = launch(home, "tessera:join?x=1")
            assertTrue(second.waitFor(20, TimeUnit.SECONDS))
            assertEquals("handed", second.inputStream.bufferedReader().readText().trim())
            // The first process prints the link the second handed over, through its onLink.
            assertEquals("link:tessera:join?x=1", out.readLine())
        } finally {
            first.destroy()
        }
    }
}
