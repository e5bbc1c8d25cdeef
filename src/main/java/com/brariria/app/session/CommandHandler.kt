/*
 * Handles calibration commands from the host, which onCommand runs on the calibrator's serial
 * dispatcher. A plan starts or continues listening. Slot info and the names of played outputs are
 * kept by run. Trims for a run go to the outputs that played in it. Text that fails to parse is
 * dropped.
 */
package com.brariria.app.session

import com.brariria.link.CalText

/**
 * Applies one calibration command.
 */
internal fun Calibrator.applyCommand(kind: Int, text: String) {
    when (kind) {
        Command.CAL_PLAN -> {
            val plan = CalText.parsePlan(text) ?: return
            val ongoing = sync
            if (ongoing != null && ongoing.waiting) {
                // A round is already waiting for a plan: listen if it still fits, else finish it.
                timeout?.cancel()
                ongoing.waiting = false
                // A due of -1 or a changed slot count means this round can't extend the
                // measurement, so it ends with the rounds already heard.
                if (plan.due != -1L && plan.slots == ongoing.rounds.slots) {
                    listen(plan, ongoing)
                } else {
                    done(ongoing)
                }
                return
            }
            // Plans are only taken while a start is pending, so late or unrequested plans do
            // nothing.
            if (_state.value != LineUpState.Starting) return
            if (plan.spacing == 0) return
            timeout?.cancel()
            when {
                plan.due == -1L -> _state.value =
                    LineUpState.Failed("Another phone is syncing. Try again in a few seconds.")
                plan.slots == 0 -> _state.value =
                    LineUpState.Failed("Nothing's playing yet. Pick Main or Cue for an output first.")
                else -> listen(plan, null)
            }
        }
        Command.CAL_SLOT -> {
            val slot = CalText.parseSlot(text) ?: return
            slots.getOrPut(slot.run) { HashMap() }[slot.slot] = slot
            // Keep only the newest few runs.
            while (slots.size > 4) slots.remove(slots.keys.first())
        }
        Command.CAL_PLAY -> {
            val play = CalText.parsePlay(text) ?: return
            val names = outputs.chirp(play) ?: return
            runs[play.run] = names
            while (runs.size > 4) runs.remove(runs.keys.first())
        }
        Command.CAL_SET -> {
            val trims = CalText.parseTrims(text) ?: return
            val names = runs[trims.run] ?: return
            for ((slot, trim) in trims.trims) {
                // Slot indexes beyond the run's name list are skipped.
                names.getOrNull(slot)?.let { outputs.setTrimMicros(it, trim) }
            }
        }
    }
}
