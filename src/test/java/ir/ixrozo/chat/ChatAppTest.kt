/*
 * Drives the whole app under Robolectric against a stub chat server. Each test launches
 * MainActivity, works the screens through Compose semantics and waits for text that the server
 * sends back. The server's address goes in through the chat.api.base system property before
 * launch. The helpers log in with the code the stub records for the phone, pick GPT Mini, send by
 * typing into the only text field and tapping send, and choose settings by tapping entries in the
 * dialog.
 */
package ir.ixrozo.chat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.ixrozo.countText
import ir.ixrozo.stubs.AndroidKeyStoreStub
import ir.ixrozo.stubs.ChatServerStub
import ir.ixrozo.support.MainActivity
import ir.ixrozo.SnapshotApplier
import ir.ixrozo.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The empty compose rule attaches to whatever activity the scenario launches. SnapshotApplier
 * applies state written on network threads so that waits see it.
 */
@RunWith(AndroidJUnit4::class)
class ChatAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val applier = SnapshotApplier()
    private val server = ChatServerStub()
    private val phone = "09121110000"
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        System.setProperty("chat.api.base", server.start())
        AndroidKeyStoreStub.install()
    }

    @After fun tearDown() {
        scenario?.close()
        server.stop()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun login() {
        launch()
        compose.onNodeWithText("شماره موبایل").performTextInput(phone)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        compose.waitForText("تأیید و ورود")
        // Reads the code the stub stored for this phone, so the test needs no fixed code.
        compose.onNodeWithText("کد تأیید").performTextInput(server.codes.getValue(phone))
        compose.onNodeWithText("تأیید و ورود").performClick()
        compose.waitForText("گفتگو با هوش مصنوعی")
        settings("GPT Mini")
    }

    private fun send(text: String, expectedReply: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("ارسال").performClick()
        compose.waitForText(expectedReply)
    }

    private fun settings(vararg choices: String) {
        compose.onNodeWithContentDescription("تنظیمات").performClick()
        choices.forEach {
            compose.waitForText(it)
            // performScrollTo reaches entries that lie below the dialog's visible area.
            compose.onNodeWithText(it).performScrollTo().performClick()
        }
        compose.onNodeWithText("تأیید").performClick()
    }

    @Test fun loginSendsCodeCountsDownResendsAndVerifies() {
        launch()
        compose.onNodeWithText("شماره موبایل").performTextInput(phone)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        // The main clock drives the countdown's delay: one second takes 60 to 59, sixty more reach
        // 0 and show the resend button, and resending starts again from 60.
        compose.waitForText("تا 60 ثانیه")
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForText("تا 59 ثانیه")
        compose.mainClock.advanceTimeBy(60_000)
        compose.onNodeWithText("ارسال مجدد کد").performClick()
        compose.waitForText("تا 60 ثانیه")
        compose.onNodeWithText("کد تأیید").performTextInput("0")
        compose.onNodeWithText("تأیید و ورود").performClick()
        compose.waitForText("کد تأیید نادرست است")
        // A replacement, not an input, so the wrong "0" is overwritten.
        compose.onNodeWithText("کد تأیید").performTextReplacement(server.codes.getValue(phone))
        compose.onNodeWithText("تأیید و ورود").performClick()
        compose.waitForText("گفتگو با هوش مصنوعی")
    }

    @Test fun emptyPhoneShowsServerErrorAndFormStays() {
        launch()
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        compose.waitForText("شماره موبایل را وارد کنید")
        compose.onNodeWithText("دریافت کد تأیید").assertExists()
    }

    @Test fun storedTokenOpensMainScreenAndABadOneShowsTheForm() {
        // A valid token written before launch lets restore load the profile, so the form never
        // shows. A revoked one makes me() fail, and its message shows over the form.
        SessionStore(ApplicationProvider.getApplicationContext()).token = server.tokenFor(phone)
        launch()
        compose.waitForText("گفتگو با هوش مصنوعی")
        assertEquals(0, compose.countText("دریافت کد تأیید"))
        scenario?.close()
        SessionStore(ApplicationProvider.getApplicationContext()).token = "revoked"
        launch()
        compose.waitForText("ابتدا وارد حساب شوید")
        compose.onNodeWithText("دریافت کد تأیید").assertExists()
    }

    @Test fun sendCreatesSessionAndStreamsReplyWithChosenModelAndAssistant() {
        login()
        settings("Claude Fast", "ویراستار")
        // The stub's reply names the model id, the assistant and the number of earlier messages: 0
        // the first time, then 2, the first prompt and its reply.
        send("سلام دنیا", "مدل claude-fast با ویراستار پس از 0 پیام پیشین پاسخ می‌دهد:\nسلام دنیا")
        send("دوباره", "پس از 2 پیام پیشین")
        compose.onNodeWithText("تاریخچه").performClick()
        compose.waitForText("claude-fast")
        // Only one claude-fast session exists, because the second send reused the session the
        // first one created.
        assertEquals(1, compose.countText("claude-fast"))
    }

    @Test fun attachedFileIsNamedSentAndCleared() {
        // The provider supplies the name notes.txt and the type text/plain; the registered stream
        // supplies the 5 bytes of "hello".
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val picked = Uri.parse("content://picked/notes")
        shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver).registerInputStream(picked, "hello".byteInputStream())
        login()
        compose.onNodeWithContentDescription("پیوست").performClick()
        scenario!!.onActivity {
            // Catches the picker's GET_CONTENT request and answers it with the URI, as the system
            // picker would.
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.waitForText("پیوست: notes.txt")
        compose.onNodeWithContentDescription("ارسال").performClick()
        compose.waitForText("پیوست notes.txt (text/plain، 5 بایت)")
        // The label is gone because send clears the attachments once the message is shown.
        assertEquals(0, compose.countText("پیوست: notes.txt"))
    }

    @Test fun replyShowsCodeAndMathBlocks() {
        login()
        send("```\nval x = 1\n```\n\$\$x^2\$\$\nپایان", "پاسخ می‌دهد")
        // Each text appears twice, once in the user's bubble, which is parsed like the reply, and
        // once in the echoed reply. The math shows its raw TeX as text.
        compose.waitUntil { compose.countText("پایان") == 2 }
        assertEquals(2, compose.countText("val x = 1"))
        assertEquals(2, compose.countText("x^2"))
        // Fence lines and $$ delimiters are never shown.
        assertEquals(0, compose.countText("```") + compose.countText("\$\$"))
    }

    @Test fun starterOfChosenAssistantFillsInput() {
        login()
        settings("دستیار ریاضی")
        compose.onNodeWithText("انتگرال x^2 را حساب کن").performClick()
        compose.onNode(hasSetTextAction()).assertTextEquals("انتگرال x^2 را حساب کن")
    }

    @Test fun historyLoadsAndDeletesSessionsAndNewChatStartsAnother() {
        login()
        send("اولی", "پاسخ می‌دهد:\nاولی")
        compose.onNodeWithContentDescription("گفتگوی جدید").performClick()
        // New chat clears the shown messages at once, without any server call.
        assertEquals(0, compose.countText("اولی"))
        send("دومی", "پاسخ می‌دهد:\nدومی")
        compose.onNodeWithText("تاریخچه").performClick()
        compose.waitUntil { compose.countText("gpt-mini") == 2 }
        // Both sessions share a title, and index 0 is the newer one because send puts new sessions
        // first. So the second chat is deleted and the first one is opened.
        compose.onAllNodesWithContentDescription("حذف گفتگوی جدید")[0].performClick()
        compose.waitUntil { compose.countText("gpt-mini") == 1 }
        compose.onNodeWithText("گفتگوی جدید").performClick()
        compose.waitForText("اولی")
        assertEquals(0, compose.countText("دومی"))
    }

    @Test fun profileTabShowsUserAndLogoutClearsTheStore() {
        login()
        compose.onNodeWithText("پروفایل").performClick()
        // The values the stub gives this phone's profile; the token counts appear through
        // toString.
        listOf("کاربر 0000", phone, "پایه", "2027-06-30", "100000", "active").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("گفتگو").performClick()
        compose.onNode(hasSetTextAction()).assertExists()
        compose.onNodeWithText("پروفایل").performClick()
        compose.onNodeWithText("خروج از حساب").performClick()
        compose.waitForText("دریافت کد تأیید")
        // logout clears the SessionStore, so a freshly made store reads no token.
        assertNull(SessionStore(ApplicationProvider.getApplicationContext()).token)
    }
}

/** The provider behind the picked content URI: its display name and type. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * getType and query are what readAttachment asks this provider for; the file's bytes come from
     * the stream the test registers.
     */
    override fun getType(uri: Uri) = "text/plain"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("notes.txt")) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
