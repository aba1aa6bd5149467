/*
 * Host for the two apps here: Robolectric stands in for the device. Each class starts one app's
 * launcher activity against its server stand-in and prints what its first screen shows, the
 * Compose tree as text. README: `mvn -q test -Dtest=StartChat` and `mvn -q test -Dtest=StartSupport`.
 */
package ir.ixrozo.stubs

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.ixrozo.support.MainActivity
import ir.ixrozo.support.SupportActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

private fun printFirstScreen(compose: androidx.compose.ui.test.junit4.ComposeTestRule, activity: Class<out ComponentActivity>) {
    ActivityScenario.launch(activity).use {
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}

@RunWith(AndroidJUnit4::class)
class StartChat {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ChatServerStub()
        System.setProperty("chat.api.base", server.start())
        AndroidKeyStoreStub.install()
        printFirstScreen(compose, MainActivity::class.java)
        server.stop()
    }
}

@RunWith(AndroidJUnit4::class)
class StartSupport {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = SupportServerStub()
        println("support stub: ${server.start()} (key ${server.keys.keys.first()}, QR ${server.qrTokens.keys.first()})")
        printFirstScreen(compose, SupportActivity::class.java)
        server.stop()
    }
}
