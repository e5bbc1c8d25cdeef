package com.brariria.app.session

import android.content.Context
import com.brariria.app.audio.NativeEngine
import com.brariria.app.audio.OutputsSetup
import com.brariria.app.audio.SoundOutputs
import com.brariria.link.AudioBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One share-link guest's audio: a native receiver wrapped in its own
 * [com.brariria.app.audio.SoundOutputs] pipeline, so every guest has its
 * own outputs and gain.
 */
class GuestAudio(
    context: Context,
    setup: OutputsSetup? = null,
    /** When true the receiver starts at zero gain. */
    muted: Boolean = false,
) {
    private val receiver = NativeEngine.createReceiver()
    private val lock = Any()
    @Volatile private var released = false
    private var buses: Set<AudioBus>? = null
    private var listener: ((Set<AudioBus>) -> Unit)? = null

    init {
        if (muted) NativeEngine.setGain(receiver, 0f, 0.0)
    }

    // The outputs report the current bus set; remember it and pass it on.
    val outputs = SoundOutputs(context.applicationContext, receiver, defaultMain = false, setup = setup) { b ->
        val tell = synchronized(this) {
            buses = b
            listener
        }
        tell?.invoke(b)
    }

    // Play time of the newest block queued. Fed from every push, including
    // ones the fade silences.
    @Volatile var newestPlayAt: Long = Long.MIN_VALUE
        private set

    /** Fires with the current bus set, and again whenever the outputs report a new one. */
    fun bind(onBuses: (Set<AudioBus>) -> Unit) {
        // The listener is swapped in and the last bus set read under one lock, so a report cannot
        // fall between them and be missed; the callback runs outside the lock.
        val s = synchronized(this) { listener = onBuses; buses }
        s?.let(onBuses)
    }

    fun push(bus: Int, block: Long, gen: Int, playAt: Long, data: ByteArray) {
        synchronized(lock) {
            if (released) return
            NativeEngine.pushBlock(receiver, bus, block, gen, playAt.toDouble(), data, data.size)
            // Only moves forward; an older playAt arriving late leaves the newest value in place.
            if (playAt > newestPlayAt) newestPlayAt = playAt
        }
    }

    /**
     * Fade this guest's audible level — the receiver's ramped gain.
     * 1 = full, 0 = silent.
     */
    fun fade(gain: Float, seconds: Double) {
        synchronized(lock) {
            if (released) return
            NativeEngine.setGain(receiver, gain, seconds)
        }
    }

    /**
     * Tear this guest down: release the outputs first, then mark the guest
     * released and free the native receiver if the outputs report idle.
     */
    fun release() {
        CoroutineScope(Dispatchers.Default).launch {
            // Destroy the receiver only after the outputs have stopped, or a
            // late callback can touch freed memory.
            val idle = outputs.release()
            // Holding lock here makes push and fade either run before the receiver is destroyed or
            // see released and skip it; neither can reach the native receiver after
            // destroyReceiver.
            synchronized(lock) {
                // A second release call finds released already set and does nothing, so the
                // receiver is destroyed at most once.
                if (released) return@launch
                // Set even when the outputs are not idle, so later pushes and fades are dropped;
                // the receiver is then never destroyed, which avoids freeing memory a running
                // output may still read.
                released = true
                if (idle) {
                    NativeEngine.destroyReceiver(receiver)
                }
            }
        }
    }
}
