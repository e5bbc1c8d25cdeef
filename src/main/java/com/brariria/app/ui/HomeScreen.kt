/*
 * Builds the home screen: a title, an update card and Start and Join buttons, centred over a
 * full-screen HomeBackground, with a settings gear in the top-right corner. Start, Join and a
 * pending link invite all go through one shared permission launcher. A saved flag records which of
 * them asked, so the single result callback knows whether to start hosting, join the invite or
 * open the Scan screen. The update card polls Updater and reacts to each state it reports. The
 * button glyphs are drawn with Canvas paths.
 */
package com.brariria.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.brariria.app.AppState
import com.brariria.app.Screen
import com.brariria.app.update.Updater
import kotlinx.coroutines.delay

/**
 * Requested by the Start button. When the request returns, the launcher callback calls
 * AppState.startHost().
 */
private val HOST_PERMISSIONS = arrayOf(
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.NEARBY_WIFI_DEVICES,
    "android.permission.ACCESS_LOCAL_NETWORK",
    Manifest.permission.BLUETOOTH_ADVERTISE,
    Manifest.permission.BLUETOOTH_CONNECT
)

/**
 * Requested by the Join button. The invite path filters CAMERA out, so it asks for six of these
 * seven entries.
 */
private val JOIN_PERMISSIONS = arrayOf(
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.CAMERA,
    Manifest.permission.NEARBY_WIFI_DEVICES,
    "android.permission.ACCESS_LOCAL_NETWORK",
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_ADVERTISE
)

/**
 * Keeps the permission request flag in rememberSaveable so it survives activity recreation,
 * because the permission result can arrive after the activity is rebuilt. The logo centre and
 * touch count live in plain remember, since they are refreshed by layout and input anyway.
 */
@Composable
fun HomeScreen() {
    // true while requesting host permissions, false while requesting join permissions.
    val requestingHost = rememberSaveable { mutableStateOf<Boolean?>(null) }

    // One launcher serves all three request sites, so the callback branches on requestingHost
    // rather than on the results it receives.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        when (requestingHost.value) {
            true -> AppState.startHost()
            false -> {
                // Only acts when no join is already running, so a second result cannot start a
                // second join.
                if (AppState.join == null) {
                    // A pending link invite joins directly; otherwise open the Scan screen.
                    val linkInvite = AppState.linkInvite
                    if (linkInvite != null) {
                        // Clearing the invite changes the LaunchedEffect key below. That effect
                        // reruns, sees null and returns at once, so the invite is not requested
                        // again.
                        AppState.linkInvite = null
                        AppState.startJoin(linkInvite, com.brariria.link.Role.DECK_A)
                    } else {
                        AppState.screen = Screen.Scan(com.brariria.link.Role.DECK_A)
                    }
                }
            }
            // No request has been made yet, so the result is ignored.
            null -> Unit
        }
    }

    // Starts a join whenever a link invite becomes pending.
    val linkInvite = AppState.linkInvite
    // Keyed on the invite value, so it runs once per new invite and not on every recomposition.
    // Setting linkInvite to null elsewhere also restarts it, which the null check below absorbs.
    LaunchedEffect(linkInvite) {
        if (linkInvite == null) return@LaunchedEffect
        // Matches the Start and Join buttons, which are disabled while an update installs.
        if (Updater.state is Updater.State.Installing) {
            AppState.linkInvite = null   // drop the invite during an install
            return@LaunchedEffect
        }
        requestingHost.value = false
        // CAMERA is left out when joining from an invite
        launcher.launch(JOIN_PERMISSIONS.filterNot { it == Manifest.permission.CAMERA }.toTypedArray())
    }

    // Logo centre and the number of pressed pointers feed the background highlight.
    val logoCenter = remember { mutableStateOf<Offset?>(null) }
    val touchCount = remember { mutableIntStateOf(0) }

    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            // Reads on the Initial pass without consuming anything, so it sees every event before
            // the buttons do and taps still reach them. The count is recomputed from each event.
            // For example, two fingers down gives 2, lifting one gives 1 and lifting both gives 0.
            awaitPointerEventScope {
                while (true) {
                    touchCount.intValue = awaitPointerEvent(PointerEventPass.Initial).changes.count { it.pressed }
                }
            }
        }
    ) {
        // The logo centre is passed as a lambda, so its state is read only when HomeBackground
        // calls it and not while HomeScreen composes. The touch count is passed by value.
        HomeBackground(logo = { logoCenter.value }, touches = touchCount.intValue, modifier = Modifier.fillMaxSize())
        // Title and buttons stacked and centred vertically over the full screen.
        Layout(
            content = {
                Text(
                    text = "TESSERA",
                    color = Palette.text,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Orbitron,
                    letterSpacing = 0.18.em,
                    modifier = Modifier.onGloballyPositioned { coords ->
                        // logo centre in root coordinates, read by the background
                        logoCenter.value = coords.boundsInRoot().center
                    }
                )

                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp)
                ) {
                    UpdateCard()

                    val installing = Updater.state is Updater.State.Installing

                    HomeButton(
                        label = "Start",
                        primary = true,
                        enabled = !installing,
                        glyph = { tint -> StartGlyph(tint) }
                    ) {
                        requestingHost.value = true
                        launcher.launch(HOST_PERMISSIONS)
                    }

                    Gap(12)

                    HomeButton(
                        label = "Join",
                        primary = false,
                        enabled = !installing,
                        glyph = { tint -> JoinGlyph(tint) }
                    ) {
                        requestingHost.value = false
                        AppState.linkInvite = null   // a manual Join discards any pending invite
                        launcher.launch(JOIN_PERMISSIONS)
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            measurePolicy = remember {
                // Measures each child with zero minimums so the title keeps its natural size.
                // Children are then stacked from a top offset that centres their combined height.
                // With a maxHeight of 2000, a title of 80 and a column of 600, the total is 680
                // and y starts at 660. The title is placed at 660 and the column at 740, each
                // centred horizontally. If the total exceeds maxHeight, y goes negative and the
                // content overflows equally above and below.
                MeasurePolicy { measurables, constraints ->
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    val placeables = measurables.map { it.measure(loose) }
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        val total = placeables.sumOf { it.height }
                        var y = (constraints.maxHeight - total) / 2
                        placeables.forEach {
                            it.place((constraints.maxWidth - it.width) / 2, y)
                            y += it.height
                        }
                    }
                }
            }
        )

        // A 48dp circular touch target that only sets AppState.settingsOpen.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(48.dp)
                .clip(CircleShape)
                .clickable { AppState.settingsOpen = true },
            contentAlignment = Alignment.Center
        ) {
            GearGlyph()
        }
    }
}

