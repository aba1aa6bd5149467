/*
 * Holds the parts of a history card: a click action that hands its session to onSelect, and the
 * card's inner row. Neither part selects or deletes anything itself; both only report the session
 * to callbacks the caller supplies.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** History card click: selects its session. */
internal class HistoryTabSelectAction(
    private val onSelect: (ChatSession) -> Unit,
    private val session: ChatSession,
) : () -> Unit {
    /**
     * Implements () -> Unit, so an instance can be passed wherever a no-argument click callback is
     * taken.
     */
    override fun invoke() = onSelect(session)
}

/** A history card's title and model, and a delete control that reports the session. */
@Composable
internal fun HistoryTabCardContent(isCurrent: Boolean, onDelete: (ChatSession) -> Unit, session: ChatSession) {
    Row(Modifier.padding(start = 14.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Cyan marks the session that is open now. weight(1f) gives the text the width of the
            // row that the delete button leaves free.
            SmartText(session.title, color = if (isCurrent) PrimaryCyan else Ink, fontWeight = FontWeight.SemiBold)
            SmartText(session.model, color = Muted, size = 10.sp)
        }
        IconButton(onClick = { onDelete(session) }) {
            Icon(Icons.Default.Delete, contentDescription = "حذف ${session.title}", tint = Muted)
        }
    }
}
