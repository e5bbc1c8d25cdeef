/*
 * Shared Compose building blocks for the app's screens: a dark Material theme built from Palette
 * colors with Sora applied to every text style, small badges, titles and status dots, link-status
 * rows, and icon glyphs drawn on a canvas. TesseraTheme must wrap the other pieces so
 * MaterialTheme supplies the Sora typography. LinkRows merges two lists, transport statuses and
 * measured links, into one row per link kind and relay. Each glyph divides its canvas width into a
 * fixed number of grid units and places every shape in those units, so the drawing scales with the
 * canvas size.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.R
import com.brariria.app.session.TransportStatus
import com.brariria.link.LinkInfo
import com.brariria.link.Role

/**
 * Since the when is used as a value, it must cover every Role; MIXER and MIXER_CD share the mixer
 * color and WAVEFORM takes the cue color.
 */
fun Palette.role(role: Role) = when (role) {
    Role.DECK_A -> deckA
    Role.DECK_B -> deckB
    Role.DECK_C -> deckC
    Role.DECK_D -> deckD
    Role.MIXER, Role.MIXER_CD -> mixer
    Role.PLAYLIST -> playlist
    Role.WAVEFORM -> cue
    Role.BEAT_FX -> beatFx
}

/**
 * Material roles map onto Palette: primary is the playlist color, and error uses the clip color.
 */
val tesseraColors = darkColorScheme(
    primary = Palette.playlist,
    onPrimary = Palette.onAccent,
    background = Palette.ground,
    onBackground = Palette.text,
    surface = Palette.surface1,
    onSurface = Palette.text,
    surfaceVariant = Palette.surface2,
    onSurfaceVariant = Palette.text2,
    surfaceContainerHigh = Palette.surface2,
    surfaceContainerLow = Palette.surface1,
    outline = Palette.line,
    error = Palette.clip,
)

/** A resource font pinned to one weight, also set as its variation axis. */
private fun weighted(file: Int, weight: Int) =
    Font(file, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))

/** Shared body text: Sora, set globally through the typography. */
val Sora = FontFamily(
    weighted(R.font.sora, 400),
    weighted(R.font.sora, 500),
    weighted(R.font.sora, 600),
    weighted(R.font.sora, 700),
)

/** Bold display font. */
val Orbitron = FontFamily(
    weighted(R.font.orbitron, 700),
)

/**
 * Starts from Material's default Typography and changes only the font family of each of the
 * fifteen styles, so default sizes, weights and line heights stay as they are.
 */
private val tesseraType = Typography().run {
    fun TextStyle.sora() = copy(fontFamily = Sora)
    Typography(
        displayLarge = displayLarge.sora(),
        displayMedium = displayMedium.sora(),
        displaySmall = displaySmall.sora(),
        headlineLarge = headlineLarge.sora(),
        headlineMedium = headlineMedium.sora(),
        headlineSmall = headlineSmall.sora(),
        titleLarge = titleLarge.sora(),
        titleMedium = titleMedium.sora(),
        titleSmall = titleSmall.sora(),
        bodyLarge = bodyLarge.sora(),
        bodyMedium = bodyMedium.sora(),
        bodySmall = bodySmall.sora(),
        labelLarge = labelLarge.sora(),
        labelMedium = labelMedium.sora(),
        labelSmall = labelSmall.sora(),
    )
}

/**
 * Both the color scheme and the typography are top-level vals, so every call shares the same
 * instances.
 */
@Composable
fun TesseraTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = tesseraColors, typography = tesseraType, content = content)

/** A deck/window role badge in the role's color. */
@Composable
fun RoleBadge(role: Role) = Badge(role.label, Palette.role(role))

/** Small rounded pill badge in a given color, label inverted. */
@Composable
fun Badge(text: String, color: Color) = Text(
    text.uppercase(),
    modifier = Modifier
        .clip(RoundedCornerShape(4.dp))
        .background(color)
        .padding(horizontal = 8.dp, vertical = 3.dp),
    color = Palette.onAccent,
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 1.sp,
)

