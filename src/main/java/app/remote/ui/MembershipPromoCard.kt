package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** The membership promo card of the main list: the promo's lines in order, then "开通会员" ([onViewPlans]). */
@Composable
fun MembershipPromoCard(promo: MembershipPromo, onViewPlans: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        promo.headline?.let { Text(resolveStringComposable(it), color = ThemeColors.textPrimary, fontSize = 16.sp) }
        for (line in listOfNotNull(promo.savingsLine, promo.prices, promo.channel)) {
            Text(resolveStringComposable(line), color = ThemeColors.textSecondary, fontSize = 14.sp)
        }
        Button(onClick = onViewPlans, modifier = Modifier.fillMaxWidth()) { Text(stringResource(2131689648)) }
        promo.footer?.let { Text(resolveStringComposable(it), color = ThemeColors.textSecondary, fontSize = 12.sp) }
    }
}
