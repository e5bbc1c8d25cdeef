package com.brariria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import com.brariria.app.session.SharedDevice
import com.brariria.link.DeckView
import com.brariria.link.Role

private fun RowScope.boothTools(
    deckRows: State<Map<Role, DeckView>>,
    audioLink: State<AudioLinkStats?>,
    lineUp: State<JoinLineUp?>,
    devices: State<List<SharedDevice>>,
    transports: State<List<TransportState>>,
        onOpenChange = { onSoundToggled(session, showSound, it) },
        content = { toolPopoverRows(deckRows, this) },
        popover = { toolPopoverAudio(session, deckRows, audioLink, lineUp) },
        onOpenChange = { onSetToggled(session, showSet, showPairing, it) },
        content = { toolPopoverDevices(devices, this) },
        popover = { toolPopoverPairing(session, showPairing, info, transports) },
}

private fun handoverStripBody(
        { session.handoverTapped() }
        localSession = session.id,
        surfaceColor = color,
        onTap = onTap,
}

private fun deckStripBody(
        input = session::input,
}
