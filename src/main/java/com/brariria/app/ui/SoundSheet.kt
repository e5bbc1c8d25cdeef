/*
 * Draws the Sound sheet in Compose. It shows this PC's outputs, each with a four-way bus chooser
 * and, once routed, a delay stepper, plus an optional sync card and the buses other connected
 * peers listen to. Data comes in as rows and state values and leaves only through the onAssign,
 * onTrim and onLineUp callbacks, so the caller owns all routing and trim state and must recompose
 * with new rows for a change to appear. The sync card keeps just two pieces of local state:
 * whether the microphone request was refused, and a clock value ticked every 50 ms to fill the
 * listening bar. busColor supplies the accent shared by the chips, the tags and the two-bus blend.
 */
package com.brariria.app.ui

import android.Manifest

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.audio.MicRecorder
import com.brariria.app.audio.OutputRow
import com.brariria.app.session.LineUpRow
import com.brariria.app.session.LineUpState
import com.brariria.link.AudioBus
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState
import com.brariria.link.systemMicros

/**
 * Chip choices in display order. A chip is selected when its set equals the row's buses. Because
 * busColor's when covers AudioBus with just MAIN and CUE, these four sets are every possible
 * subset, so exactly one chip is selected for any row.
 */
private val CHOICES: List<Pair<String, Set<AudioBus>>> =
    listOf(
        "Off" to emptySet(),
        "Main" to setOf(AudioBus.MAIN),
        "Cue" to setOf(AudioBus.CUE),
        "Both" to setOf(AudioBus.MAIN, AudioBus.CUE),
    )

/**
 * Milliseconds added or subtracted per tap. No bounds are applied here, so from 0 a minus tap
 * sends −5 to the caller.
 */
private const val TRIM_STEP = 5

/** The accent colour that marks which bus an output is on. */
fun busColor(bus: AudioBus): Color =
    when (bus) {
        AudioBus.MAIN -> Palette.mixer
        AudioBus.CUE -> Palette.cue
    }

/**
 * The speaker glyph: a cone with two sound arcs, tinted with `color`.
 * It is drawn on an 11‑unit grid scaled to the canvas width.
 */
@Composable
fun SpeakerGlyph(
    color: Color = Palette.text2,
) {
    Canvas(Modifier.size(22.dp)) {
        // One grid unit is a eleventh of the width, which is 2 dp on the 22 dp canvas.
        val u = this.size.width / 11f
        // The speaker cone.
        val cone = Path().apply {
            // A closed polygon: a back box from x 1 to 3.5 spanning y 4–7, flaring to a mouth at x
            // 6.5 that spans y 1.5–9.5.
            moveTo(1f * u, 4f * u)
            lineTo(3.5f * u, 4f * u)
            lineTo(6.5f * u, 1.5f * u)
            lineTo(6.5f * u, 9.5f * u)
            lineTo(3.5f * u, 7f * u)
            lineTo(1f * u, 7f * u)
            close()
        }
        drawPath(cone, color)
        // Both arcs share this stroke. Compose measures arc angles clockwise from three o'clock,
        // so sweeps centred on 0° open to the right of the cone.
        val arcStyle = Stroke(width = 0.9f * u, cap = StrokeCap.Round)
        // Inner wave, opening to the right.
        drawArc(
            color = color,
            startAngle = -45f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(5.5f * u, 3.5f * u),
            size = Size(3f * u, 4f * u),
            style = arcStyle,
        )
        // Outer wave, wider than the inner one.
        drawArc(
            color = color,
            startAngle = -50f,
            sweepAngle = 100f,
            useCenter = false,
            topLeft = Offset(5f * u, 1.5f * u),
            size = Size(5.5f * u, 8f * u),
            style = arcStyle,
        )
    }
}

/**
 * The Sound sheet: each of *this PC's* outputs assigned to Main, Cue, both, or off
 * (the bus assignment), plus a manual alignment-trim stepper per routed output.
 */
@Composable
fun SoundSheet(
    rows: List<OutputRow>,
    onAssign: (key: String, buses: Set<AudioBus>) -> Unit,
    onTrim: (key: String, trimMs: Int) -> Unit,
    audioLink: Boolean?,
    others: List<PeerInfo> = emptyList(),
    lineUp: LineUpState = LineUpState.Idle,
    /** Starts the sync; the sync card is hidden when this is null. */
    onLineUp: (() -> Unit)? = null,
) {
    // Scrolls vertically because the number of output rows has no limit.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
    ) {
        Text("Sound on this PC", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Outputs are routed but the audio link isn't up yet.
        if (audioLink == false && rows.any { it.buses.isNotEmpty() }) {
            Gap(8)
            Text("No sound yet. Still connecting to the host.", color = Palette.clip, fontSize = 13.sp)
        }
        // The gap sits outside the warning branch, so the spacing stays the same whether or not
        // the warning shows.
        Gap(12)

        // Sync all the outputs (speakers + headphones) to one timeline.
        if (onLineUp != null) {
            // Placed above the outputs and shown only when a start callback is given.
            LineUpCard(state = lineUp, onLineUp = onLineUp)
            Gap(16)
        }

        // With no rows, the forEach below draws nothing, so this line is all that appears.
        if (rows.isEmpty()) Text("No outputs found.", color = Palette.text3)
        rows.forEach { row ->
            OutputCard(row, onAssign, onTrim)
            Gap(8)
        }

        // Show which buses the other connected phones are listening to.
        val playing = others.filter { it.state == PeerState.CONNECTED && it.listening.isNotEmpty() }
        // Shown only when audioLink is null, so it never appears together with the "still
        // connecting" warning, which needs false.
        if (audioLink == null && playing.isNotEmpty()) {
            SectionTitle("Other phones")
            playing.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, Modifier.weight(1f), color = Palette.text, fontSize = 14.sp)
                    // Tags follow AudioBus declaration order, not the set's iteration order, so
                    // Main always comes before Cue.
                    AudioBus.entries.filter { it in p.listening }.forEach { BusTag(it) }
                }
            }
        }
    }
}

