/*
 * Draws the bottom navigation bar from a fixed list of three tabs, each a key, a Persian label and
 * an icon. An item shows as selected when its key equals activeTab. A tap only reports the key
 * through onTabSelected, so the caller owns the active tab and must pass the new value back before
 * the highlight moves.
 */
package ir.ixrozo.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The three tabs: "chat", "history" and "profile". */
@Composable
internal fun AppBottomBar(activeTab: String, onTabSelected: (String) -> Unit) {
    NavigationBar(containerColor = CardBg) {
        // The keys must match the values the caller compares activeTab against; a tab whose key
        // matches nothing is never highlighted.
        listOf(
            Triple("chat", "گفتگو", Icons.AutoMirrored.Filled.Chat),
            Triple("history", "تاریخچه", Icons.Default.History),
            Triple("profile", "پروفایل", Icons.Default.Person),
        ).forEach { (tab, label, icon) ->
            NavigationBarItem(
                selected = activeTab == tab,
                onClick = { onTabSelected(tab) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AppBg,
                    selectedTextColor = PrimaryCyan,
                    indicatorColor = PrimaryCyan,
                    unselectedIconColor = Muted,
                    unselectedTextColor = Muted,
                ),
            )
        }
    }
}
