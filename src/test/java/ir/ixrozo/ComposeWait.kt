package ir.ixrozo

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource

/** Waits until some node shows [text] (a part of its text), as network replies come in on other threads. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.countText(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

/**
 * Applies state written outside composition on the main looper. Compose's own loop for this runs on
 * a dispatcher made once per JVM, which a test's end under Robolectric can leave stalled for the next.
 */
class SnapshotApplier : ExternalResource() {
    private var handle: ObserverHandle? = null

    override fun before() {
        handle = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
    }

    override fun after() {
        handle?.dispose()
    }
}
