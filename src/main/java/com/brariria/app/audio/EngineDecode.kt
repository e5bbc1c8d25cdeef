package com.brariria.app.audio

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

// Decodes the file with the engine's own file reader straight into a new track. false means the
// engine couldn't take this file (or couldn't allocate the track), and the caller falls back to the
// Decoder path.
fun decodeInEngine(
    file: File,
    bpm: Double,
    firstBeatMs: Double,
    cancelled: AtomicBoolean,
    onStart: (Long, Long) -> Unit,
    onProgress: (Long) -> Unit,
): Boolean {
    val info = LongArray(3)
    val reader = NativeEngine.fileOpen(file.path, info)
    if (reader == 0L) return false  // not decodable here: the caller's fallback handles it
    val rate = info[0].toInt()
    val frames = info[1]
    // The reader is closed here because the finally block below isn't entered yet.
    if (rate <= 0 || frames <= 0) {
        NativeEngine.fileClose(reader)
        return false
    }
    var handle = 0L
    return try {
        // An exact length sizes the buffer to fit; otherwise it gets 10% plus 60 seconds of headroom.
        val totalFrames = if (info[2] == 1L) frames else frames*11/10 + 60L*rate
        handle = NativeEngine.newTrack(totalFrames, rate, bpm, firstBeatMs)
        // Returning from inside try still runs the finally block, which closes the reader.
        if (handle == 0L) return false
        // 441,000 frames at 44100 Hz give 10,000 ms.
        onStart(handle, frames * 1000 / rate)
        var appended = 0L
        while (!cancelled.get()) {
            val got = NativeEngine.fileDecode(reader, handle, rate.toLong())
            // This can throw after onStart, so the caller may already hold the handle. The finally
            // block still releases it.
            if (got < 0) throw IOException("This file stopped decoding part way")
            if (got == 0L) break
            appended += got
            onProgress(appended * 1000 / rate)
        }
        // A cancelled decode returns true without finishing the track.
        if (!cancelled.get()) NativeEngine.finish(handle)
        true
    } finally {
        NativeEngine.fileClose(reader)
        if (handle != 0L) NativeEngine.release(handle)
    }
}
