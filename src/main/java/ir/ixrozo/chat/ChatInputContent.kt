/*
 * Draws a chat input bar in one row: an attach button, a text field that grows up to five lines,
 * and a send button. The host owns all state. This class only reads the input text and the sending
 * and hasContent flags, and it reports taps and edits through the given callbacks. While sending
 * is true, attaching and typing are disabled and the send button shows a spinner. The send button
 * accepts taps only when hasContent is true and sending is false.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All fields are vals taken at construction, so the bar shows new values only when a new instance
 * is built with them.
 */
internal class ChatInputContent(
    private val sending: Boolean,
    private val onPickFile: () -> Unit,
    private val input: String,
    private val onInputChange: (String) -> Unit,
    private val hasContent: Boolean,
    private val onSend: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Bottom alignment keeps both buttons level with the last line of text as the field grows.
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Attach button, disabled while a message is being sent
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CardBgHigh)
                    .clickable(enabled = !sending) { onPickFile() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.AttachFile,
                    contentDescription = "\u067e\u06cc\u0648\u0633\u062a",
                    modifier = Modifier.size(20.dp),
                    tint = PrimaryCyan,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The field is controlled: it shows input and passes each edit to onInputChange, so
            // the text changes only if the host feeds the new value back. Its weight of 1 gives it
            // all the width the buttons and spacers leave.
            BasicTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                enabled = !sending,
                textStyle = TextStyle(
                    color = Ink,
                    fontSize = 13.sp,
                    fontFamily = Vazir,
                    textAlign = TextAlign.Start,
                    lineHeight = 20.sp,
                ),
                maxLines = 5,
                cursorBrush = SolidColor(PrimaryCyan),
                decorationBox = { innerTextField -> innerTextField() },
            )
            Spacer(Modifier.width(8.dp))
            // Send button, highlighted only when there is something to send
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(
                        if (hasContent && !sending) Brush.linearGradient(listOf(PrimaryCyan, AccentBlue))
                        else SolidColor(CardBgHigh)
                    )
                    .clickable(enabled = hasContent && !sending, onClick = onSend),
                contentAlignment = Alignment.Center,
            ) {
                // When sending is true the button is disabled, and the spinner appears on the
                // plain CardBgHigh background even if hasContent is true.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = PrimaryCyan,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Sending is false here, so the tint depends only on hasContent: AppBg on the
                    // gradient, MutedDark on the plain background.
                    Icon(
                        Icons.Default.Send,
                        contentDescription = "\u0627\u0631\u0633\u0627\u0644",
                        modifier = Modifier.size(20.dp),
                        tint = if (hasContent) AppBg else MutedDark,
                    )
                }
            }
        }
    }
}
