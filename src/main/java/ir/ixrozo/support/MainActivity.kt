package ir.ixrozo.support

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tester flag is always passed as true from this activity.
        setContent { MobodaChatApp(tester = true) }
    }
}
