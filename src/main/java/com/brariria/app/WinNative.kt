/*
 * Declares JNI functions from the tessera_audio library, which is loaded only on Windows. Callers
 * check available before using them, and awake queues stayAwake onto one daemon thread so the
 * caller doesn't wait for it.
 */
package com.brariria.app

import java.nio.ByteBuffer
import java.util.concurrent.Executors

/** The native helper library: loaded on Windows, unavailable off it. */
object WinNative {
    /**
     * False off Windows or when loading fails; the && short-circuits, so off Windows the load is
     * never attempted.
     */
    val available: Boolean = System.getProperty("os.name").startsWith("Windows") &&
        runCatching { System.loadLibrary("tessera_audio") }.isSuccess

    // stayAwake calls run on their own daemon thread.
    private val awakeThread = Executors.newSingleThreadExecutor { r -> Thread(r, "awake").apply { isDaemon = true } }

    @JvmStatic external fun outputs(names: Array<String?>, ints: IntArray): Int
    @JvmStatic external fun decoderOpen(path: String, info: LongArray): Long
    @JvmStatic external fun decoderRead(handle: Long, out: java.nio.ByteBuffer): Int
    @JvmStatic external fun decoderClose(handle: Long)
    @JvmStatic external fun micRecord(until: Long, out: FloatArray, anchor: LongArray): Int
    @JvmStatic external fun protect(data: ByteArray, seal: Boolean): ByteArray?

    @JvmStatic external fun cameraOpen(info: IntArray): Long
    @JvmStatic external fun cameraFrame(handle: Long, out: java.nio.ByteBuffer): Int
    @JvmStatic external fun cameraClose(handle: Long)

    @JvmStatic external fun stayAwake(on: Boolean)

    /**
     * Does nothing when the library is unavailable; the single-thread executor runs on/off calls
     * in the order they were submitted.
     */
    fun awake(on: Boolean) { if (available) awakeThread.execute { stayAwake(on) } }
}
