/*
 * Runs SupportActivity under Robolectric and drives its Compose screens against a
 * SupportServerStub started before each test and stopped after it. Most tests launch the activity,
 * type the stub's address, and log in with a key or a scanned QR text, then wait for texts that
 * the stub's data should produce. The empty compose rule works with an activity that
 * ActivityScenario launches separately, which launch does per test. The last test uses its own
 * MockWebServer to check SupportApi's error texts directly.
 */
package ir.ixrozo.support

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import ir.ixrozo.stubs.SupportServerStub
import ir.ixrozo.SnapshotApplier
import ir.ixrozo.waitForText
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SupportAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val applier = SnapshotApplier()
    private val server = SupportServerStub()
    private lateinit var url: String
    /**
     * Kept so that tearDown can close whatever activity a test left open; it stays null if the
     * test never launched one.
     */
    private var scenario: ActivityScenario<SupportActivity>? = null

    @Before fun setUp() {
        url = server.start()
    }

    @After fun tearDown() {
        scenario?.close()
        server.stop()
    }

    /**
     * withUrl is false when the address should not be typed, as when reopening with a stored
     * token.
     */
    private fun launch(withUrl: Boolean = true) {
        scenario = ActivityScenario.launch(SupportActivity::class.java)
        if (withUrl) compose.onNodeWithText("آدرس Web App").performTextInput(url)
    }

    private fun loginWithKey(key: String = "operator-key-1") {
        launch()
        compose.onNodeWithText("سرپرست اپراتورها").performTextInput(key)
        compose.onNodeWithText("ورود با کلید").performClick()
    }

    /** Answers the scanner's intent the way the scanner would. */
    private fun scan(resultCode: Int, contents: String?) {
        // Robolectric records the scanner launch instead of running it, and receiveResult hands
        // the chosen code and Intents.Scan.RESULT extra back to the activity.
        compose.onNodeWithText("ورود با QR اپراتوری").performClick()
        scenario!!.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, resultCode, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
    }

    @Test fun keyLoginShowsOperatorAndLoadsInbox() {
        loginWithKey()
        compose.waitForText("مریم رضایی")
        compose.waitForText("سارا احمدی")
    }

    @Test fun wrongKeyShowsServerErrorAndFormStays() {
        loginWithKey("wrong")
        compose.waitForText("کلید ورود نامعتبر است")
        compose.onNodeWithText("ورود با کلید").assertExists()
    }

    @Test fun qrLoginSendsScannedTextAndCancelledScanDoesNothing() {
        launch()
        // A cancelled scan with no contents must leave the QR button on screen.
        scan(Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("ورود با QR اپراتوری").assertExists()
        // The QR login lands on a different operator's inbox from the key login, so the scanned
        // text is what is sent.
        scan(Activity.RESULT_OK, "qr-login-1")
        compose.waitForText("علی محمدی")
        compose.waitForText("رضا کریمی")
    }

    @Test fun inboxShowsThreadsAndRefreshReloads() {
        loginWithKey()
        compose.waitForText("09121234567 | 2 پیام خوانده‌نشده")
        compose.onNodeWithText("open").assertExists()
        // A second SupportApi logs in with the same key and reads c-101; after refresh the count
        // shows 0, so the test relies on that read clearing the unread count on the stub.
        runBlocking { SupportApi(ApplicationProvider.getApplicationContext()).run { loginKey(url, "operator-key-1"); messages("c-101") } }
        compose.onNodeWithText("به‌روزرسانی").performClick()
        compose.waitForText("09121234567 | 0 پیام خوانده‌نشده")
    }

    @Test fun threadMarksOwnMessagesAndBackReturnsToInbox() {
        loginWithKey()
        compose.waitForText("رضا کریمی")
        compose.onNodeWithText("رضا کریمی").performClick()
        // The operator's own messages are shown with the "شما: " prefix.
        compose.waitForText("شما: ارسال شد")
        compose.onNodeWithText("فاکتور را می‌خواهم").assertExists()
        compose.onNodeWithText("بازگشت").performClick()
        compose.onNodeWithText("صندوق گفتگوها").assertExists()
    }

    @Test fun replyIsAddedAndAFailedOneIsPutBack() {
        loginWithKey()
        compose.waitForText("سارا احمدی")
        compose.onNodeWithText("سارا احمدی").performClick()
        compose.onNodeWithText("پاسخ").performTextInput("پیگیری می‌کنم")
        compose.onNodeWithText("ارسال").performClick()
        compose.waitForText("شما: پیگیری می‌کنم")
        // Stopping the server makes the next send fail at connection time.
        server.stop()
        // The field is found by its editable action rather than by its label text.
        compose.onNode(hasSetTextAction()).performTextInput("دوباره")
        compose.onNodeWithText("ارسال").performClick()
        // The test expects the failure text to contain the host name.
        compose.waitForText("localhost")
        // The failed reply must be put back into the field so it can be sent again.
        compose.onNode(hasSetTextAction() and hasText("دوباره")).assertExists()
    }

    @Test fun logoutShowsFormAndAStoredTokenOpensInbox() {
        loginWithKey()
        compose.waitForText("سارا احمدی")
        // Closing and relaunching without typing an address reaches the inbox again, so the login
        // token must outlive the activity.
        scenario!!.close()
        launch(withUrl = false)
        compose.waitForText("سارا احمدی")
        compose.onNodeWithText("خروج").performClick()
        compose.waitForText("ورود با کلید")
    }

    @Test fun apiErrorsGiveServerTextOrTheFixedOne() {
        val plain = MockWebServer().apply { start() }
        val api = SupportApi(ApplicationProvider.getApplicationContext())
        fun failure(code: Int, body: String): String? {
            plain.enqueue(MockResponse.Builder().code(code).body(body).build())
            return runCatching { runBlocking { api.loginKey(plain.url("/").toString().trimEnd('/'), "k") } }.exceptionOrNull()?.message
        }
        assertEquals("x", failure(200, """{"success":false,"error":"x"}"""))
        // A non-2xx status fails even when success is true, and the error text is still used.
        assertEquals("y", failure(401, """{"success":true,"error":"y"}"""))
        // Without an error field, the fixed failure text is shown.
        assertEquals("ارتباط با سرور ناموفق بود", failure(500, """{"success":false}"""))
        plain.close()
    }
}
