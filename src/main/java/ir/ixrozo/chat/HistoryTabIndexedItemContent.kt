/*
 * Renders one row of the chat history list as a full-width rounded card, picking its background
 * and border from whether the row's session id equals currentId, and passes deletion on to
 * HistoryTabCardContent.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HistoryTabIndexedItemContent(
    private val items: List<ChatSession>,
    private val currentId: String?,
    private val onSelect: (ChatSession) -> Unit,
    private val onDelete: (ChatSession) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // items[i] throws for an index outside the list, so the caller's item count must come from
        // this same list.
        val session = items[i]
        // When currentId is null, no row is highlighted.
        val isCurrent = currentId == session.id
        // remember is keyed on onSelect and session, so the click action is rebuilt only when one
        // of them changes and is reused across other recompositions.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onSelect, session) { HistoryTabSelectAction(onSelect, session) }),
            shape = RoundedCornerShape(14.dp),
            color = if (isCurrent) CardBgHigh else CardBg,
            border =
                BorderStroke(
                    1.dp,
                    if (isCurrent) PrimaryCyan.copy(alpha = 0.5f) else LineCol,
                ),
        ) {
            HistoryTabCardContent(
                isCurrent = isCurrent,
                onDelete = onDelete,
                session = session,
            )
        }
    }
}
