/*
 * Keeps the whole chat app's state in one ChatAppState and draws it: a spinner while a stored
 * token is checked, the phone login form, or the main screen with chat, history and profile tabs.
 * ChatAppState owns the ChatApi, and its suspend methods restore, loadCatalog and send write API
 * results into MutableState fields that the composables read. The composables launch those methods
 * on their own coroutine scopes and hand single fields to helper actions. At start restore runs
 * first; once a profile appears, loadCatalog fetches the models, assistants and history.
 */
package ir.ixrozo.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The chat app's state, each part a MutableState handed to the classes that read and write it. */
internal class ChatAppState(private val store: SessionStore) {
    /**
     * Built on the same SessionStore that logout clears.
     */
    val api = ChatApi(store)
    /**
     * One of "chat", "history" or "profile", matching AppBottomBar's keys. MainScreen shows
     * ChatTab for any other value.
     */
    val activeTab = mutableStateOf("chat")
    val phone = mutableStateOf("")
    val code = mutableStateOf("")
    val codeSent = mutableStateOf(false)
    val loginBusy = mutableStateOf(false)
    val loginError = mutableStateOf("")
    /**
     * Seconds until the code may be resent. LoginScreen counts it down, and at 0 the resend button
     * replaces the countdown text.
     */
    val resendSeconds = mutableIntStateOf(0)
    /**
     * Non-null means logged in. MobodaChatApp switches screens on it and launches loadCatalog each
     * time it becomes non-null.
     */
    val profile = mutableStateOf<UserProfile?>(null)
    // A stored token is checked with me() before either screen shows.
    val checking = mutableStateOf(store.token != null)
    val models = mutableStateOf<List<ChatModel>>(emptyList())
    val assistants = mutableStateOf<List<ChatAssistant>>(emptyList())
    /**
     * Set to the first catalog model. send passes its id, or "" when it is null, to createSession
     * and streamReply.
     */
    val selectedModel = mutableStateOf<ChatModel?>(null)
    /**
     * null means no assistant: streamReply gets a null id and ChatTab shows no starters.
     */
    val selectedAssistant = mutableStateOf<ChatAssistant?>(null)
    val sessions = mutableStateOf<List<ChatSession>>(emptyList())
    /**
     * null makes the next send create a new session.
     */
    val currentSession = mutableStateOf<ChatSession?>(null)
    /**
     * The conversation on screen. send passes the part before the new prompt as history.
     */
    val messages = mutableStateOf<List<ChatMessage>>(emptyList())
    val input = mutableStateOf("")
    val attachments = mutableStateOf<List<ChatAttachment>>(emptyList())
    val sending = mutableStateOf(false)
    /**
     * Shown under the top bar; send clears it when it starts.
     */
    val error = mutableStateOf("")
    val showSettings = mutableStateOf(false)

    /** Saved login: the stored token loads the profile; a failure leaves the login form with the error. */
    suspend fun restore() {
        // Returns at once when no token was stored, so the login form shows without any call.
        if (!checking.value) return
        try {
            profile.value = api.me()
        } catch (e: Exception) {
            // For example, a revoked token: profile stays null and the exception's message shows
            // over the login form.
            loginError.value = e.message ?: "ورود ناموفق بود"
        }
        // Cleared on both paths, so the spinner gives way to either the main screen or the form.
        checking.value = false
    }

    /** After login: the catalog, with its first model chosen, and the history. */
    suspend fun loadCatalog() {
        try {
            val catalog = api.catalog()
            models.value = catalog.models
            assistants.value = catalog.assistants
            // null when the catalog has no models; send then uses "" as the model id.
            selectedModel.value = catalog.models.firstOrNull()
            // Fetched only after the catalog succeeds. A catalog failure leaves models, assistants
            // and sessions as they were; a sessions failure keeps the new catalog.
            sessions.value = api.sessions()
        } catch (e: Exception) {
            error.value = e.message ?: "بارگذاری اطلاعات ناموفق بود"
        }
    }

