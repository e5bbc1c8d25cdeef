package com.brariria.app.audio

import android.content.Context
import android.util.Log
import com.brariria.app.WinNative

// Records one take from the microphone through the native library, up to MAX_SECONDS long.
object MicRecorder {
    fun record(context: Context, until: Long): MicRecording? {
        // The capture lives in the Windows library; elsewhere there is nothing to record with.
        if (!allowed(context)) {
            Log.w("Tessera", "recording from the microphone needs Windows")
            return null
        }
        // 48,000 × 10 = 480,000 floats are reserved up front, whatever the take's length.
        val samples = FloatArray(48_000*MAX_SECONDS)
        val started = LongArray(1)
        // A failure in the native capture means no take, not a crash.
        val frames = try {
            WinNative.micRecord(until, samples, started)
        } catch (exception: Throwable) {
            Log.w("Tessera", "recording failed", exception)
            -1
        }
        if (frames < 0) return null
        // The copy is trimmed to the frames captured. Frame 0 is anchored to the start time the
        // native call reported.
        return MicRecording(samples.copyOf(frames), 0, started[0])
    }

    fun allowed(context: Context) = WinNative.available

    private const val MAX_SECONDS = 10
}
