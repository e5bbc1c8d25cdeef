package com.brariria.app.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** FLOAT A TOOLTIP JUST BELOW-RIGHT OF THE POINTER, FLIPPED UP IF IT WOULD RUN OFF-SCREEN. */
internal class TipAt(
    private val at: IntOffset
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // The tooltip sits 8 px right and 22 px below the pointer; at (100, 50) it goes to (108,
        // 72).
        val x = at.x + 8
        var y = at.y + 22
        // FLIP ABOVE THE POINTER WHEN THE BOTTOM WOULD CLIP OFF-SCREEN.
        if (y + popupContentSize.height > windowSize.height) y = at.y - 8 - popupContentSize.height
        // The x clamp keeps the left edge at 0 when the popup is wider than the window; y is only
        // kept off the top.
        return IntOffset(x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)), y.coerceAtLeast(0))
    }
}