/**
 * Both effects are set up before the early return on a missing build. Polling and state handling
 * therefore continue even while the card itself draws nothing.
 */
@Composable private fun UpdateCard() {
    val context = LocalContext.current

    // Checks for updates shortly after entering, then every 30 seconds while this is on screen.
    LaunchedEffect(Unit) {
        // The first check passes NOW_MS and later checks pass HOME_CHECK_EVERY_MS. The loop ends
        // when UpdateCard leaves composition and its LaunchedEffect is cancelled.
        Updater.checkSoon(context, Updater.NOW_MS)
        while (true) {
            delay(Updater.HOME_CHECK_EVERY_MS)
            Updater.checkSoon(context, Updater.HOME_CHECK_EVERY_MS)
        }
    }

    val state = Updater.state

    // Resumes a finished download, or re-opens the confirmation, when the state becomes Ready or Confirm.
    LaunchedEffect(state) {
        // States other than Ready and Confirm do nothing here. The effect runs again each time
        // Updater.state becomes a different value.
        when {
            state is Updater.State.Ready -> Updater.resumed(context)
            state is Updater.State.Confirm -> Updater.confirm(context, state)
        }
    }

    val build = state.build ?: return
    // Downloading, Ready and Installing grey out the action and disable its click. Confirm, Failed
    // and any other state with a build stay clickable.
    val busy = state is Updater.State.Downloading || state is Updater.State.Ready || state is Updater.State.Installing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface1)
            .border(1.dp, Palette.line, RoundedCornerShape(10.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("New version", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // a failed state shows its message in place of the release notes
            val text = if (state is Updater.State.Failed) state.message else build.notes
            // An empty message or empty notes hides this line, leaving only the title.
            if (text.isNotEmpty()) {
                Text(text, color = if (state is Updater.State.Failed) Palette.text else Palette.text2, fontSize = 13.sp, maxLines = 3)
            }
        }
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (busy) Palette.surface3 else Palette.text)
                .clickable(enabled = !busy) {
                    // Confirm re-opens the confirmation for the current state. Any other clickable
                    // state, including Failed, starts a fresh install of the build.
                    if (state is Updater.State.Confirm) {
                        Updater.confirm(context, state)
                    } else {
                        Updater.install(context, build)
                    }
                }
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            // The download percentage truncates, so a fraction of 0.427 shows "42%". A Failed
            // message starting with "Allow" labels the button "Allow" instead of "Try again".
            val label = when (state) {
                is Updater.State.Downloading -> "${(state.fraction * 100).toInt()}%"
                is Updater.State.Ready, is Updater.State.Installing -> "Installing"
                is Updater.State.Confirm -> "Install"
                is Updater.State.Failed -> if (state.message.startsWith("Allow")) "Allow" else "Try again"
                else -> "Update"
            }
            Text(label, color = if (busy) Palette.text2 else Palette.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // Only reached when there is a build, so the 16 gap appears only under a visible card.
    Gap(16)
}

// Full-width home action button, 64 high with a 12 corner radius.
// Primary: solid text fill with onAccent content. Secondary: surface2 with a line border.
@Composable
private fun HomeButton(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    glyph: @Composable (Color) -> Unit,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    val contentColor = if (primary) Palette.onAccent else Palette.text
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .alpha(if (enabled) 1f else 0.35f)
            .clip(shape)
            .then(
                if (primary) Modifier.background(Palette.text)
                else Modifier.background(Palette.surface2).border(1.dp, Palette.line, shape)
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The glyph receives the same colour as the label, so the icon follows the primary or
        // secondary scheme.
        glyph(contentColor)
        Spacer(Modifier.width(12.dp))
        Text(
            text = label.uppercase(),
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.12.em
        )
    }
}

// Glyphs are drawn on a 32-unit grid scaled to the canvas width.

@Composable private fun StartGlyph(color: Color) {
    // Draws a centre dot of radius 3u and two pairs of arcs of radius 8u and 14u. Each pair spans
    // 135° to 225° on the left and -45° to 45° on the right, with angles measured clockwise from
    // three o'clock. On a 64px canvas, u is 2, so the dot radius is 6, the arc radii are 16 and 28
    // and the stroke is 4.
    Canvas(modifier = Modifier.size(26.dp)) {
        val u = size.width / 32f
        val s = Stroke(width = 2f * u, cap = StrokeCap.Round)
        val c = Offset(size.width / 2, size.height / 2)
        drawCircle(color, radius = 3f * u, center = c)
        for (r in listOf(8f, 14f)) {
            drawArc(color, startAngle = 135f, sweepAngle = 90f, useCenter = false, topLeft = Offset(c.x - r * u, c.y - r * u), size = Size(r * 2 * u, r * 2 * u), style = s)
            drawArc(color, startAngle = -45f, sweepAngle = 90f, useCenter = false, topLeft = Offset(c.x - r * u, c.y - r * u), size = Size(r * 2 * u, r * 2 * u), style = s)
        }
    }
}

/**
 * Draws one path made of four separate L-shaped corner brackets, each 6u long per arm, between 4u
 * and 28u. Inside them sit three outlined 4.5u tiles at (10,10), (17,10) and (10,17), and a filled
 * 4u square at (18,18). Each moveTo starts a new stroke, so the corners are not joined to each
 * other.
 */
@Composable private fun JoinGlyph(color: Color) {
    Canvas(modifier = Modifier.size(26.dp)) {
        val u = size.width / 32f
        val s = Stroke(width = 2f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val corners = Path().apply {
            moveTo(4f * u, 10f * u); lineTo(4f * u, 4f * u); lineTo(10f * u, 4f * u)
            moveTo(22f * u, 4f * u); lineTo(28f * u, 4f * u); lineTo(28f * u, 10f * u)
            moveTo(28f * u, 22f * u); lineTo(28f * u, 28f * u); lineTo(22f * u, 28f * u)
            moveTo(10f * u, 28f * u); lineTo(4f * u, 28f * u); lineTo(4f * u, 22f * u)
        }
        drawPath(corners, color, style = s)
        val tile = Size(4.5f * u, 4.5f * u)
        val r = CornerRadius(1f * u, 1f * u)
        listOf(Offset(10f * u, 10f * u), Offset(17f * u, 10f * u), Offset(10f * u, 17f * u)).forEach {
            drawRoundRect(color, topLeft = it, size = tile, cornerRadius = r, style = Stroke(width = 1.5f * u))
        }
        drawRect(color, topLeft = Offset(18f * u, 18f * u), size = Size(4f * u, 4f * u))
    }
}