/** A chip's selected fill colour: its bus's accent, a mix of the two when it is on both, plain when off. */
private fun choiceColor(buses: Set<AudioBus>): Color =
    when (buses.size) {
        // Only the set's size picks the case. Any set of two or more gets the halfway blend of the
        // Main and Cue accents.
        0 -> Palette.surface3
        1 -> busColor(buses.first())
        else -> lerp(busColor(AudioBus.MAIN), busColor(AudioBus.CUE), 0.5f)
    }

/**
 * One output's card: its name, an optional note coloured as a warning when row.warn is set, the
 * chip row, and the delay stepper. Every tap reports row.output.key with the new value, and
 * nothing changes locally.
 */
@Composable
private fun OutputCard(
    row: OutputRow,
    onAssign: (String, Set<AudioBus>) -> Unit,
    onTrim: (String, Int) -> Unit,
) {
    Card {
        Column {
            Text(row.output.name, color = Palette.text, fontSize = 15.sp)
            // A null note adds no line.
            row.note?.let {
                Text(it, color = if (row.warn) Palette.clip else Palette.text3, fontSize = 12.sp)
            }
            Gap(8)

            // Off / Main / Cue / Both
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CHOICES.forEach { (label, buses) ->
                    val selected = row.buses == buses
                    // Tapping the chip that is already selected still calls onAssign with the same
                    // set. The Off chip keeps the normal text colour on its plain fill, while the
                    // coloured chips use onAccent.
                    FilterChip(
                        selected = selected,
                        onClick = { onAssign(row.output.key, buses) },
                        label = { Text(label, fontSize = 13.sp) },
                        colors =
                            FilterChipDefaults.filterChipColors(
                                labelColor = Palette.text2,
                                selectedContainerColor = choiceColor(buses),
                                selectedLabelColor = if (buses.isEmpty()) Palette.text else Palette.onAccent,
                            ),
                    )
                }
            }

            // A manual nudge in 5 ms steps, in case the automatic sync is off.
            if (row.buses.isNotEmpty()) {
                Gap(8)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Delay", Modifier.weight(1f), color = Palette.text2, fontSize = 13.sp)
                    // The new value is computed from the trim as last composed, e.g. 10 becomes 5.
                    TrimButton("−") { onTrim(row.output.key, row.trimMs - TRIM_STEP) }
                    // Zero is shown unsigned and dimmed. Other values carry a sign, e.g. 15 shows
                    // "+15 ms" and −5 shows "-5 ms".
                    Text(
                        if (row.trimMs == 0) {
                            "0 ms"
                        } else {
                            "%+d ms".format(row.trimMs)
                        },
                        Modifier.padding(horizontal = 10.dp),
                        color = if (row.trimMs == 0) Palette.text3 else Palette.text,
                        fontSize = 14.sp,
                    )
                    TrimButton("+") { onTrim(row.output.key, row.trimMs + TRIM_STEP) }
                    // Reset appears only while a trim is set, and it sends 0 rather than stepping
                    // back.
                    if (row.trimMs != 0) {
                        Text(
                            "Reset",
                            Modifier.clickable { onTrim(row.output.key, 0) }.padding(start = 12.dp),
                            color = Palette.text3,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The sync card: a button that starts the sync (asking for the microphone first if it
 * isn't granted), the progress while it runs, and the measured delays when it is done.
 */
@Composable
private fun LineUpCard(state: LineUpState, onLineUp: () -> Unit) {
    // Needed for the microphone permission check on tap.
    val context = LocalContext.current
    // Set when the microphone permission was refused.
    var denied by remember { mutableStateOf(false) }
    // The launcher is registered during composition. Its result either starts the sync or sets
    // denied so the refusal message shows, and a grant clears that message.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        denied = !ok
        if (ok) onLineUp()
    }
    // Starting and Listening both count as running. This disables the button and relabels it
    // "Listening".
    val busy = state is LineUpState.Starting || state is LineUpState.Listening

    Card {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Synchronize", color = Palette.text, fontSize = 15.sp)
                    Text(
                        "Each active speaker and headphone plays a hiss to synchronise their audio",
                        color = Palette.text3,
                        fontSize = 12.sp,
                    )
                }
                Spacer(12)
                Text(
                    if (busy) "Listening" else "Sync",
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (busy) Palette.surface3 else Palette.text)
                        .clickable(enabled = !busy) {
                            // Each tap clears an earlier refusal message before trying again.
                            denied = false
                            // If the permission is already held, the sync starts at once.
                            // Otherwise the start happens in the launcher callback, and only if
                            // the user grants it.
                            if (MicRecorder.allowed(context)) {
                                onLineUp()
                            } else {
                                ask.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (busy) Palette.text3 else Palette.onAccent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (denied) {
                Gap(8)
                Text(
                    "Needs the microphone. Allow it in Settings to sync.",
                    color = Palette.clip,
                    fontSize = 12.sp,
                )
            }
            // Extra content for each state. Idle adds nothing below the button row.
            when (state) {
                LineUpState.Idle -> Unit
                LineUpState.Starting -> {
                    Gap(10)
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth(),
                        color = Palette.text,
                        trackColor = Palette.surface3,
                    )
                    Gap(4)
                    Text("Getting every phone ready…", color = Palette.text2, fontSize = 12.sp)
                }
                is LineUpState.Listening -> {
                    // A bar that fills over the listening window.
                    var now by remember { mutableLongStateOf(systemMicros()) }
                    // Keyed on the state, so a new Listening value restarts the ticker. The loop
                    // refreshes now every 50 ms and stops once the window's end is reached.
                    // Leaving this branch cancels it.
                    LaunchedEffect(state) {
                        while (true) {
                            kotlinx.coroutines.delay(50)
                            now = systemMicros()
                            if (now >= state.until) break
                        }
                    }
                    // The window is measured in the same microsecond clock as systemMicros. It is
                    // forced to at least 1 so an empty window cannot divide by zero.
                    val span = (state.until - state.from).coerceAtLeast(1)
                    Gap(10)
                    // Fraction elapsed, clamped to 0–1. With from 0, until 3,000,000 and now
                    // 1,500,000, the bar is half full.
                    LinearProgressIndicator(
                        progress = { ((now - state.from).toFloat() / span).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = Palette.text,
                        trackColor = Palette.surface3,
                    )
                    Gap(4)
                    Text("Listening. Keep the PC still.", color = Palette.text2, fontSize = 12.sp)
                }
                is LineUpState.Done -> {
                    Gap(10)
                    // One result line per measured output, followed by an optional note.
                    state.rows.forEach { LineUpResult(it) }
                    state.note?.let {
                        Gap(4)
                        Text(it, color = Palette.text3, fontSize = 12.sp)
                    }
                }
                is LineUpState.Failed -> {
                    Gap(8)
                    // The failure message replaces any progress or results.
                    Text(state.message, color = Palette.clip, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Same format as the stepper label: 0 gives "0 ms" and 12 gives "+12 ms".
 */
private fun ms(v: Int) = if (v == 0) "0 ms" else "%+d ms".format(v)

/**
 * A measured output's label, then either its new delay or a note that the hiss wasn't heard, which
 * is signalled by a null afterMs.
 */
@Composable
private fun LineUpResult(r: LineUpRow) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(r.label, Modifier.weight(1f), color = Palette.text2, fontSize = 13.sp)
        val after = r.afterMs
        if (after == null) {
            Text("Didn't hear it", color = Palette.clip, fontSize = 13.sp)
        } else {
            // What it measured, and the previous delay when it changed.
            if (after != r.beforeMs) {
                // Shown only when the value changed. With before 0 and after 20, the row reads
                // "was 0 ms" then "+20 ms".
                Text("was ${ms(r.beforeMs)}", Modifier.padding(end = 8.dp), color = Palette.text3, fontSize = 12.sp)
            }
            Text(ms(after), color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A horizontal gap w dp wide. This name hides the foundation Spacer, so the call below is fully
 * qualified.
 */
@Composable
private fun Spacer(w: Int) {
    androidx.compose.foundation.layout
        .Spacer(Modifier.width(w.dp))
}

/**
 * A plain text label styled as a small rounded button, used for the stepper's minus and plus.
 */
@Composable
private fun TrimButton(
    label: String,
    onClick: () -> Unit,
) {
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.surface3)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        color = Palette.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A small "MAIN" / "CUE" tag in the bus's colour. When `short`, only the first letter
 * is shown and the full label is the content description.
 */
@Composable
fun BusTag(
    bus: AudioBus,
    short: Boolean = false,
) {
    // In short form only the first letter shows, e.g. a label "Main" gives "M". The start padding
    // comes before the clip, so the 6 dp gap lies outside the coloured pill.
    Text(
        if (short) bus.label.take(1).uppercase() else bus.label.uppercase(),
        Modifier
            .then(if (short) Modifier.semantics { contentDescription = bus.label } else Modifier)
            .padding(start = 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(busColor(bus))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Palette.onAccent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}
