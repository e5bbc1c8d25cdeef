package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brariria.link.Role

// The order in which the shown role panels are laid out in the panel row. Roles in
// BoothShown.FOUR_DECK_ROLES are left out of that row; only shown roles become panels.
private val PANEL_ORDER = listOf(
    Role.VIDEO,
    Role.PLATTER, Role.RATE_TRIM,
    Role.KNOBS_3BAND, Role.FX1,
    Role.FADER_LEFT, Role.FADER_RIGHT, Role.CROSSFADER,
    Role.LIBRARY,
)
