package com.brariria.app.ui

import androidx.compose.runtime.Composable
import com.brariria.app.session.HostSession

// Content of the host's pairing bottom sheet.
@Composable
private fun SheetContent(session: HostSession) = PairingSheet(session)
