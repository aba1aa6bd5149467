package ir.ixrozo.chat

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** A part of a message's text: lines fenced by ```, $$…$$ math, or plain text. */
internal sealed interface MessageBlock {
    data class Plain(val text: String) : MessageBlock
    data class Code(val lines: List<String>) : MessageBlock
    data class Math(val tex: String) : MessageBlock
}

private val mathPattern = Regex("""\$\$(.+?)\$\$""", RegexOption.DOT_MATCHES_ALL)

internal fun messageBlocks(text: String): List<MessageBlock> {
    val blocks = mutableListOf<MessageBlock>()
    val plain = mutableListOf<String>()
    var code: MutableList<String>? = null
    // Plain lines gathered so far become text and math blocks.
    fun flushPlain() {
        val joined = plain.joinToString("\n")
        plain.clear()
        var last = 0
        for (match in mathPattern.findAll(joined)) {
            joined.substring(last, match.range.first).trim().takeIf { it.isNotEmpty() }?.let { blocks.add(MessageBlock.Plain(it)) }
            blocks.add(MessageBlock.Math(match.groupValues[1].trim()))
            last = match.range.last + 1
        }
        joined.substring(last).trim().takeIf { it.isNotEmpty() }?.let { blocks.add(MessageBlock.Plain(it)) }
    }
    for (line in text.lines()) {
        if (line.trimStart().startsWith("```")) {
            if (code == null) {
                flushPlain()
                code = mutableListOf()
            } else {
                blocks.add(MessageBlock.Code(code))
                code = null
            }
        } else {
            (code ?: plain).add(line)
        }
    }
    // A fence still open (a reply that is still streaming) shows as code too.
    code?.let { blocks.add(MessageBlock.Code(it)) }
    flushPlain()
    return blocks
}

/** One message: the user's on the start side in blue, the assistant's on the end side in the card colour. */
@Composable
fun MessageBubble(message: ChatMessage) {
    val mine = message.role == "user"
    val shape = RoundedCornerShape(16.dp)
    val blocks = remember(message.text) { messageBlocks(message.text) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.Start else Arrangement.End) {
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .clip(shape)
                .background(if (mine) AccentBlue.copy(alpha = 0.22f) else CardBg)
                .border(1.dp, if (mine) AccentBlue else LineCol, shape)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (block in blocks) {
                when (block) {
                    is MessageBlock.Code -> Box(Modifier.clip(RoundedCornerShape(10.dp)).background(AppBg)) {
                        MarkdownCodeBlockText(block.lines)()
                    }
                    is MessageBlock.Math -> MathBlock(block.tex)
                    is MessageBlock.Plain -> SmartText(block.text)
                }
            }
        }
    }
}

/**
 * A WebView that typesets the TeX with MathJax; its height comes from the page title that the
 * clients read. Until it is rendered, and when it fails, the raw TeX shows as text.
 */
@Composable
private fun MathBlock(tex: String) {
    val webHeight = remember { mutableIntStateOf(48) }
    val rendered = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    if (!rendered.value || failed.value) SmartText(tex, color = Muted)
    if (!failed.value) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    webViewClient = MathJaxWebViewClient(failed)
                    webChromeClient = MathRichChromeClient(ctx, webHeight, rendered, failed)
                    loadDataWithBaseURL(null, mathPage(tex), "text/html", "utf-8", null)
                }
            },
            modifier = Modifier.fillMaxWidth().height(if (rendered.value) webHeight.intValue.dp else 1.dp),
        )
    }
}

private fun mathPage(tex: String): String {
    val escaped = tex.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
        "<script src=\"https://cdn.jsdelivr.net/npm/mathjax@3/es5/tex-chtml.js\"></script>" +
        "<style>body{margin:0;color:#E8EEF8;background:transparent}</style></head>" +
        "<body><div id=\"math\">\$\$" + escaped + "\$\$</div></body></html>"
}
