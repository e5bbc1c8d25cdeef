package androidx.compose.ui.text.font

import androidx.compose.ui.text.platform.Font as PlatformFont
import com.brariria.app.R

/** A font from a `res/font/` resource id, loaded from its file. */
fun Font(
    resId: Int,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
    variationSettings: FontVariation.Settings = FontVariation.Settings(weight, style),
): Font = PlatformFont(R.font.file(resId), weight, style, variationSettings)