    /** Sends the input and attachments, first creating a session when none is open; the reply grows chunk by chunk. */
    suspend fun send(scope: CoroutineScope) {
        // The prompt may be empty when only attachments are sent, because the send button is
        // enabled by either one.
        val prompt = input.value.trim()
        val files = attachments.value
        val model = selectedModel.value?.id.orEmpty()
        sending.value = true
        error.value = ""
        try {
            // A new session goes to the front of the list, so the history shows the newest first.
            // If creation fails, the input and attachments are untouched because they are cleared
            // only afterwards.
            val session = currentSession.value ?: api.createSession(model).also {
                currentSession.value = it
                sessions.value = listOf(it) + sessions.value
            }
            // The messages before this prompt. After one exchange it holds 2, the prompt and its
            // reply.
            val history = messages.value
            val asked = history + ChatMessage("user", prompt)
            messages.value = asked
            input.value = ""
            attachments.value = emptyList()
            // Collects every chunk; each update puts the whole text so far into a single assistant
            // message.
            val reply = StringBuilder()
            api.streamReply(prompt, model, selectedAssistant.value?.id, session.id, history, files) { chunk ->
                // onChunk runs on an IO thread: the state changes on the scope's own thread, in order.
                val text = reply.append(chunk).toString()
                // Each update rebuilds the list from asked, so it holds asked plus exactly one
                // assistant message however many chunks arrive.
                scope.launch { messages.value = asked + ChatMessage("assistant", text) }
            }
        } catch (e: Exception) {
            error.value = e.message ?: "ارسال پیام ناموفق بود"
        }
        // Reached after success and after a caught failure. On a failed stream the prompt stays
        // shown, the input stays cleared and the error shows.
        sending.value = false
    }

    fun logout() {
        // Only login and chat state is reset: phone, models, assistants and the selections are
        // kept. A null profile brings back the login form, and codeSent false hides the code
        // field.
        store.clear()
        profile.value = null
        codeSent.value = false
        code.value = ""
        sessions.value = emptyList()
        currentSession.value = null
        messages.value = emptyList()
        activeTab.value = "chat"
    }
}

/** Reads a picked file into an attachment: its display name, MIME type and content as a data: URL. */
internal fun readAttachment(context: Context, uri: Uri): ChatAttachment {
    val resolver = context.contentResolver
    // A provider that reports no type gets the generic binary type.
    val type = resolver.getType(uri) ?: "application/octet-stream"
    // The provider's DISPLAY_NAME is preferred; with no row or no cursor the last path segment is
    // used, e.g. a URI ending in /notes gives "notes".
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
    // Reads the whole file into memory. A null stream gives no bytes and a URL ending in "base64,"
    // with nothing after it.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    // NO_WRAP keeps the base64 on one line. For example, "hello" as text/plain gives
    // data:text/plain;base64,aGVsbG8=.
    return ChatAttachment(name, type, "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
}

/** The chat app's root. tester only adds a small label to the top bar; it unlocks and skips nothing. */
@Composable
fun MobodaChatApp(tester: Boolean) {
    val context = LocalContext.current
    // One state object for as long as this composable stays in the composition.
    val state = remember { ChatAppState(SessionStore(context)) }
    val loggedIn = state.profile.value != null
    LaunchedEffect(Unit) { state.restore() }
    // Keyed on loggedIn, so it runs after restore or login sets the profile, and again after each
    // login that follows a logout.
    LaunchedEffect(loggedIn) { if (loggedIn) state.loadCatalog() }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = PrimaryCyan, onPrimary = AppBg, secondary = AccentBlue, background = AppBg,
            surface = CardBg, onSurface = Ink, onSurfaceVariant = Muted, outline = LineCol,
        ),
    ) {
        // Forces right-to-left layout for the whole UI; SmartText still picks the direction of
        // each text from its content.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            ProvideTextStyle(TextStyle(fontFamily = Vazir)) {
                Surface(Modifier.fillMaxSize(), color = AppBg, contentColor = Ink) {
                    when {
                        // checking is tested first, so a stored token never shows the login form
                        // before me() answers.
                        state.checking.value -> Box(contentAlignment = Alignment.Center) { CircularProgressIndicator(color = PrimaryCyan) }
                        loggedIn -> MainScreen(state, tester)
                        else -> LoginScreen(state)
                    }
                }
            }
        }
    }
}

