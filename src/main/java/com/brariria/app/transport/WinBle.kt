package com.brariria.app.transport

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

/**
 * The Windows side of the Tessera BLE link, driven by the native tessera_ble
 * module. Hosting and joining are both reached through the module's exports.
 */
object WinBle {

    /** True only on Windows, once the native module has loaded. */
    val available: Boolean =
        System.getProperty("os.name").startsWith("Windows") &&
                runCatching { System.loadLibrary("tessera_ble"); true }.getOrElse { false }

    val canJoin: Boolean get() = (caps and 1) != 0
    val canHost: Boolean get() = (caps and 2) != 0
    /**
     * Bit 1 means can join and bit 2 means can host; a failed probe or missing module reads as 0,
     * so both are false.
     */
    private val caps: Int by lazy { if (available) runCatching { probe() }.getOrDefault(0) else 0 }

    /**
     * Handles start at 1 and only grow, so a forgotten handle's number is never handed out again.
     */
    private val handles = AtomicLong(1)
    private val listeners = ConcurrentHashMap<Long, Listener>()
    private val radioListeners = CopyOnWriteArraySet<(Int) -> Unit>()
    // -1 until the module has reported a radio state.
    @Volatile private var radio = -1
    /**
     * Read and written only inside synchronized(this), so init runs at most once.
     */
    private var started = false

    /** An event pushed from the module. */
    fun interface Listener {
        fun event(kind: Int, handle: Long, arg: Long, id: String?, data: ByteArray?)
    }

    /**
     * Routes events to the listener registered for the handle they carry — or to
     * the radio watch for the one global event. A listener only sees its own
     * handle, so several callers can coexist without filtering.
     */
    private val dispatch = Listener { kind, handle, arg, id, data ->
        if (kind == RADIO) {
            // Stored before listeners are told, so a watcher added meanwhile reads the new state.
            radio = arg.toInt()
            for (fn in radioListeners) fn(arg.toInt())
        } else {
            // Events for an unknown or forgotten handle are dropped.
            listeners[handle]?.event(kind, handle, arg, id, data)
        }
    }

    /**
     * Track the radio power state. Starts the module's notifier on first call.
     * The handler is called at once with the current state, if one is known, and
     * again each time it changes. The returned function ends the watch.
     */
    fun watchRadio(onState: (Int) -> Unit): () -> Unit {
        // Added before init runs, so a state reported during startup is not missed; it may then
        // arrive twice, once here and once below.
        radioListeners.add(onState)
        synchronized(this) {
            if (!started) {
                started = true
                init(dispatch)
            }
        }
        // Skipped while radio is still -1, meaning no state has been reported yet.
        radio.let { if (it >= 0) onState(it) }
        return { radioListeners.remove(onState) }
    }

    /** Allocate a handle and route its events to [listener]. */
    fun handle(listener: Listener): Long = handles.getAndIncrement().also {
        // Registered before the handle is returned, so events for it arriving right after a native
        // start call find their listener.
        listeners[it] = listener
    }

    /** Stop routing a handle's events. */
    fun forget(handle: Long) { listeners.remove(handle) }

    // ---- natives of the module ----

    @JvmStatic private external fun init(listener: Listener)
    @JvmStatic private external fun probe(): Int

    @JvmStatic external fun hostStart(handle: Long, setId: ByteArray)
    @JvmStatic external fun hostNotify(handle: Long, client: String, packet: ByteArray): Boolean
    @JvmStatic external fun hostStop(handle: Long)

    @JvmStatic external fun scanStart(handle: Long)
    @JvmStatic external fun scanStop(handle: Long)
    @JvmStatic external fun connect(handle: Long, address: Long)
    @JvmStatic external fun write(handle: Long, packet: ByteArray): Boolean
    @JvmStatic external fun disconnect(handle: Long)

    // Event kinds.
    const val RADIO = 1

    /**
     * Kinds are grouped by tens: 1 is radio, 10s are host, 20s are scan, 30s are client
     * connection.
     */
    const val HOST_FAILED = 10
    const val HOST_ADVERTISING = 11
    const val CLIENT_SUBSCRIBED = 12
    const val CLIENT_PACKET = 13
    const val NOTIFY_DONE = 14

    const val ADVERT = 20
    const val SCAN_FAILED = 21

    const val CONNECTED = 30
    const val PDU = 31
    const val PACKET = 32
    const val WRITE_DONE = 33
    const val DISCONNECTED = 34

    // Radio power states.
    const val RADIO_NONE = 0
    const val RADIO_OFF = 1
    const val RADIO_ON = 2
}
