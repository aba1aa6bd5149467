/*
 * Fills the login button's row with a small spinner while a request is busy, and otherwise with a
 * bold label that depends on whether the code has already been sent.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoginButtonContent(
    private val busy: MutableState<Boolean>,
    private val codeSent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The busy check comes first, so while a request runs the spinner replaces both labels.
        if (loginBusy(busy)) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = AppBg, strokeWidth = 2.dp)
        } else {
            // The second label is used once codeSent is true, for the step that verifies the code
            // and logs in.
            Text(
                if (loginCodeSent(codeSent)) "تأیید و ورود" else "دریافت کد تأیید",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        }
    }
}