@Composable
private fun LoginScreen(state: ChatAppState) = with(state) {
    // Coroutines launched here belong to the login screen and are cancelled when it leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The resend countdown ticks once a second down to 0.
    LaunchedEffect(resendSeconds.intValue) {
        if (resendSeconds.intValue > 0) {
            delay(1000)
            resendSeconds.intValue -= 1
        }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        SmartText("ورود با شماره موبایل", size = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            phone.value, { phone.value = it }, Modifier.fillMaxWidth(),
            label = { Text("شماره موبایل") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        if (codeSent.value) {
            OutlinedTextField(
                code.value, { code.value = it }, Modifier.fillMaxWidth(),
                label = { Text("کد تأیید") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        // The action gets the state fields it needs and a setter for profile; setting the profile
        // switches the app to MainScreen.
        Button(
            onClick = { scope.launch { LoginSubmitAction(api, { profile.value = it }, loginBusy, loginError, codeSent, phone, resendSeconds, code).run() } },
            enabled = !loginBusy.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryCyan, contentColor = AppBg),
        ) { LoginButtonContent(loginBusy, codeSent)(this) }
        if (codeSent.value) {
            // While seconds remain, the countdown shows; at 0 the resend button appears.
            if (resendSeconds.intValue > 0) {
                SmartText("ارسال مجدد کد تا ${resendSeconds.intValue} ثانیه دیگر", color = Muted, size = 12.sp)
            } else {
                TextButton(
                    onClick = { scope.launch { LoginResendAction(api, loginBusy, loginError, phone, resendSeconds).run() } },
                    enabled = !loginBusy.value,
                ) { Text("ارسال مجدد کد") }
            }
        }
        if (loginError.value.isNotEmpty()) SmartText(loginError.value, color = MaterialTheme.colorScheme.error, size = 12.sp)
    }
}

@Composable
private fun MainScreen(state: ChatAppState, tester: Boolean) = with(state) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(CardBg).padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SmartText("گفتگو با هوش مصنوعی", Modifier.weight(1f), size = 16.sp, fontWeight = FontWeight.Bold)
            if (tester) SmartText("نسخه تست", color = MutedDark, size = 10.sp)
            // Clearing currentSession makes the next send create a session. The old session stays
            // in sessions and in the history.
            IconButton(onClick = {
                currentSession.value = null
                messages.value = emptyList()
                activeTab.value = "chat"
            }) { Icon(Icons.Default.Add, contentDescription = "گفتگوی جدید", tint = PrimaryCyan) }
            IconButton(onClick = { showSettings.value = true }) {
                Icon(Icons.Default.Settings, contentDescription = "تنظیمات", tint = PrimaryCyan)
            }
        }
        if (error.value.isNotEmpty()) {
            SmartText(error.value, Modifier.fillMaxWidth().padding(12.dp), color = MaterialTheme.colorScheme.error, size = 12.sp)
        }
        // weight(1f) gives the tab content the height left between the top bar and the bottom bar.
        Box(Modifier.weight(1f)) {
            when (activeTab.value) {
                "history" -> HistoryTab(state)
                "profile" -> ProfileTab(state)
                else -> ChatTab(state)
            }
        }
        BottomBarContent(activeTab)()
    }
    if (showSettings.value) {
        // The choices are written through the callbacks when they are tapped, so confirm and
        // dismiss only close the dialog.
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            confirmButton = { TextButton(onClick = { showSettings.value = false }) { Text("تأیید") } },
            title = { Text("تنظیمات") },
            text = {
                SettingsDialogContent(
                    models.value, selectedAssistant.value, { selectedAssistant.value = it },
                    assistants.value, selectedModel.value, { selectedModel.value = it },
                )()
            },
            containerColor = CardBg,
            titleContentColor = Ink,
            textContentColor = Ink,
        )
    }
}

