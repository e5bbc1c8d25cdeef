package com.brariria.app.ui

import com.brariria.link.LinkInfo

/**
 * Caption for a host link chip: the link kind's label, followed by the
 * round-trip time in whole milliseconds when it is known.
 */
private fun linkLabel(info: LinkInfo): CharSequence {
    val kind = info.kind.label
    // Null RTT leaves just the label; %.0f rounds, so 12.6 shows ": 13 ms".
    val rtt = info.rttMs?.let { String.format(": %.0f ms", it) }.orEmpty()
    return kind + rtt
}
