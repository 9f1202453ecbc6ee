/*
 * Turns one untyped argument into a support-screen effect or value, with the body chosen by the
 * kind fixed at construction. Some kinds set accessibility semantics on a
 * SemanticsPropertyReceiver, and others resolve display text through Dialogs or a LabelProvider.
 * One kind builds and starts a mailto feedback intent and reports a FeedbackOutcome, and any kind
 * outside 0 to 18 opens a store page for a String argument. The argument is cast to the type its
 * kind expects, so a mismatched argument throws ClassCastException.
 */
package app.remote.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import app.feedback.FeedbackHelper
import app.feedback.FeedbackOutcome
import app.feedback.ProductFeedbackMessage
import app.update.StoreLauncher
import app.util.combineBoth
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle

/** Single-argument callbacks of the support screen; [kind] selects the body. */
internal class SupportActionHandler(
  private val context: Context,
  private val kind: Int,
) : (Any?) -> Any? {

  /**
   * Defaults to kind 1, which expects a RemoteMediaOption.
   */
  constructor(context: Context) : this(context, 1)

  /**
   * Kinds 1, 2 and 3 return a computed value, and every other kind performs its effect and returns
   * Unit.
   */
  override fun invoke(p1: Any?): Any? {
    when (kind) {
      0 -> {
        val receiver = p1 as SemanticsPropertyReceiver
        val title = Dialogs.resolveString(SupportDialogTexts.title, context)
        receiver.paneTitle = title
      }
      1 -> {
        val option = p1 as RemoteMediaOption
        // Both strings are resolved against context before combineBoth receives them, and the
        // second is a resource string that carries the option's label as its argument.
        return combineBoth(
          Dialogs.resolveString(MediaSettingsCodec.fitScreenRes, context),
          Dialogs.resolveString(ResourceString(2131689895, listOf(option.label)), context),
        )
      }
      2 -> return (p1 as LabelProvider).labelFor(context)
      3 -> {
        val message = p1 as ProductFeedbackMessage
        // If buildSendToSpec rejects the message with IllegalArgumentException, the result is
        // FAILED and no intent is built or started.
        val spec = try {
          FeedbackHelper.buildSendToSpec(message)
        } catch (e: IllegalArgumentException) {
          return FeedbackOutcome.FAILED
        }
        // Unwrap ContextWrappers (at most 16 levels) to find the hosting Activity.
        var current: Context? = context
        var depth = 0
        var activity: Activity? = null
        // The walk stops at the first Activity, at the first context that is not a ContextWrapper,
        // or after 16 steps. In the last two cases activity stays null and context itself starts
        // the intent.
        while (depth < 16) {
          if (current is Activity) {
            activity = current
            break
          }
          if (current !is ContextWrapper) break
          current = current.baseContext
          depth++
        }
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(spec.mailtoUri))
          .putExtra(Intent.EXTRA_SUBJECT, spec.subject)
          .putExtra(Intent.EXTRA_TEXT, spec.text)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only when no Activity was found.
        if (activity == null) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // ActivityNotFoundException and SecurityException are both RuntimeException subclasses, so
        // their catches must stay ahead of the general one. Otherwise a missing mail app would
        // report FAILED instead of NO_MAIL_APP.
        return try {
          (activity ?: context).startActivity(intent)
          FeedbackOutcome.HANDED_TO_MAIL_APP
        } catch (e: ActivityNotFoundException) {
          FeedbackOutcome.NO_MAIL_APP
        } catch (e: SecurityException) {
          FeedbackOutcome.FAILED
        } catch (e: RuntimeException) {
          FeedbackOutcome.FAILED
        }
      }
      // Kinds 4 to 18 set one fixed string as the receiver's contentDescription. Several kinds share a
      // string.
      4 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690186)
      5 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131689942)
      6 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690910)
      7 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131689882)
      8 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131689883)
      9 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690193)
      10 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690191)
      11 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690190)
      12 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131689685)
      13 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131689685)
      14 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690600)
      15 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690595)
      16 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690600)
      17 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131690604)
      18 -> (p1 as SemanticsPropertyReceiver).contentDescription = context.getString(2131689882)
      else -> StoreLauncher.openStorePage(context, p1 as String)
    }
    return Unit
  }
}
