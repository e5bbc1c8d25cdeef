package com.brariria.app.audio

import android.content.Context
import com.brariria.app.library.Library
import com.brariria.app.library.StemKinds
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.HostEngine
import com.brariria.link.Levels
import com.brariria.link.LineUp
import com.brariria.link.Role
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Player(appContext: Context) {

    /**
     * Property initializers run in declaration order, so host must stay above library and scope,
     * which read from it.
     */
    val host: HostEngine = HostEngine(appContext)
    val library: Library = host.library
    private val scope: CoroutineScope = host.scope

    // Native handles; assigned during construction.
    private val engine: Long
    internal val nativeOutputs: Long

    private val outputs: SoundOutputs

    val lineUp: LineUp = LineUp.spread(emptyList(), 0)

    /**
     * Volatile so a write on one thread is seen by readers on other threads without taking a lock.
     */
    @Volatile var lead: Long = 0

    /**
     * A StateFlow only emits when the new value differs from the old one, so a changed map must be
     * assigned as a new map. Mutating the current map in place would notify no collector.
     */
    private val _decks = MutableStateFlow<Map<Role, DeckView>>(emptyMap())
    val decks: StateFlow<Map<Role, DeckView>> = _decks.asStateFlow()

    private val _loads = MutableStateFlow<Map<Role, DeckLoad>>(emptyMap())
    val loads: StateFlow<Map<Role, DeckLoad>> = _loads.asStateFlow()

    /**
     * Stays false until a caller assigns its own check.
     */
    @Volatile var controllerInSet: () -> Boolean = { false }

    private val _zoomWaves = MutableStateFlow<Map<Role, ZoomWave>>(emptyMap())
    val zoomWaves: StateFlow<Map<Role, ZoomWave>> = _zoomWaves.asStateFlow()

    internal val _phrases = MutableStateFlow<Map<Role, Phrases>>(emptyMap())
    val phrases: StateFlow<Map<Role, Phrases>> = _phrases.asStateFlow()

    private val phraseJobs = HashMap<Role, Job>()

    private val outputOk: StateFlow<Boolean>

    internal val nativeLock = Any()
    internal val lock = Any()
    private var applied = HashMap<Int, Float>()

    private var serial = 0

    internal val tracks = HashMap<Role, DeckTrack>()
    internal val loadIds = HashMap<Role, Int>()
    private val loadedAt = HashMap<Role, Long>()

    private val jobs = HashMap<Role, Job>()
    private val pending = HashMap<Role, Decoder>()
    private val active = HashMap<Role, Decoder>()
    private val stemJobs = HashMap<Role, Job>()
    private val onDeck = HashMap<Role, Pair<String, Long>>()
    private val waiting = HashSet<Role>()

    private val stemsOn: IntArray
    private val copiesOn: IntArray
    private val stemsReady = HashMap<Role, Int>()
    private val borrowed = HashSet<Int>()
    private val stemLoad = HashMap<Role, IntArray>()
    internal val kinds: StemKinds

    private val cueShared = HashMap<Int, Float>()
    private val cuesKept = HashMap<Role, Pair<Int, LongArray>>()
    private val cuesEdited = HashSet<Role>()

    @Volatile internal var released = false
    @Volatile private var levelsNow: Levels
    @Volatile internal var live = false
    @Volatile internal var frozen = false

    private val playPressedAt: LongArray
    @Volatile private var hadFour = false

    private var fxActive = 0

    // Engine id of the tape recorder; 0 = none running.
    private var tapeRecorder = 0L

    private val controlCount: Int
    private val controlIds: IntArray
    private val heardNow: FloatArray
    private val shown: FloatArray
    private val showed: BooleanArray
    private val tapeStatus: DoubleArray

    /**
     * Atomic so a flag set on one thread can be read and cleared on another without a lock.
     */
    private val recordWanted = AtomicBoolean(false)

    private var recordingByHand = false

    private val autoStatus: DoubleArray

    private companion object {
        val DECKS: List<Role> = Role.DECKS
        private val HIDDEN_DECKS: List<Role> = listOf(Role.DECK_C, Role.DECK_D)

        const val MAX_BACKLOG = 40
        const val PER_PASS = 4
        const val ALL_STEMS = 255
        const val LOOP_AT = 15
        const val MAX_SHOWN_SPEED = 4.0
        const val LOAD_STEPS = 20
        /**
         * 15000 ms is 15 seconds.
         */
        const val ANALYSIS_EVERY_MS = 15000L
        /**
         * 7200000 ms is 2 hours, 480 passes at the 15 second spacing above.
         */
        const val ANALYSIS_FOR_MS = 7200000L
        const val EASE_STEP = 500.0
        /**
         * Nanoseconds: 12000000000 ns is 12 seconds.
         */
        const val EASE_AFTER_NS = 12000000000L
        /**
         * 60 ms.
         */
        const val RELEASES_PLAY_MS = 60L
        /**
         * 3000000000 ns is 3 seconds.
         */
        const val DRIVER_WAIT_NS = 3000000000L
        const val DRIVER_GUESS = 40000L
        const val TAKE_OVER_MARGIN = 80000L
        const val MIN_TAKE_OVER_LEAD = 120000L
        /**
         * 1000000000 ns is 1 second.
         */
        const val CARRY_WAIT_NS = 1000000000L
        const val HAND_RATE_CHANGE = 0.05f
        const val HELD_MOVE_MS = 5
    }
}
