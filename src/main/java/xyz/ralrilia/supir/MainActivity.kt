/*
 * The app's only activity, whose whole UI is SupIRApp drawn inside MaterialTheme.
 */
package xyz.ralrilia.supir

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import xyz.ralrilia.supir.ui.nav.SupIRApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent replaces the activity's view hierarchy with this composition.
        setContent {
            MaterialTheme {
                SupIRApp()
            }
        }
    }
}
