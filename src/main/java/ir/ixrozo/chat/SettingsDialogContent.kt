/*
 * Draws a scrollable settings panel with two single-choice lists, one for chat models and one for
 * assistants, separated by a divider. The class keeps no state of its own. It is built with the
 * lists, the current selections and the callbacks, and calling invoke from a composable draws
 * them. A tap is only reported through onModelSelect or onAssistantSelect, so the highlight moves
 * only when the caller recomposes with a new selected value.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selection is matched by comparing id values rather than object equality, so a selected item
 * built separately from the list entry still shows as chosen.
 */
class SettingsDialogContent(
    private val models: List<ChatModel>,
    private val selectedAssistant: ChatAssistant?,
    private val onAssistantSelect: (ChatAssistant?) -> Unit,
    private val assistants: List<ChatAssistant>,
    private val selectedModel: ChatModel?,
    private val onModelSelect: (ChatModel) -> Unit
) {

    @Composable
    operator fun invoke() {
        // The height is capped at 520dp and the content scrolls inside it, so long model or
        // assistant lists never push the panel taller than that.
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {

            // With an empty model list only the message is shown, without header or rows; the
            // divider and assistant section below are still drawn.
            if (models.isEmpty()) {
                Text("مدل‌ها در دسترس نیستند", color = Muted, fontSize = 12.sp, textAlign = TextAlign.Start)
            } else {
                Text(
                    "مدل هوش مصنوعی", color = PrimaryCyan, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Start
                )
                Spacer(Modifier.height(6.dp))
                models.forEach { m ->
                    val sel = m.id == selectedModel?.id
                    // Both the row's clickable and the RadioButton's onClick call onModelSelect,
                    // so tapping anywhere on the row selects it. The selected row gets PrimaryCyan
                    // at 13% alpha as a background tint.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (sel) PrimaryCyan.copy(alpha = 0.13f) else Color.Transparent)
                            .clickable { onModelSelect(m) }
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = sel,
                            onClick = { onModelSelect(m) },
                            colors = RadioButtonDefaults.colors(selectedColor = PrimaryCyan, unselectedColor = Muted)
                        )
                        // weight(1f) gives the text column all width left after the radio button,
                        // so long titles wrap instead of overflowing.
                        Column(Modifier.weight(1f).padding(start = 4.dp)) {
                            SmartText(m.title, Modifier.fillMaxWidth(), color = Ink, size = 12.sp, fontWeight = FontWeight.SemiBold)
                            // The provider and costMultiplier are joined through a string
                            // template, so the multiplier shows in its default toString form.
                            SmartText("${m.provider} • ضریب ${m.costMultiplier}", Modifier.fillMaxWidth(), color = Muted, size = 10.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = LineCol)
            Spacer(Modifier.height(14.dp))

            Text(
                "دستیار تخصصی", color = PrimaryCyan, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Start
            )
            Spacer(Modifier.height(6.dp))
            // This row stands for no assistant and reports null, which is why onAssistantSelect
            // takes a nullable value; models have no such row, so a model choice cannot be cleared
            // from here.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (selectedAssistant == null) PrimaryCyan.copy(alpha = 0.13f) else Color.Transparent)
                    .clickable { onAssistantSelect(null) }
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selectedAssistant == null,
                    onClick = { onAssistantSelect(null) },
                    colors = RadioButtonDefaults.colors(selectedColor = PrimaryCyan, unselectedColor = Muted)
                )
                Text("بدون دستیار (پیش‌فرض)", color = Ink, fontSize = 12.sp, textAlign = TextAlign.Start)
            }
            assistants.forEach { a ->
                val sel = a.id == selectedAssistant?.id
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(if (sel) PrimaryCyan.copy(alpha = 0.13f) else Color.Transparent)
                        .clickable { onAssistantSelect(a) }
                        .padding(horizontal = 6.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = sel,
                        onClick = { onAssistantSelect(a) },
                        colors = RadioButtonDefaults.colors(selectedColor = PrimaryCyan, unselectedColor = Muted)
                    )
                    Column(Modifier.weight(1f).padding(start = 4.dp)) {
                        SmartText(a.name, Modifier.fillMaxWidth(), color = Ink, size = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Falls back to the role when no description is set
                        SmartText(a.description.ifBlank { a.role }, Modifier.fillMaxWidth(), color = Muted, size = 10.sp)
                    }
                }
            }

        }
    }
}