/** Tiny section title. */
@Composable
fun SectionTitle(text: String) = Text(
    text.uppercase(),
    modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    color = Palette.text3,
    fontSize = 12.sp,
    letterSpacing = 1.sp,
)

/** A small connection-status dot: ok color when up, dim when down. */
@Composable
fun StatusDot(up: Boolean) = Box(
    Modifier
        .size(8.dp)
        .clip(CircleShape)
        .background(if (up) Palette.ok else Palette.text3)
)

/** Formats milliseconds: one decimal below 10, none above, a dash when unknown. */
private fun ms(v: Float?) = when {
    // Examples: null gives a dash, 3.46 gives "3.5" and 12.7 gives "13"; 9.96 is below 10 yet
    // rounds to "10.0".
    v == null -> "–"
    v < 10f -> "%.1f".format(v)
    else -> "%.0f".format(v)
}

/** One row per link kind and relay: status dot, label, transport status and rtt/jitter/loss. */
@Composable
fun LinkRows(
    links: List<LinkInfo>,
    transports: List<TransportStatus> = emptyList(),
    names: (Int) -> String? = { null },
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Transports add one direct key (via null) per kind, and links add a key per kind and
        // relay. After distinct(), a kind that has both a transport and a direct link gets a
        // single row. Transport keys come first, so their order decides the top rows.
        val keys = transports.map { it.kind to null } + links.map { it.kind to it.via }
        for ((kind, via) in keys.distinct()) {
            // This list is empty for a row that comes only from a transport; the dot then depends
            // on relaying alone, and no stats column is shown.
            val ls = links.filter { it.kind == kind && it.via == via }
            // Transport status only applies to direct (non-relayed) rows.
            val st = (if (via == null) transports.filter { it.kind == kind } else emptyList())
                .let { it.firstOrNull { s -> s.relaying } ?: it.firstOrNull() }
            // When several transports share a kind, the one that is relaying wins; otherwise the
            // first one listed is used.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(Palette.surface2)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row shows as up if any of its links is up or its transport is relaying.
                StatusDot(up = ls.any { it.up } || st?.relaying == true)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // Relayed rows name the relay through names(via); the default lambda always
                    // returns null, so without one the generic label is shown.
                    Text(
                        if (via == null) kind.label
                        else "${kind.label} via ${names(via) ?: "another phone"}",
                        color = Palette.text, fontSize = 14.sp,
                    )
                    // The status line is drawn only when the row has a transport and that
                    // transport's status text is not null.
                    st?.status?.let {
                        Text(it, color = Palette.text3, fontSize = 12.sp)
                    }
                }
                // Prefer the fastest link that is up, else any link of this row.
                (ls.filter { it.up }.minByOrNull { it.rttMs ?: Float.MAX_VALUE } ?: ls.firstOrNull())
                    ?.let { l ->
                        Column(horizontalAlignment = Alignment.End) {
                            // An up link with a null rttMs sorts as Float.MAX_VALUE, so it is
                            // picked only if no up link has a measured rtt. Null rtt or jitter
                            // prints as a dash.
                            Text(
                                "${ms(l.rttMs)} ms ±${ms(l.jitterMs)}",
                                color = Palette.text, fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            // A null lossPercent prints as 0. firstShare is a fraction that is
                            // truncated to a whole percent, so 0.456 shows as 45%.
                            Text(
                                "loss ${l.lossPercent ?: 0}% · first ${(l.firstShare * 100).toInt()}%",
                                color = Palette.text3, fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
            }
        }
    }
}

/** A QR-code glyph: three finder squares and two modules. */
@Composable
fun QrGlyph(color: Color = Palette.text2) = Canvas(Modifier.size(22.dp)) {
    // The canvas is seven units wide. Each finder is a 3u square, and its 0.8u stroke is centered
    // on the edge, so it reaches 0.4u past the square.
    val u = size.width / 7f
    fun finder(x: Float, y: Float) = drawRect(
        color, topLeft = Offset(x, y), size = Size(3 * u, 3 * u),
        style = Stroke(u * 0.8f),
    )
    finder(0f, 0f); finder(4 * u, 0f); finder(0f, 4 * u)
    // The two filled 1u modules sit at 4.5u and 6u; the second ends exactly at the 7u edge.
    drawRect(color, topLeft = Offset(4.5f * u, 4.5f * u), size = Size(u, u))
    drawRect(color, topLeft = Offset(6 * u, 6 * u), size = Size(u, u))
}

/** The Set glyph: two offset rounded frames, each with a dot. */
@Composable
fun SetGlyph(color: Color = Palette.text2) = Canvas(Modifier.size(22.dp)) {
    // The canvas is eleven units wide. The frames are 4.5u by 8u, the first spanning x 0.5–5u and
    // y 2–10u, the second x 6–10.5u and y 1–9u.
    val u = size.width / 11f
    val stroke = Stroke(u * 0.9f)
    fun frame(x: Float, y: Float) = drawRoundRect(
        color, topLeft = Offset(x, y), size = Size(4.5f * u, 8 * u),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(u, u),
        style = stroke,
    )
    frame(0.5f * u, 2 * u)
    frame(6 * u, 1 * u)
    // Each dot is centered horizontally in its frame (0.5u + 2.25u and 6u + 2.25u) and sits 1.6u
    // above that frame's bottom edge.
    drawCircle(color, u * 0.55f, Offset(2.75f * u, 8.4f * u))
    drawCircle(color, u * 0.55f, Offset(8.25f * u, 7.4f * u))
}

/** Scrollable sheet body headed "Set". */
@Composable
fun SetSheetBody(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxWidth()
        .verticalScroll(androidx.compose.foundation.rememberScrollState())
        .padding(horizontal = 24.dp)
        .padding(bottom = 24.dp)
) {
    // The heading is the first child of the scrolling column, so it scrolls away with the content.
    // The scroll modifier comes before the padding, so the padding scrolls too.
    Text("Set", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    content()
}

/** A panel: surface fill with a hairline border. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) = Box(
    modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(Palette.surface1)
        .border(1.dp, Palette.line, RoundedCornerShape(8.dp))
        .padding(12.dp),
    content = { content() },
)

/**
 * The height is taken in whole dp, 8 by default.
 */
@Composable
fun Gap(h: Int = 8) = Spacer(Modifier.height(h.dp))

/** A leave glyph: a door outline with an arrow pointing out through its gap. */
@Composable
fun LeaveGlyph(color: Color = Palette.text2) = Canvas(Modifier.size(16.dp)) {
    // On the 16dp canvas each unit is one dp. The door outline is 8u by 13u, placed 1.5u in from
    // the top-left corner.
    val u = size.width / 16f               // grid units
    val s = Stroke(1.4f * u)
    drawRoundRect(
        color, topLeft = Offset(1.5f * u, 1.5f * u), size = Size(8 * u, 13 * u),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * u, 1.5f * u),
        style = s,
    )
    // Covers the door's right edge, which runs from x 8.8u to 10.2u once the stroke is counted,
    // between y 5.5u and 10.5u. The cover is drawn in Palette.surface2 rather than the glyph
    // color, so the gap blends in where the background is that color.
    drawRect(
        Palette.surface2,
        topLeft = Offset(8.6f * u, 5.5f * u),
        size = Size(2.2f * u, 5 * u),
    )
    // The shaft runs along the mid-height line y 8u, from inside the door at 6u out through the
    // gap to 15u.
    drawLine(color, Offset(6 * u, 8 * u), Offset(15 * u, 8 * u), 1.4f * u)
    // The two head strokes start at (12u, 5u) and (12u, 11u) and meet the shaft's tip at (15u,
    // 8u).
    drawLine(color, Offset(12 * u, 5 * u), Offset(15 * u, 8 * u), 1.4f * u)
    drawLine(color, Offset(12 * u, 11 * u), Offset(15 * u, 8 * u), 1.4f * u)
}
