package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

/** The effect preset picker panel: a titled card with the effect choices,
 *  a divider, then the beat-length choices. [values] is the live control map so
 *  the current effect and length mirror the deck. Tapping an effect sets the
 *  deck's echo kind and calls [onPicked]; tapping a length sets the deck's echo
 *  length without calling [onPicked]. */
@Composable
fun FxPicker(
    deck: Role,
    title: String,
    values: Map<Int, Float>,
    input: Input,
    onPicked: () -> Unit,
) {
    val c = role(Palette, deck)
    val kind = echoKind(deck, values)
    val lengthId = Control.echo(deck, 1)
    // The stored length is an index into Control.ECHO_BEATS, not a beat count. A float value is
    // truncated by toInt. With no value yet, index 4 is highlighted.
    val beat = values[lengthId]?.toInt() ?: 4
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // An empty title falls back to the deck label.
        Text(title.ifEmpty { deck.label }, color = c, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Rows of three. Weight(1f) lets a shorter last row's choices widen to fill the width.
        PICKER_ORDER.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { k ->
                    Choice(fxLabel(k), k == kind, c, Modifier.weight(1f)) {
                        // The effect choice goes to echo control 3 as a float. onPicked runs after
                        // that write.
                        input(Control.echo(deck, 3), k.toFloat(), true); onPicked()
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Palette.surface3))
        Control.ECHO_BEATS.indices.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { i ->
                    Choice(Control.echoLabel(i), i == beat, c, Modifier.weight(1f), true) {
                        // Writes the index, matching the comparison above. onPicked is not called
                        // here, unlike an effect tap.
                        input(lengthId, i.toFloat(), true)
                    }
                }
            }
        }
    }
}
