/*
 * Runs the host side of sync calibration, where peer id 0 stands for the host itself. Peers report
 * their audible outputs, and start assigns up to 8 slots across the host and the connected peers.
 * play then picks a block-aligned start frame on the output timeline, tells each owner what to
 * play and sends the listener each slot plus the PLAN. result maps the listener's per-slot trims
 * back to each owner's own indices. onCommand runs each command on the serial dispatcher, and
 * reported, run, runs and busyUntil are shared by start, check, play and result.
 */
package com.brariria.app.session

import com.brariria.app.audio.SoundOutputs
import com.brariria.link.CalText
import com.brariria.link.HostEngine
import com.brariria.link.PeerState
import com.brariria.link.systemMicros
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 同步校准的HOST逻辑：收集各peer回报的可听输出，排期依次播放校准音，
 * 再把LISTENER的测量结果按peer分发。所有命令都在串行调度器上处理。
 */
class CalHost(
    private val scope: CoroutineScope,
    private val engine: HostEngine,
    private val hostName: String,
    private val outputs: SoundOutputs,
    /** 本机Calibrator；为null时发往本机的回包被丢弃。 */
    private val local: () -> Calibrator?,
) {
    private val serial = serialDispatcher()
    /** peerId→该peer回报的可听输出（kind 8）；开始新一轮时摘掉已断连的。 */
    internal val reported = HashMap<Int, List<CalText.Output>>()
    /**
     * MIN_VALUE means the first start is never rejected as busy.
     */
    private var busyUntil = Long.MIN_VALUE            // 此时刻前拒绝开始新一轮
    private var run = (System.nanoTime() and 0xFFFFF).toInt()   // 以时钟低20位作起始值
    /** 最近4轮的快照（按run）；CHECK·RESULT按run查表。 */
    private val runs = LinkedHashMap<Int, Run>()

    /** 一轮落定的快照：谁听·每个owner是哪条可听输出。 */
    private class Run(val listener: Int,
                      val owners: List<Pair<Int, Int>>,     // (peerId, 回报清单中的idx)
                      val sigs: Map<Int, Int>)              // 各peer的清单签名

    /** 来自某peer的校准命令。 */
    fun onCommand(peerId: Int, kind: Int, arg: Int, text: String) {
        scope.launch(serial) {
            when (kind) {
                // Empty text starts a new round, and numeric text is a recheck of that run number.
                // Any other text is ignored.
                Command.CAL_START -> if (text.isEmpty()) start(peerId)
                     else text.toIntOrNull()?.let { check(peerId, it) }
                // An unparseable list is dropped, and the peer's previous report stays in place.
                Command.CAL_OUTPUTS -> CalText.parseOutputs(text)?.let { reported[peerId] = it }
                Command.CAL_RESULT -> result(peerId, text)
            }
        }
    }

    /** peerId为0时直接交给本机Calibrator，否则经engine发出。 */
    private fun send(peerId: Int, kind: Int, text: String) {
        if (peerId == 0) local()?.onCommand(kind, 0, text)
        else engine.command(peerId, kind, 0, text)
    }

    /** 开始一轮：收集此刻已连接peer的可听输出并排期播放。忙碌→due=-1；无可播放→due=0。 */
    internal fun start(from: Int) {
        run++
        val r = run
        // The run number is bumped first so the busy reply carries the next number. It is then
        // rolled back, so a rejected start does not use up a run number.
        if (systemMicros() < busyUntil) { send(from, Command.CAL_PLAN, CalText.Plan(r, -1, 0).text()); --run; return }
        val conn = engine.peers().filter { it.state == PeerState.CONNECTED }
        val names = linkedMapOf(0 to hostName).apply { conn.forEach { put(it.id, it.name) } }
        reported.keys.retainAll(names.keys)          // 摘掉已不在场的旧快照
        var overflow = 0
        val owners = ArrayList<Triple<Int, Int, CalText.Output>>()
        // The host is filled first, then peers in engine order. Example: host reports 3 outputs
        // and peer A reports 6, so host takes slots 0–2, A takes slots 3–7 with its idx 0–4, and
        // overflow is 1.
        for ((id, _) in names) (reported[id] ?: emptyList()).forEachIndexed { i, o ->
            if (owners.size < 8) owners.add(Triple(id, i, o)) else overflow++    // 最多8路，其余只计数
        }
        // Signatures are made only for peers that hold at least one slot.
        val sigs = owners.map { it.first }.distinct()
            .associateWith { CalText.namesSig(reported[it] ?: emptyList()) }
        if (owners.isNotEmpty() &&
            play(r, Run(from, owners.map { it.first to it.second }, sigs), names, spacing = 12_000,
                 lead = LEAD, overflow = overflow)) return
        send(from, Command.CAL_PLAN, CalText.Plan(r, 0, 0).text())      // 无可听输出/时间轴未就绪
    }

    /** 复测：仅当来自该轮LISTENER且为最新一轮时原样重播，否则回due=-1。 */
    internal fun check(from: Int, after: Int) {
        val last = runs[after]
        // The rejection reply carries the current run number unchanged.
        if (last == null || from != last.listener || after != run) {
            send(from, Command.CAL_PLAN, CalText.Plan(run, -1, 0).text()); return
        }
        run++
        val r = run
        val names = linkedMapOf(0 to hostName)
        engine.peers().forEach { if (it.state == PeerState.CONNECTED) names[it.id] = it.name }
        // The stored Run is replayed with its old owners and sigs, but the slot names below are
        // read from the current reported map. With spacing 0, busyUntil is just startSys plus
        // BUSY_AFTER.
        if (!play(r, last, names, spacing = 0, lead = CHECK_LEAD, overflow = 0))
            send(from, Command.CAL_PLAN, CalText.Plan(r, -1, 0).text())
    }

    /** 按时间轴排定起播帧，通知各owner播放，再向LISTENER报各slot与PLAN。时间轴未就绪→false。 */
    private fun play(r: Int, sync: Run, names: Map<Int, String>, spacing: Int,
                     lead: Long, overflow: Int): Boolean {
        val owners = sync.owners; val from = sync.listener
        val tl = outputs.timeline() ?: return false
        val (f0, t0, sr) = tl
        val systemNow = systemMicros() + lead
        // The future system time is converted to a frame. Example: sr=48000, systemNow−t0=1.5 s,
        // so ahead = f0+72000.
        val ahead = f0 + ((systemNow - t0) * sr / 1e6).toLong()
        // Example: ahead 72001 rounds up to 72240, while 72000 stays as it is.
        val startNorm = ((ahead + BLOCK - 1) / BLOCK * BLOCK).coerceAtLeast(0L)   // 向上对齐到BLOCK
        val startSys = (t0 + (startNorm - f0) * 1e6 / sr).toLong()
        runs[r] = sync
        // Insertion order makes the first key the oldest, so only the newest 4 runs stay
        // checkable.
        while (runs.size > 4) runs.remove(runs.keys.first())
        // Spacing is counted in frames at 48 kHz whatever sr is. Example: 8 shots × 12000 gives
        // 7×12000×1e6/48000 = 1.75 s, plus 2.5 s.
        val shots = owners.size; busyUntil = startSys + (shots - 1).toLong() * spacing * 1_000_000L / 48_000 +
                BUSY_AFTER
        outputs.holdDelayUntil = busyUntil
        // ①各owner按自己的连续slot段播放
        owners.withIndex().groupBy { it.value.first }.forEach { (pid, mine) ->
            send(pid, Command.CAL_PLAY, CalText.Play(
                r, mine.first().index, mine.size, startNorm, sync.sigs[pid] ?: 0, spacing).text())
        }
        // ②向LISTENER逐slot报名称、trim与余量
        for ((k, owner) in owners.withIndex()) {
            // A slot whose report or index has gone is skipped, so the listener can get fewer SLOT
            // messages than shots.
            val o = (reported[owner.first] ?: continue).getOrNull(owner.second) ?: continue
            send(from, Command.CAL_SLOT, CalText.Slot(r, k, o.trim, (names[owner.first] ?: "") + " · " + o.name, o.slackMs).text())
        }
        send(from, Command.CAL_PLAN, CalText.Plan(r, startSys, shots, overflow, spacing).text())
        return true
    }

    /** LISTENER的测量结果：按该轮owner表把slot→trim换回各peer的本地idx后分发。 */
    internal fun result(from: Int, text: String) {
        val t = CalText.parseTrims(text) ?: return
        // Runs evicted from runs, and senders other than that run's listener, are ignored.
        val run = runs[t.run] ?: return; if (from != run.listener) return
        val owners = run.owners
        val byPeer = linkedMapOf<Int, LinkedHashMap<Int, Int>>()
        for ((idx, trim) in t.trims) {
            // Slot indices out of range are dropped, and for a repeated index the later trim wins.
            val own = owners.getOrNull(idx) ?: continue
            byPeer.getOrPut(own.first) { linkedMapOf() }[own.second] = trim      // owner的本地idx
        }
        for ((pid, m) in byPeer) send(pid, Command.CAL_SET, CalText.Trims(t.run, m).text())
    }

    private companion object {
        const val LEAD = 1_500_000L            // 开始一轮的提前量（µs）
        const val CHECK_LEAD = 700_000L        // 复测的提前量（µs）
        /**
         * 240 frames is 5 ms at 48 kHz.
         */
        const val BLOCK = 240L                 // 起播帧对齐的块大小（帧）
        const val BUSY_AFTER = 2_500_000L      // 播放结束后仍视为忙碌的时长（µs）
    }
}
