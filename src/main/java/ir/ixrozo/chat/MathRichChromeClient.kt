/*
 * Turns the titles set by a math-rendering WebView page into Compose state: a height title sets
 * the view height and marks it rendered, while a failure title or an unusable height marks it
 * failed. Any other title is ignored.
 */
package ir.ixrozo.chat

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MathRichChromeClient(
    private val ctx: Context,
    private val webHeight: MutableIntState,
    private val rendered: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : WebChromeClient() {
    override fun onReceivedTitle(
        view: WebView,
        title: String?,
    ) {
        when {
            title != null && title.startsWith("MATHJAX_HEIGHT:") -> {
                // substringAfter keeps everything after the first colon; text that is not a number
                // gives null, and it counts as a failure just like zero or a negative value.
                val px = title.substringAfter(':').toFloatOrNull()
                if (px != null && px > 0f) {
                    // For example, 300 px at density 2.0 gives 150 dp, plus 18 is 168; 2000 px
                    // gives 1018, which is clamped to 520, and very small heights are raised to
                    // 48.
                    val dp = (px / ctx.resources.displayMetrics.density).toInt()
                    setMathRichWebHeight(webHeight, (dp + 18).coerceIn(48, 520))
                    setMathRichRendered(rendered, true)
                } else {
                    setMathRichFailed(failed, true)
                }
            }
            title == "MATHJAX_FAILED" -> setMathRichFailed(failed, true)
        }
    }
}
