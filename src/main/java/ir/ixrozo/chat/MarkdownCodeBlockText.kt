/*
 * Shows the lines of a code block as one monospace text joined with newlines, inside a padded area
 * that scrolls sideways, so long lines extend past the edge instead of wrapping.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MarkdownCodeBlockText(
    private val code: List<String>,
) {
    /**
     * rememberScrollState keeps the horizontal offset across recompositions of this block.
     */
    @Composable
    operator fun invoke() {
        // With an empty list the joined text is empty, and only the padding remains.
        Text(
            text = code.joinToString("\n"),
            modifier =
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
            color = Color(0xFFB8E8F2),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp,
            textAlign = TextAlign.Start,
        )
    }
}