@Composable
private fun ChatTab(state: ChatAppState) = with(state) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent yields a URI or null when the user cancels; only a URI is read.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // The file is read off the main thread: a content URI may come from a slow or remote provider.
        if (uri != null) {
            scope.launch {
                try {
                    // Appended, so several files can be attached. A failed read adds nothing and
                    // shows the error instead.
                    attachments.value = attachments.value + withContext(Dispatchers.IO) { readAttachment(context, uri) }
                } catch (e: Exception) {
                    error.value = e.message ?: "خواندن فایل ناموفق بود"
                }
            }
        }
    }
    val list = messages.value
    val listState = rememberLazyListState()
    // Keyed on size only: each new message scrolls to the end, but chunks that only lengthen the
    // last reply do not.
    LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.scrollToItem(list.size - 1) }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(list.size, key = ChatTabItemKey({ i, _ -> i }, list), contentType = ChatTabItemContentType(list)) { i ->
                ChatTabItemContent(list)(this, i)
            }
        }
        val assistant = selectedAssistant.value
        // Starters appear only before the first message; tapping one replaces the input with it.
        if (assistant != null && list.isEmpty()) {
            assistant.starters.forEach { starter ->
                SmartText(
                    starter,
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)
                        .clip(RoundedCornerShape(12.dp)).background(CardBgHigh)
                        .clickable { input.value = starter }.padding(10.dp),
                    size = 12.sp,
                )
            }
        }
        attachments.value.forEach { SmartText("پیوست: ${it.name}", Modifier.padding(horizontal = 12.dp), color = Muted, size = 11.sp) }
        // In order: the sending flag, a picker launch for any file type, the input and its setter,
        // whether sending is allowed (text not blank or a file attached), and the send launch.
        // send receives the same scope so chunk updates run on it.
        ChatInputContent(
            sending.value,
            { picker.launch("*/*") },
            input.value,
            { input.value = it },
            input.value.isNotBlank() || attachments.value.isNotEmpty(),
            { scope.launch { send(scope) } },
        )()
    }
}

@Composable
private fun HistoryTab(state: ChatAppState) = with(state) {
    val scope = rememberCoroutineScope()
    val list = sessions.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each card gets the whole list, its index and the open session's id. Selecting and
        // deleting launch helpers that receive exactly the state fields they may change.
        items(list.size, contentType = HistoryTabIndexedItemContentType(list)) { i ->
            HistoryTabIndexedItemContent(
                list,
                currentSession.value?.id,
                onSelect = { scope.launch { loadSessionMessages(it, api, currentSession, messages, activeTab, error) } },
                onDelete = { scope.launch { removeSession(api, it, sessions, currentSession, messages, error) } },
            )(this, i)
        }
    }
}

@Composable
private fun ProfileTab(state: ChatAppState) = with(state) {
    // Nothing is drawn when there is no profile, e.g. in the frame after logout.
    val p = profile.value ?: return@with
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        listOf(
            "نام" to p.name,
            "موبایل" to p.phone,
            "طرح" to p.plan,
            "پایان طرح" to p.planExpiresAt,
            "توکن در دسترس" to p.tokensAvailable.toString(),
            "توکن مصرف‌شده" to p.tokensConsumed.toString(),
            "وضعیت" to p.status,
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                SmartText(label, Modifier.weight(1f), color = Muted)
                SmartText(value)
            }
        }
        // Logging out makes profile null, which swaps the whole screen for the login form.
        OutlinedButton(onClick = { logout() }, modifier = Modifier.fillMaxWidth()) { Text("خروج از حساب") }
    }
}
