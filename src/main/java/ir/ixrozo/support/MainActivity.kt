/*
 * Renders a support client that switches between three views driven only by Compose state: a login
 * form, an inbox of threads, and an open thread with a reply box. All network work goes through
 * one SupportApi instance kept across recompositions. Each call runs in a coroutine from the
 * composition's scope and writes its result back into state variables, which redraws the screen.
 * Logging in (by key or by scanned QR) sets logged, which makes a LaunchedEffect load the inbox.
 * Choosing a thread sets selected and loads its messages, and clearing selected returns to the
 * inbox; errors are shown as text under the current view.
 */
package ir.ixrozo.support

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import ir.ixrozo.chat.MobodaChatApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tester flag is always passed as true from this activity.
        setContent { MobodaChatApp(tester = true) }
    }
}

/** Launcher of the support app. */
class SupportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SupportApp() }
    }
}

/**
 * Takes no parameters, and the view is chosen from two flags: not logged shows the login form,
 * logged with no selected thread shows the inbox, and otherwise the selected thread is shown.
 */
@Composable
fun SupportApp() {
    val context = LocalContext.current
    // remember keeps one SupportApi per composition, so the baseUrl and token read below for
    // initial state come from the same object; without it a new instance would be built on every
    // recomposition.
    val api = remember { SupportApi(context) }
    val scope = rememberCoroutineScope()
    // Starts from the API's stored base URL; edits in the field stay local until passed to loginKey
    // or loginByQr.
    val baseUrlState = remember { mutableStateOf(api.baseUrl) }
    var baseUrl by baseUrlState
    var key by remember { mutableStateOf("") }
    val secretState = remember { mutableStateOf("") }
    var secret by secretState
    // A non-blank stored token counts as an existing session, so the app opens straight to the
    // inbox and the LaunchedEffect fetches it on first composition.
    val loggedState = remember { mutableStateOf(api.token.isNotBlank()) }
    var logged by loggedState
    val statusState = remember { mutableStateOf("") }
    var statusText by statusState
    val errorState = remember { mutableStateOf("") }
    var errorText by errorState
    // inbox and messages hold the last fetched lists and start empty, while a non-null selected is
    // what switches the screen to the thread view.
    var inbox by remember { mutableStateOf<List<ThreadItem>>(emptyList()) }
    var selected by remember { mutableStateOf<ThreadItem?>(null) }
    var messages by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var messageText by remember { mutableStateOf("") }
    // Set only around login and send calls; it disables the login, QR and send buttons so a second
    // such request cannot start while one is running.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Reloads the inbox and, when a thread is open, its messages.
    fun refresh() {
        // selected is read inside the coroutine after inbox() returns, so the messages fetched
        // follow whatever thread is open at that moment. A failure keeps the old lists and puts
        // the exception message, or a fixed fallback, into errorText.
        scope.launch {
            try {
                inbox = api.inbox()
                selected?.let { messages = api.messages(it.id) }
                errorText = ""
            } catch (ex: Exception) {
                errorText = ex.message ?: "خطا در دریافت اطلاعات"
            }
        }
    }

    // contents is null when scanning is cancelled, and then nothing happens. Otherwise the raw
    // text is kept in secret and sent with the current baseUrl to loginByQr, whose returned
    // string becomes the status line.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        result.contents?.let { raw ->
            secret = raw
            scope.launch { loginByQr(api, busyState, baseUrlState, secretState, statusState, loggedState, errorState) }
        }
    }

    // Keyed on logged, so this reruns each time logged changes: turning true after a login loads
    // the inbox, and turning false after logout does nothing.
    LaunchedEffect(logged) {
        if (logged) refresh()
    }

    if (!logged) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("پشتیبانی موبایل SampleCo", style = MaterialTheme.typography.headlineSmall)
            Text("ورود ویژه اپراتورها و مدیران", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("آدرس Web App") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            )
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("سرپرست اپراتورها") },
                singleLine = true
            )
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            // On success, logged turning true both swaps in the inbox view and
                            // triggers the LaunchedEffect refresh; on failure the form stays and
                            // shows the error.
                            statusText = api.loginKey(baseUrl, key)
                            logged = true
                        } catch (ex: Exception) {
                            errorText = ex.message ?: "خطا در دریافت اطلاعات"
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && baseUrl.startsWith("https://") && key.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "در حال ورود..." else "ورود با کلید") }
            OutlinedButton(
                onClick = {
                    launcher.launch(
                        ScanOptions()
                            .setPrompt("QR ورود اپراتوری را اسکن کنید")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false)
                    )
                },
                enabled = !busy && baseUrl.startsWith("https://"),
                modifier = Modifier.fillMaxWidth()
            ) { Text("ورود با QR اپراتوری") }
            // errorText is shared by all three views and is cleared only by a successful refresh,
            // so a login error stays on screen until after a later login.
            if (errorText.isNotBlank()) Text(errorText, color = MaterialTheme.colorScheme.error)
        }
    } else if (selected == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("صندوق گفتگوها", style = MaterialTheme.typography.headlineSmall)
                // Passes the local refresh function by reference, so the button reloads the inbox
                // the same way the LaunchedEffect does.
                TextButton(onClick = ::refresh) { Text("به‌روزرسانی") }
            }
            Text(statusText, style = MaterialTheme.typography.bodySmall)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // inbox() gives a missing name, phone or status as empty text and a missing unread
                // count as 0, so such a thread shows " | 0" before the label.
                items(inbox) { item ->
                    ListItem(
                        headlineContent = { Text(item.name) },
                        supportingContent = {
                            Text("${item.phone} | ${item.unread} پیام خوانده‌نشده")
                        },
                        trailingContent = { Text(item.status) },
                        modifier = Modifier.clickable {
                            // Setting selected first switches to the thread view at once, and the
                            // messages list keeps its earlier contents until the fetch below
                            // returns.
                            selected = item
                            scope.launch {
                                try {
                                    messages = api.messages(item.id)
                                } catch (ex: Exception) {
                                    errorText = ex.message ?: "خطا در دریافت اطلاعات"
                                }
                            }
                        }
                    )
                    HorizontalDivider()
                }
            }
            TextButton(onClick = {
                scope.launch {
                    // Awaits api.logout() before resetting local state; the inbox list is left as
                    // it is and is reloaded by the next login.
                    api.logout()
                    logged = false
                    selected = null
                    messages = emptyList()
                    statusText = ""
                }
            }) { Text("خروج") }
            if (errorText.isNotBlank()) Text(errorText, color = MaterialTheme.colorScheme.error)
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(selected?.name.orEmpty(), style = MaterialTheme.typography.titleLarge)
                // Clearing selected returns to the inbox, and refresh reloads it; selected is
                // already null when that coroutine runs, so no messages are fetched.
                TextButton(onClick = { selected = null; refresh() }) { Text("بازگشت") }
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(messages) { message ->
                    val mine = message.sender == "operator"
                    Text(
                        (if (mine) "شما: " else "") + message.body,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = messageText,
                    onValueChange = { messageText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("پاسخ") }
                )
                // The text is trimmed and the box cleared before the request, and the isNotBlank
                // check keeps whitespace-only input from being sent. On failure the trimmed text
                // is put back so it can be resent. After a successful send the whole message list
                // is fetched again rather than appended to.
                Button(
                    onClick = {
                        val text = messageText.trim()
                        val id = selected?.id
                        if (id != null) {
                            messageText = ""
                            scope.launch {
                                busy = true
                                try {
                                    api.send(id, text)
                                    messages = api.messages(id)
                                } catch (ex: Exception) {
                                    messageText = text
                                    errorText = ex.message ?: "خطا در دریافت اطلاعات"
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    },
                    enabled = messageText.isNotBlank() && !busy
                ) { Text("ارسال") }
            }
            if (errorText.isNotBlank()) Text(errorText, color = MaterialTheme.colorScheme.error)
        }
    }
}
