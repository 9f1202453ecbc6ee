/*
 * ContentLambda pairs an integer kind with an untyped payload, and Content renders one Compose
 * block chosen by that kind. Each of the sixteen numbered branches, and the fallback, casts the
 * payload to its own type. A mismatched pair therefore fails only at composition, with a
 * ClassCastException. The caller must supply a matching kind and payload, and for kind 6 a
 * BoxWithConstraintsScope as p1. Kind 9 reuses the class by building a kind 8 instance for each
 * PlatformLabel. Both fields are vals and no other state is kept, so an instance always takes the
 * same branch.
 */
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
import app.feedback.FeedbackKind
import app.login.HeaderBox
import app.login.PermissionOutcome
import app.login.PermissionState
import app.login.PlatformStrings
import app.net.PreviewUiState
import app.commerce.CommercePhase
import app.commerce.MobilePaywallProduct
import app.commerce.MobileSubscriptionPresentation
import app.remote.theme.DialogBodyText
import app.ui.ThemeColors
import java.time.ZoneId

/** Shared top-level lambda bridge for Compose content blocks. */
class ContentLambda(
    val kind: Int,
    val payload: Any?
) {
    /**
     * Runs the block chosen by kind. The payload must have the type cast in that branch, or the
     * cast throws. Only kind 6 reads p1 (the content's receiver); the others ignore it.
     */
    @Composable
    fun Content(p1: Any?) {
        // The branch is fixed per instance, but what it shows can still change with the payload's
        // own fields.
        when (kind) {
            0 -> {
                    // Only the payload varies here; the section title always comes from
                    // SessionScreens.sectionTitle.
                    SettingRow(SessionScreens.sectionTitle, payload as RefreshSubscriptionsRef)
            }
            1 -> {
                    val details = payload as DialogDetails
                    // The column scrolls so that all three paragraphs stay reachable when the
                    // dialog is short, with 8.dp between them.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Only this paragraph is formatted with an argument, details.subject, and
                        // given the primary text color. The next two use whatever color
                        // DialogBodyText applies when none is passed.
                        DialogBodyText(stringResource(2131691005, details.subject), color = ThemeColors.textPrimary)
                        DialogBodyText(stringResource(2131691004))
                        DialogBodyText(stringResource(2131691007))
                    }
            }
            2 -> {
                    Text(resolveStringComposable((payload as UpdateInfo).label), fontSize = 16.sp)
            }
            3 -> {
                    // The payload only picks between a 16.dp spinner while loading and the fixed
                    // SessionScreens.actionLabel text otherwise.
                    if ((payload as UiState).loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = ThemeColors.accent,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            resolveStringComposable(SessionScreens.actionLabel),
                            color = ThemeColors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
            }
            4 -> {
                    Text(
                        resolveStringComposable((payload as MembershipPaywallBar).label),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
            }
            5 -> {
                    val plan = payload as PlanButtonState
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Only the label at index 0 of plan.title is shown. The centered Column
                        // would space any further children 2.dp apart.
                        val text = plan.title.labelAt(0)
                        Text(
                            text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                    }
            }
            6 -> {
                // The receiver is needed for maxWidth below; a null or different p1 throws on this
                // cast.
                val scope: BoxWithConstraintsScope = p1 as BoxWithConstraintsScope
                    val subscription = payload as MobilePaywallProduct
                    // Stack the texts when the space is narrow or the font scale is large
                    val stacked = !(scope.maxWidth >= 300.dp && !(LocalDensity.current.fontScale >= 1.3f))
                    // For example, 320.dp at font scale 1.0 gives the row, 320.dp at 1.3 gives the
                    // column, and 280.dp gives the column at any scale.
                    if (stacked) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(resolveStringComposable(subscription.title), color = PaywallColors.title, fontSize = 17.sp)
                            Text(resolveStringComposable(subscription.detail), color = PaywallColors.subtitle, fontSize = 13.sp)
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With weight(1f) the title takes whatever width the detail text
                            // leaves, which pushes the detail to the row's end.
                            Text(
                                resolveStringComposable(subscription.title),
                                modifier = Modifier.weight(1.0f),
                                color = PaywallColors.title,
                                fontSize = 17.sp
                            )
                            Text(resolveStringComposable(subscription.detail), color = PaywallColors.subtitle, fontSize = 13.sp)
                        }
                    }
            }
            7 -> {
                    val status = payload as MobileSubscriptionPresentation
                    // A FAILED phase picks one fixed string resource, and every other phase shares
                    // the other.
                    val resource = if (status.phase == CommercePhase.FAILED) 2131689704 else 2131689848
                    Text(stringResource(resource), color = PaywallColors.action)
            }
            8 -> {
                    Text(stringResource((payload as PlatformLabel).labelRes), color = ThemeColors.accent)
            }
            9 -> {
                    // Erasure means this cast checks only that the payload is a one-argument
                    // function. A lambda expecting another argument type fails only when a button
                    // is clicked.
                    @Suppress("UNCHECKED_CAST")
                    val onSelect = payload as (PlatformLabel) -> Unit
                    // One TextButton is emitted per entry of PlatformLabel.all, in that list's
                    // order.
                    PlatformLabel.all.forEach { item ->
                        val onClick = remember(onSelect, item) { { onSelect(item) } }
                        // The click lambda is remembered with onSelect and item as keys. A new one
                        // is built only when either changes, and each button reports its own item.
                        TextButton(onClick = onClick) {
                            // The RowScope passed as p1 is ignored by kind 8.
                            ContentLambda(8, item).Content(this)
                        }
                    }
            }
            10 -> {
                    // maxLines = 1 keeps each outline label on a single line, cutting longer text.
                    Text(
                        resolveStringComposable((payload as OutlineItem).label),
                        color = ThemeColors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
            }
            11 -> {
                    // As in kind 5, only the label at index 0 is shown.
                    Text((payload as FeedbackKind).label.labelAt(0), color = ThemeColors.accent, fontSize = 14.sp)
            }
            12 -> {
                val status = payload as PermissionState
                    // The glyph is built with 1 and the PermissionState here, and with 2 and a
                    // PermissionOutcome in kind 13.
                    HeaderBox { PermissionGlyph(1, status).Content() }
                    Spacer(modifier = Modifier.height(20.dp))
                    // DENIED and BLOCKED share the blocked title and body; every other state gets
                    // the request title and body.
                    val denied = status == PermissionState.DENIED || status == PermissionState.BLOCKED
                    // The heading semantics let accessibility services announce the title as a
                    // heading.
                    Text(
                        resolveStringComposable(if (denied) PlatformStrings.blockedTitle else PlatformStrings.requestTitle),
                        modifier = Modifier.semantics { heading() },
                        color = ThemeColors.textPrimary,
                        fontSize = 20.sp
                    )
                    // The gaps are 20.dp above the title and 10.dp between title and body, the
                    // same in kind 13.
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        resolveStringComposable(if (denied) PlatformStrings.blockedBody else PlatformStrings.requestBody),
                        color = ThemeColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp
                    )
            }
            13 -> {
                val status = payload as PermissionOutcome
                    // This mirrors kind 12, but the title and body come straight from the
                    // outcome's labels at index 0 instead of a denied or request choice.
                    HeaderBox { PermissionGlyph(2, status).Content() }
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        status.title.labelAt(0),
                        modifier = Modifier.semantics { heading() },
                        color = ThemeColors.textPrimary,
                        fontSize = 20.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        status.body.labelAt(0),
                        color = ThemeColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp
                    )
            }
            14 -> {
                    // Only the pair's second element is read, and it must be a String; the first
                    // is ignored.
                    val access = payload as Pair<*, *>
                    Text(access.second as String, color = ThemeColors.accent)
            }
            15 -> {
                    val state = payload as PreviewUiState
                    // Both states draw at 20: a 20.dp spinner while busy, otherwise the refresh
                    // icon rendered at size 20.
                    if (state.busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = ThemeColors.accent,
                            strokeWidth = 2.dp
                        )
                    } else {
                        renderKindField(BannerIconKind.REFRESH, ThemeColors.textSecondary, 20)
                    }
            }
            else -> {
                    // Every kind outside 0..15 lands here and must carry a
                    // RemovalTimeNotice.
                    val notice = payload as RemovalTimeNotice
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // The zone is read from the system default on each composition, so the
                        // date follows the device's current zone.
                        val zone = ZoneId.systemDefault()
                        val revokedAt = notice.removedAt
                        // With removedAt set, one resource is formatted with a single argument
                        // that combines the instant, the zone and a format resource. When it is
                        // null, another resource is shown with no arguments.
                        val message = if (revokedAt != null) ResourceString(2131690800, listOf(DateTimeValue(revokedAt, zone, 2131690796))) else ResourceString(2131690799)
                        DialogBodyText(resolveStringComposable(message))
                    }
            }
        }
    }
}
