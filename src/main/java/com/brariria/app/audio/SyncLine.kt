package com.brariria.app.audio

import com.brariria.link.LineUp
import com.brariria.link.systemMicros
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.abs

/**
 * Keeps the native output delay lined up with the line-up target. On a take-over the current delay is first held
 * for 12 s and then slewed toward the target by at most 500 per tick, until it is within 500 of it; from then on,
 * and without a take-over, the target is applied directly.
 */
internal suspend fun CoroutineScope.syncLine(takeOver: TakeOver?, player: Player) {
    // Whether the take-over hold and slew are still running.
    var easing = takeOver != null

    // System.nanoTime() deadline until which the take-over holds the current delay.
    var easeFrom = Long.MAX_VALUE

    while (isActive) {
        // Only a live, unfrozen deck is lined up; otherwise poll again shortly.
        if (player.live && !player.frozen) {
            // The 12 s hold starts at the first live, unfrozen tick rather than at launch, so time
            // spent paused or frozen does not use it up.
            if (easing && easeFrom == Long.MAX_VALUE) easeFrom = System.nanoTime() + 12000000000L

            val timing = player.outputs.timing
            val driverNow = timing.driver ?: 0L

            // Each audio need of the host is capped at the line-up's cap past the driver.
            val phones = player.host.audioNeeds().map {
                LineUp.Need(minOf(it, driverNow + player.lineUp.cap))
            }

            // Until holdDelayUntil the line-up keeps its current delay.
            val target = if (systemMicros() < player.outputs.holdDelayUntil)
                player.lineUp.delay
            else
                player.lineUp.update(systemMicros(), driverNow, timing.needs + phones)

            val applied = synchronized(player.nativeLock) {
                // Returning here ends the whole loop: once the player is released, the native
                // outputs are never touched again.
                if (player.released) return
                val delay = if (!easing) {
                    target.toDouble()
                } else if (System.nanoTime() < easeFrom) {
                    // Hold the current delay until the deadline.
                    NativeEngine.delay(player.nativeOutputs)
                } else {
                    // Slew toward the target by at most 500 per tick; easing ends once within 500 of it.
                    val now = NativeEngine.delay(player.nativeOutputs)

                    // The check uses the delay before this step, so the final tick still moves by
                    // at most 500; after it the target is applied directly.
                    if (abs(target - now) <= 500) easing = false

                    // Example: delay 3000 and target 4200 give 3500; delay 3000 and target 2700
                    // give 2700.
                    now + (target - now).coerceIn(-500.0, 500.0)
                }
                NativeEngine.setDelay(player.nativeOutputs, delay)
                delay
            }

            // The driver position plus the delay just applied.
            player.lead = driverNow + applied.toLong()

            // The next slew step comes 250 ms later, so it moves at most 2000 per second.
            delay(250)
        } else delay(50)
    }
}
