package ir.ixrozo

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/** Waits until some node shows [text] (a part of its text), as network replies come in on other threads. */
fun ComposeTestRule.waitForText(text: String) = try {
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println("DEBUG waiting for " + text); onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { println(it.config) }; println(onRoot().printToString(100)); throw e }

fun ComposeTestRule.countText(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
