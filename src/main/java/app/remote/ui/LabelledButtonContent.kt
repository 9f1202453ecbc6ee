/*
 * Draws a text label as a tappable button that runs action on click and is at least 44 dp tall.
 */
package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

@Composable
fun LabelledButtonContent(label: String, action: () -> Unit) {
    // clickable comes before padding, so the horizontal padding is part of the touch area.
    // Role.Button marks the box as a button for accessibility services.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = ThemeColors.labelText,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}
