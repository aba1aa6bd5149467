package ir.ixrozo.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Dark theme: light ink on deep navy cards, cyan and blue for what is chosen or can be tapped.
val AppBg = Color(0xFF0B1220)
val CardBg = Color(0xFF141D2F)
val CardBgHigh = Color(0xFF1F2B44)
val PrimaryCyan = Color(0xFF22D3EE)
val AccentBlue = Color(0xFF3B82F6)
val Ink = Color(0xFFE8EEF8)
val Muted = Color(0xFF9AA8BD)
val MutedDark = Color(0xFF5C6B82)
val LineCol = Color(0xFF2A3650)

val Vazir = FontFamily(Font(R.font.vazir))

/** Text in Vazir whose direction follows its content: Persian right to left, Latin left to right. */
@Composable
fun SmartText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Ink,
    size: TextUnit = 13.sp,
    fontWeight: FontWeight? = null,
) {
    Text(
        text,
        modifier,
        color = color,
        fontSize = size,
        fontWeight = fontWeight,
        fontFamily = Vazir,
        textAlign = TextAlign.Start,
        style = TextStyle(textDirection = TextDirection.Content),
    )
}
