package com.brariria.app.ui

fun SettingsScreen(

            Card { desktopContent(desktop = on, onDesktop = onDesktop) }

        Card { limitContent(stops, storage, shown, limitGb, onLimit) }

        Gap(8)

        // Lossless card.
        Card { losslessContent(switching, lossless, storage, onLossless, shown) }
    }
}
