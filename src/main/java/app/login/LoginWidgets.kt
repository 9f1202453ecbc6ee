package app.login

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** Parts of the QR scan screen that lie over the camera preview. */
object LoginWidgets {
    /** The scan frame: a square outline of the given size, centred in modifier's bounds. */
    @Composable
    fun Artwork(size: Dp, modifier: Modifier) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Box(Modifier.size(size).border(2.dp, ThemeColors.cornerColor, RoundedCornerShape(18.dp)))
        }
    }

    /** The full-width main button at the bottom of the screen. */
    @Composable
    fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean) {
        Box(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 24.dp), contentAlignment = Alignment.BottomCenter) {
            Button(
                onClick = onClick,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.accent),
            ) {
                Text(text, fontSize = 16.sp)
            }
        }
    }
}
