package screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdavan.remote.controller.privacy.PrivacyConsentReceipt

/**
 * The app's entry on first launch: the terms and privacy policy (each opens its page), then "accept and continue"
 * ([onAccept]: stores the consent and reopens the app past it) and "decline" ([onDecline]: closes the app).
 */
@Composable
fun EntryScreen(onAccept: () -> Boolean, onDecline: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(2131690648), color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp)
        // The links are the ones that the stored receipt and record name.
        TextButton(onClick = { uriHandler.openUri(PrivacyConsentReceipt.TERMS_URL) }) { Text(stringResource(2131690629)) }
        TextButton(onClick = { uriHandler.openUri(PrivacyConsentReceipt.PRIVACY_URL) }) { Text(stringResource(2131690648)) }
        Button(onClick = { onAccept() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(stringResource(2131690988))
        }
        OutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(stringResource(2131690619))
        }
    }
}
