package com.brariria.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.brariria.link.Role
import kotlinx.coroutines.Job

/**
 * These accessors read the state when called, so each call gets the current value, not one fixed
 * when the caller was built.
 */
fun cueButtonLambda0(tapDelegate: State<() -> Unit>): () -> Unit = tapDelegate.value
fun levelsToggleLambda0(toggleDelegate: State<() -> Unit>): () -> Unit = toggleDelegate.value

private fun echoButtonLambda0(litNowDelegate: State<Boolean>): Boolean = litNowDelegate.value
private fun echoButtonLambda2(holdDelegate: MutableState<Job>): Job = holdDelegate.value
private fun echoButtonLambda3(holdDelegate: MutableState<Job>, job: Job) { holdDelegate.value = job }
private fun echoButtonLambda5(wasOnDelegate: MutableState<Boolean>): Boolean = wasOnDelegate.value

private fun echoButtonLambda6(wasOnDelegate: MutableState<Boolean>, z: Boolean) { wasOnDelegate.value = z }
private fun echoButtonLambda8(holdingDelegate: MutableState<Boolean>): Boolean = holdingDelegate.value
fun echoButtonLambda9(holdingDelegate: MutableState<Boolean>, z: Boolean) { holdingDelegate.value = z }
fun echoLengthLambda0(pickDelegate: State<() -> Unit>): () -> Unit = pickDelegate.value
fun echoLengthLambda1(nowDelegate: State<Int>): Int = nowDelegate.value

private fun choiceLambda0(tapDelegate: State<() -> Unit>): () -> Unit = tapDelegate.value
private fun choiceLambda2(pressedDelegate: MutableState<Boolean>): Boolean = pressedDelegate.value
fun choiceLambda3(pressedDelegate: MutableState<Boolean>, z: Boolean) { pressedDelegate.value = z }

private fun phoneMixerLambda13_0(originDelegate: MutableState<Offset>, it: LayoutCoordinates) {
    // Root coordinates, the same space as the bounds stored for each deck column.
    phoneMixerLambda12(originDelegate, it.positionInRoot())
}
private fun phoneMixerLambda14_0_0_0_0(drag: StemDrag, deck: Role, it: LayoutCoordinates) {
    // Each layout pass overwrites this deck's entry, so columns holds only the latest bounds, all
    // in root coordinates.
    drag.columns[deck] = it.boundsInRoot()
}

private fun phoneMixerLambda14_0_0_1_1_0(deck: Role, pickingDelegate: MutableState<Role>) {
    phoneMixerLambda7(pickingDelegate, deck)
}

// Two thin meters for needles 2 and 3, along the left and right edges of the canvas.
private fun phoneMixerLambda14_0_1_1_0(meters: Meters, canvas: DrawScope) {
    meters.frame // read so the drawing follows each meter frame
    val w = with(canvas) { 4.dp.toPx() }; val gap = with(canvas) { 1.5.dp.toPx() }
    // Needles 2 and 3 must both exist in meters.needles.
    canvas.drawMeter(meters.needles[2], Palette.mixer, Offset(0f, 0f), Size(w, canvas.size.height), true, gap)
    // The right meter starts at width minus w, so its right edge meets the canvas edge: on a 100
    // px canvas with w of 10 px it spans 90 to 100.
    canvas.drawMeter(meters.needles[3], Palette.mixer, Offset(canvas.size.width - w, 0f), Size(w, canvas.size.height), true, gap)
}

private fun stripLambda0_0_0_1_0_0_0(meters: Meters, needleIndex: Int, color: Color, canvas: DrawScope) {
    meters.frame // read so the drawing follows each meter frame
    // Fills the whole canvas with a 2 dp gap; the inset comes from the caller's padding.
    drawMeter(canvas, meters.needles[needleIndex], color, Offset.Zero, canvas.size, true, with(canvas) { 2.dp.toPx() })
}

@Composable
private fun stripLambda0_0_0_1_0(meters: Meters, needle: Int, color: Color) {
        stripLambda0_0_0_1_0_0_0(meters, needle, color, this)
    }
}
