package app.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.ui.LoginDeviceRemovedNotice
import app.remote.permission.PermissionCard
import app.remote.permission.PermissionOutcome
import app.login.PermissionState
import app.login.PlatformStrings
import app.net.PreviewUiState
import app.remote.status.StatusText
import app.commerce.CommercePhase
import app.commerce.MobileSubscriptionItem
import app.commerce.MobileSubscriptionPresentation
import app.remote.theme.AppIcon
import app.remote.theme.DialogBodyText
import app.remote.theme.ImageIconKind
import app.ui.ThemeColors
import java.time.ZoneId

/** Shared top-level lambda bridge for Compose content blocks. */
class ContentLambda(
    val kind: Int,
    val payload: Any?
) : Function3<Any?, Composer, Int, Unit> {
    /** Runs the block for [kind] in the caller's composition ([scope] is the content's receiver, read by kind 6). */
    @Composable
    fun Content(scope: Any?) = invoke(scope, currentComposer, 0)

    /**
     * Runs the block chosen by kind. The payload must have the type cast in that branch, or the
     * cast throws. Only kind 6 reads p1; the others ignore it.
     */
    override fun invoke(p1: Any?, p2: Composer, p3: Int) {
        val composer: Composer = p2
        val changed: Int = p3
        when (kind) {
            0 -> {
                // In the changed mask, bit 0x1 forces recomposition, and 0x10 marks the parameter
                // as known unchanged. The block is skipped only when both say nothing changed and
                // the composer allows skipping.
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    SettingRow(SessionScreens.sectionTitle, payload as RefreshSubscriptionsRef)
                }
            }
            1 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val details = payload as DialogDetails
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        DialogBodyText(stringResource(2131691005, details.subject), color = ThemeColors.textPrimary)
                        DialogBodyText(stringResource(2131691004))
                        DialogBodyText(stringResource(2131691007))
                    }
                }
            }
            2 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Text(resolveString((payload as UpdateInfo).label, composer), fontSize = 16.sp)
                }
            }
            3 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if ((payload as UiState).loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = ThemeColors.accent,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            resolveString(SessionScreens.actionLabel, composer),
                            color = ThemeColors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            4 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Text(
                        resolveString((payload as MembershipPaywallBar).buttonLabel, composer),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
            5 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val plan = payload as PlanButtonState
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val text = plan.title.asString(0, composer)
                        Text(
                            text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                    }
                }
            }
            6 -> {
                val scope: BoxWithConstraintsScope = p1 as BoxWithConstraintsScope
                // When the caller left the scope's state unknown (bits 0x6 clear), it is compared
                // here. That sets 4 if the scope changed and 2 if it is the same, so the skip
                // check below can rely on it.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                // 0x12 means the scope is the same and nothing is forced. Any other combination
                // recomposes.
                if ((dirty and 0x13) == 0x12 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val subscription = payload as MobileSubscriptionItem
                    // Stack the texts when the space is narrow or the font scale is large
                    val stacked = !(scope.maxWidth >= 300.dp && !(LocalDensity.current.fontScale >= 1.3f))
                    if (stacked) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(resolveString(subscription.title, composer), color = PaywallColors.title, fontSize = 17.sp)
                            Text(resolveString(subscription.detail, composer), color = PaywallColors.subtitle, fontSize = 13.sp)
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight lets the title take the leftover width, so the detail
                            // keeps its natural size at the end.
                            Text(
                                resolveString(subscription.title, composer),
                                modifier = Modifier.weight(1.0f),
                                color = PaywallColors.title,
                                fontSize = 17.sp
                            )
                            Text(resolveString(subscription.detail, composer), color = PaywallColors.subtitle, fontSize = 13.sp)
                        }
                    }
                }
            }
            7 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val status = payload as MobileSubscriptionPresentation
                    // FAILED gets its own message. Every other phase falls through to the second
                    // resource.
                    val resource = if (status.phase == CommercePhase.FAILED) 2131689704 else 2131689848
                    Text(stringResource(resource), color = PaywallColors.action)
                }
            }
            8 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Text(stringResource((payload as PlatformLabel).labelRes), color = ThemeColors.accent)
                }
            }
            9 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val onSelect = payload as (PlatformLabel) -> Unit
                    PlatformLabel.all.forEach { item ->
                        val onClick = remember(onSelect, item) { { onSelect(item) } }
                        TextButton(onClick = onClick) {
                            // Passing 0 as the changed mask leaves every bit unknown, so kind 8
                            // never skips here and always redraws the label. The RowScope passed
                            // as p1 is ignored by kind 8.
                            ContentLambda(8, item).invoke(this, currentComposer, 0)
                        }
                    }
                }
            }
            10 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Text(
                        resolveString((payload as OutlineItem).label, composer),
                        color = ThemeColors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }
            }
            11 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Text((payload as StatusText).label.asString(0, composer), color = ThemeColors.accent, fontSize = 14.sp)
                }
            }
            12 -> {
                // Here the payload is cast before the skip check, so a wrong payload type throws
                // even when the group would be skipped.
                val status = payload as PermissionState
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    PermissionCard(rememberComposableLambda(-1531296276, true, PermissionGlyph(1, status)))
                    Spacer(modifier = Modifier.height(20.dp))
                    // BLOCKED and DENIED share the blocked copy. Every other state shows the
                    // request copy.
                    val denied = status == PermissionState.DENIED || status == PermissionState.BLOCKED
                    Text(
                        resolveString(if (denied) PlatformStrings.blockedTitle else PlatformStrings.requestTitle, composer),
                        modifier = Modifier.semantics { heading() },
                        color = ThemeColors.textPrimary,
                        fontSize = 20.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        resolveString(if (denied) PlatformStrings.blockedBody else PlatformStrings.requestBody, composer),
                        color = ThemeColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp
                    )
                }
            }
            13 -> {
                // Cast before the skip check, as in kind 12, so a wrong type throws even on a
                // skipped pass.
                val status = payload as PermissionOutcome
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    PermissionCard(rememberComposableLambda(-141916426, true, PermissionGlyph(2, status)))
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        status.title.asString(0, composer),
                        modifier = Modifier.semantics { heading() },
                        color = ThemeColors.textPrimary,
                        fontSize = 20.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        status.body.asString(0, composer),
                        color = ThemeColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp
                    )
                }
            }
            14 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val access = payload as Pair<*, *>
                    // Only the second element is shown, and it must be a String. The first element
                    // is never read.
                    Text(access.second as String, color = ThemeColors.accent)
                }
            }
            15 -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val state = payload as PreviewUiState
                    if (state.busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = ThemeColors.accent,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The icon uses the same 20.dp size as the spinner, so switching between
                        // busy and idle keeps the slot the same size.
                        AppIcon(ImageIconKind.REFRESH, ThemeColors.textSecondary, Modifier.size(20.dp))
                    }
                }
            }
            else -> {
                if ((changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Every kind outside 0..15 lands here and must carry a
                    // LoginDeviceRemovedNotice.
                    val notice = payload as LoginDeviceRemovedNotice
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // Read on each composition, so the removal time is formatted in the
                        // device's current zone.
                        val zone = ZoneId.systemDefault()
                        val revokedAt = notice.removedAt
                        // With a removal time, the message embeds it as a formatted date value.
                        // Without one, it falls back to the message that has no time.
                        val message = if (revokedAt != null) ResourceString(2131690800, listOf(DateTimeValue(revokedAt, zone, 2131690796))) else ResourceString(2131690799)
                        DialogBodyText(resolveString(message, composer))
                    }
                }
            }
        }
    }
}
