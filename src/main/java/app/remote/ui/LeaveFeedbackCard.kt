package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

/** The last entry of the main list: "意见反馈", which opens the product feedback ([onClick]). */
@Composable
fun LeaveFeedbackCard(onClick: () -> Unit) {
    Text(
        stringResource(R.string.settings_feedback_desc_title),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(16.dp),
        color = ThemeColors.textPrimary,
        fontSize = 15.sp,
    )
}
