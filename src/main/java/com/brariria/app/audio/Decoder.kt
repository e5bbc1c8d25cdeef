package com.brariria.app.audio

import com.brariria.app.WinNative
import com.brariria.link.systemMicros
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

// Turns an audio file from disk into an engine track, and optionally its zoom levels, a chunk at a
// time. On Windows, Media Foundation decodes; anywhere else, ffmpeg. Both hand back 16-bit stereo
// PCM at the source rate, which feeds the engine directly and the level builder as it goes.
class Decoder(
    private val file: File,
    private val bpm: Double,
    private val firstBeatMs: Double,
    // Sizes the engine buffer to the stated length plus one second instead of an estimate with
    // headroom. Anything else estimates and can still run out partway: the track then just ends early.
    private val exactLength: Boolean = false,
    // Whether to build zoom levels. Without them the engine's own decoder is tried first.
    private val withLevels: Boolean = true,
) {
    private val cancelled = AtomicBoolean(false)

    fun cancel() = cancelled.set(true)

    // onStart fires once, with the engine handle and the length in milliseconds, before the first
    // audio is appended. onProgress is in milliseconds. onPartial hands the caller the levels decoded
    // so far (throttled: each call hands over the whole waveform). onLevels fires once at the end.
    fun run(
        onStart: (Long, Long) -> Unit,
        onProgress: (ms: Long) -> Unit = {},
        onPartial: (ZoomLevels) -> Unit = {},
        onLevels: (ZoomLevels) -> Unit = {},
    ) {
        // The engine's own reader is tried only when no levels are wanted. A false result falls
        // through to the readers below.
        if (!withLevels && decodeInEngine(file, bpm, firstBeatMs, cancelled, onStart, onProgress)) return
        val reader = when {
            WinNative.available -> MediaFoundation.open(file)
            // On Windows without the native library there is nothing to decode with; ffmpeg is only
            // for other systems.
            System.getProperty("os.name")?.startsWith("Windows") == true ->
                throw IOException("Decoding needs Windows")
            else -> Ffmpeg.open(file)
        }
        // 0 means no track exists yet. The finally block releases whatever handle was made, on
        // every exit including exceptions.
        var handle = 0L
        try {
            val rate = reader.rate
            val durationUs = reader.durationUs
            // A stream that doesn't commit to a length can't be given a buffer.
            if (durationUs <= 0) throw IOException("This file doesn't say how long it is")
            // An estimate gets 10% plus 60 seconds of headroom.
            val totalFrames = if (exactLength) durationUs * rate / 1_000_000 + rate
                else durationUs * rate / 1_000_000 * 11 / 10 + 60L*rate
            // Levels are sized to the stated length without headroom. For 180 s at 44100 Hz that
            // is 7,938,000 frames. The buffer is 7,982,100 frames when exact, and 8,731,800 +
            // 2,646,000 = 11,377,800 frames when estimated.
            val levels = if (withLevels) ZoomLevels(rate, durationUs * rate / 1_000_000) else null

            // 65536 bytes is CHUNK_FRAMES (16384) frames of 4 bytes. Native order makes getShort
            // read the samples in the byte order the readers wrote them.
            val chunk = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder())
            var appended = 0L
            var lastPartial = systemMicros()
            while (!cancelled.get()) {
                // This resets position and limit, so the reader fills the buffer from byte 0 with
                // the full capacity available.
                chunk.clear()
                val got = reader.read(chunk)
                if (got < 0) throw IOException("This file couldn't be decoded")
                if (got == 0) break
                // The track is created on the first non-empty chunk, so a file that yields no
                // audio never allocates one.
                if (handle == 0L) {
                    handle = NativeEngine.newTrack(totalFrames, rate, bpm, firstBeatMs)
                    if (handle == 0L) throw IOException("Not enough memory to load this track")
                    onStart(handle, durationUs / 1000)
                }
                // Levels first, read by absolute index so the buffer's position is left alone.
                levels?.let { z -> repeat(got) { i -> z.add(chunk.getShort(i * 4), chunk.getShort(i * 4 + 2)) } }
                // Bounding the buffer to the bytes written, from 0, makes the slice cover exactly
                // got frames.
                chunk.limit(got * 4).position(0)
                // The native may take fewer frames than it was given; that ends the decode.
                val accepted = NativeEngine.append(handle, chunk.slice(), got)
                appended += accepted
                // At 44100 Hz, 44100 appended frames report 1000 ms.
                onProgress(appended * 1000 / rate)
                // Each partial hands over the whole waveform, so they're spaced out in time and stop
                // once the levels grow past PARTIAL_MAX_BINS.
                if (levels != null && levels.count <= PARTIAL_MAX_BINS
                    && systemMicros() - lastPartial >= PARTIAL_GAP) {
                    onPartial(levels)
                    lastPartial = systemMicros()
                }
                if (accepted < got) break
            }
            // A file that decoded to nothing is an error, not an empty track.
            if (handle == 0L && !cancelled.get()) throw IOException("No audio came out of this file")
            if (handle != 0L && !cancelled.get()) NativeEngine.finish(handle)
            if (!cancelled.get()) levels?.let(onLevels)
        } finally {
            reader.close()
            if (handle != 0L) NativeEngine.release(handle)
        }
    }

    private interface PcmReader {
        val rate: Int
        val durationUs: Long
        fun read(into: ByteBuffer): Int
        fun close()
    }

    // ffprobe supplies the sample rate and duration, then ffmpeg pipes the audio as 16-bit stereo PCM.
    private class Ffmpeg(private val process: Process, override val rate: Int,
                         override val durationUs: Long) : PcmReader {
        private val input = process.inputStream
        private val raw = ByteArray(65536)

        /**
         * This returns a frame count, 0 at a clean end, and -1 when ffmpeg exited with an error.
         */
        override fun read(into: ByteBuffer): Int {
            // Whole frames only: a leftover byte would shift every sample after it by one channel.
            var got = 0
            // Rounds down to whole 4-byte frames. 65536 stays 65536.
            val want = minOf(raw.size, into.capacity()) / 4 * 4
            while (got < want) {
                val n = input.read(raw, got, want - got)
                if (n < 0) break
                got += n
            }
            // With no bytes left, the exit status tells a clean end from a failed decode. This
            // blocks until ffmpeg exits.
            if (got == 0) return if (process.waitFor() == 0) 0 else -1
            into.put(raw, 0, got / 4 * 4)
            return got / 4
        }

        override fun close() { process.destroy() }

        companion object {
            fun open(file: File): PcmReader {
                // stderr is merged into stdout. Error lines without '=' are dropped by the parser
                // below, and a nonzero exit is still caught.
                val probe = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0",
                    "-show_entries", "stream=sample_rate:format=duration", "-of", "default=nw=1", file.path)
                    .redirectErrorStream(true).start()
                val facts = probe.inputStream.bufferedReader().readLines()
                    .mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }
                    .toMap()
                if (probe.waitFor() != 0) throw IOException("This file's audio format isn't supported")
                val rate = facts["sample_rate"]?.toIntOrNull() ?: throw IOException("This file's audio format isn't supported")
                // A missing or unparsable duration becomes 0, which run rejects.
                val durationUs = ((facts["duration"]?.toDoubleOrNull() ?: 0.0) * 1_000_000).toLong()
                // Resampling to the probed rate keeps the frame count consistent with the rate the
                // track is created with.
                val process = ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", file.path, "-vn",
                    "-ac", "2", "-ar", rate.toString(), "-f", "s16le", "pipe:1").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                return Ffmpeg(process, rate, durationUs)
            }
        }
    }

    // Windows decoding through Media Foundation in the native library.
    private class MediaFoundation(private val handle: Long, override val rate: Int,
                                  override val durationUs: Long) : PcmReader {
        override fun read(into: ByteBuffer) = WinNative.decoderRead(handle, into)
        override fun close() = WinNative.decoderClose(handle)

        companion object {
            fun open(file: File): PcmReader {
                val info = LongArray(3)
                val handle = WinNative.decoderOpen(file.path, info)
                if (handle == 0L) throw IOException("This file's audio format isn't supported")
                // info[0] holds the sample rate and info[2] the duration in microseconds.
                return MediaFoundation(handle, info[0].toInt(), info[2])
            }
        }
    }

    private companion object {
        const val CHUNK_FRAMES = 16384
        // Partials: at most one per PARTIAL_GAP microseconds, and none once the levels hold more
        // than PARTIAL_MAX_BINS bins.
        const val PARTIAL_MAX_BINS = 30_000
        const val PARTIAL_GAP = 1_000_000L
    }
}
