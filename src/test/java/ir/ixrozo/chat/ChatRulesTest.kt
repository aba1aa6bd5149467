/*
 * Tests ChatApi's error, stream and catalog parsing, the MathJax title callback and the session
 * helpers against a MockWebServer. Each test first queues canned responses with answer, then makes
 * the call that consumes them. failure turns a thrown exception into its message, so most checks
 * compare the exact text the user would see. setUp points the chat.api.base property at the local
 * server and installs the in-memory key store before ChatApi and its SessionStore are built.
 */
package ir.ixrozo.chat

import android.webkit.WebView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.ixrozo.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    private val server = MockWebServer()
    private lateinit var api: ChatApi

    @Before fun setUp() {
        server.start()
        // url("/") ends with a slash; trimEnd drops it, so the base is given without a trailing
        // slash.
        System.setProperty("chat.api.base", server.url("/").toString().trimEnd('/'))
        AndroidKeyStoreStub.install()
        api = ChatApi(SessionStore(ApplicationProvider.getApplicationContext()))
    }

    @After fun tearDown() = server.close()

    /**
     * Each call queues one response, and MockWebServer serves queued responses in order, one per
     * request.
     */
    private fun answer(code: Int, body: String, type: String = "application/json") =
        server.enqueue(MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build())

    /**
     * Gives null when the call succeeds, so the `!!` in the tests fails unless the call threw.
     */
    private fun failure(call: suspend () -> Any?): String? = runCatching { runBlocking { call() } }.exceptionOrNull()?.message

    /**
     * Runs one streamReply with fixed arguments, appends each chunk to chunks, and returns the
     * reply text.
     */
    private fun reply(chunks: MutableList<String> = mutableListOf()) = runBlocking { api.streamReply("p", "m", null, "s", emptyList()) { chunks.add(it) } }

    private fun stream(events: String, chunks: MutableList<String> = mutableListOf()): String {
        answer(200, events, "text/event-stream")
        return reply(chunks)
    }

    @Test fun answersThatAreNotSuccessBecomeErrorTexts() {
        answer(404, "<!DOCTYPE html><p>missing</p>", "text/html")
        // Non-success HTML answers must name their status code, here (404) and (405).
        assertTrue(failure { api.me() }!!.contains("(404)"))
        answer(405, "<html></html>", "text/plain")
        assertTrue(failure { api.me() }!!.contains("(405)"))
        answer(200, "not json")
        assertEquals("پاسخ سرور JSON معتبر نیست (200).", failure { api.me() })
        // When success is false and both fields are present, error wins over message: "e", not
        // "m".
        answer(200, """{"success":false,"error":"e","message":"m"}""")
        assertEquals("e", failure { api.me() })
        answer(500, """{"message":"m"}""")
        assertEquals("m", failure { api.me() })
        // An empty body gives the generic connection text with the status, not the invalid-JSON
        // one.
        answer(200, "")
        assertEquals("خطا در ارتباط با سرور (200)", failure { api.me() })
    }

    @Test fun streamReadsChunksAndDeltasUntilDoneOrTheSentinel() {
        val chunks = mutableListOf<String>()
        // Trace: "a" comes from a chunk event, the comment, event and non-JSON lines are skipped
        // without failing, "b" comes from a choices[0].delta.content event, and [DONE] ends
        // reading, so "c" is never added.
        val text = stream(
            "data: {\"type\":\"chunk\",\"text\":\"a\"}\n\n: comment\nevent: x\ndata: not json\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\"b\"}}]}\n\ndata: [DONE]\n\ndata: {\"type\":\"chunk\",\"text\":\"c\"}\n\n",
            chunks,
        )
        assertEquals("ab", text)
        assertEquals(listOf("a", "b"), chunks)
        // A done event also stops reading, so "y" is dropped; an event of unknown type adds
        // nothing and gives "".
        assertEquals("x", stream("data: {\"type\":\"chunk\",\"text\":\"x\"}\n\ndata: {\"type\":\"done\"}\n\ndata: {\"type\":\"chunk\",\"text\":\"y\"}\n\n"))
        assertEquals("", stream("data: {\"type\":\"ping\"}\n\n"))
    }

    @Test fun streamFailuresGiveTheirOwnTexts() {
        assertEquals("boom", failure { stream("data: {\"type\":\"error\",\"error\":\"boom\"}\n\n") })
        // A data line that starts an HTML page gets its own HTML text, while any other unreadable
        // lone data line gets the unrecognised-format text.
        assertEquals("سرور صفحه HTML فرستاده است؛ پاسخ چت دریافت نشد.", failure { stream("data: <!DOCTYPE html>\n\n") })
        assertTrue(failure { stream("data: hello\n\n") }!!.startsWith("پاسخ سرویس چت در قالب قابل‌شناسایی نبود"))
        answer(405, "<html></html>", "text/html")
        assertTrue(failure { reply() }!!.contains("(405)"))
        answer(500, """{"error":"no credit"}""")
        assertEquals("no credit", failure { reply() })
        // A 200 answer whose body is HTML still fails, with a message that mentions HTML.
        answer(200, "<html></html>", "text/html")
        assertTrue(failure { reply() }!!.contains("HTML"))
    }

    @Test fun catalogEntriesFallBack() {
        // The bare 7 is skipped, displayName beats name for the title, and a missing
        // costMultiplier becomes 1.0.
        val models = JSONArray("""[{"id":"a","name":"A"},7,{"id":"b","displayName":"B","name":"x","costMultiplier":2}]""").toModels()
        assertEquals(listOf("A" to 1.0, "B" to 2.0), models.map { it.title to it.costMultiplier })
        assertTrue((null as JSONArray?).toModels().isEmpty())
        // The string "x" is skipped, and a starterPrompts value that is not an array gives an
        // empty list.
        val assistants = JSONArray("""[{"id":"a","starterPrompts":"none"},"x",{"id":"b","starterPrompts":["s1","s2"]}]""").toAssistants()
        assertEquals(listOf(emptyList(), listOf("s1", "s2")), assistants.map { it.starters })
    }

    /**
     * xhdpi fixes the density at 2 px per dp, and the expected heights depend on it.
     */
    @Test @Config(qualifiers = "xhdpi")
    fun mathTitleGivesHeightInDpOrFailure() {
        val height = mutableIntStateOf(0)
        val rendered = mutableStateOf(false)
        val failed = mutableStateOf(false)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val client = MathRichChromeClient(context, height, rendered, failed)
        val view = WebView(context)
        client.onReceivedTitle(view, "MATHJAX_HEIGHT:300")
        assertEquals(168, height.intValue)
        assertTrue(rendered.value)
        // 5000 gives 520, so tall results are capped there.
        client.onReceivedTitle(view, "MATHJAX_HEIGHT:5000")
        assertEquals(520, height.intValue)
        client.onReceivedTitle(view, "page")
        assertFalse(failed.value)
        client.onReceivedTitle(view, "MATHJAX_HEIGHT:0")
        assertTrue(failed.value)
        // Reset so that the next check proves MATHJAX_FAILED sets the flag by itself.
        failed.value = false
        client.onReceivedTitle(view, "MATHJAX_FAILED")
        assertTrue(failed.value)
    }

    @Test fun failedDeleteOrLoadKeepsStateAndSetsError() {
        val open = ChatSession("1", "t", "m")
        val sessions = mutableStateOf(listOf(open))
        val current = mutableStateOf<ChatSession?>(open)
        val messages = mutableStateOf(listOf(ChatMessage("user", "hi")))
        val tab = mutableStateOf("history")
        val error = mutableStateOf("")
        answer(404, """{"success":false,"error":"gone"}""")
        // The failed delete must leave both the list and the open session as they were, and only
        // set error.
        runBlocking { removeSession(api, open, sessions, current, messages, error) }
        assertEquals(listOf(open) to open, sessions.value to current.value)
        assertEquals("gone", error.value)
        val other = ChatSession("2", "u", "m")
        answer(500, """{"success":false,"error":"down"}""")
        // The failed load must not switch to other, replace messages or change tab.
        runBlocking { loadSessionMessages(other, api, current, messages, tab, error) }
        assertEquals(open, current.value)
        assertEquals(listOf(ChatMessage("user", "hi")) to "history", messages.value to tab.value)
        assertEquals("down", error.value)
    }
}
