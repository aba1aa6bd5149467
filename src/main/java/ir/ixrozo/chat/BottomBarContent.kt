/*
 * Renders AppBottomBar from the shared activeTab state and writes each selected tab back into it.
 */
package ir.ixrozo.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class BottomBarContent(
    private val activeTab: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        AppBottomBar(
            activeTab = getActiveTab(activeTab),
            onTabSelected = { setActiveTab(activeTab, it) },
        )
    }
}
