package com.brariria.app.ui

import com.brariria.link.JoinState

private fun JoinStatusRow(
        RoleBadge(infoOf(info).surface)

        val status = when (infoOf(info).state) {
                if (infoOf(info).hostSilent) "Host not responding"
        val names = connectedNames(connected)
            color = if (infoOf(info).hostSilent) Palette.clip
        if (infoOf(info).state == JoinState.CONNECTED) {
            // Every bus used by any output row, each shown once, in order.
            if (!infoOf(info).hostSilent) rowsOf(rows).flatMap { it.buses }.distinct().sorted().forEach { b ->
                BusTag(b, source = true)
}
