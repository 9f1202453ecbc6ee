/*
 * Shows a simple error dialog and a readme dialog, and turns LabelProvider values into display
 * text. resolveString works from a Context and can run outside composition, while
 * resolveStringComposable reads strings and configuration through composition; both branch on the
 * same seven label types in the same way. Labels nested in arguments, parts or language variants
 * are turned into text through labelFor(context) in the first and labelAt(0) in the second. The
 * Dialogs object and the extension and resolveText functions at the end only forward to these two
 * resolvers under other names.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.format.DateTimeFormatter

@Composable
internal fun showErrorDialog(message: String?, close: () -> Unit) {
    val title = stringResource(R.string.remote_error_unknown)
    val dismiss = stringResource(R.string.action_ok)
    // A null message falls back to the generic reference string, so the dialog never shows an
    // empty body.
    val text = message ?: stringResource(R.string.remote_error_reference)

    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(),
    ) {
        Column {
            Text(text = title)
            Text(text = text)
            TextButton(onClick = close) {
                Text(text = dismiss)
            }
        }
    }
}

@Composable
internal fun showReadmeDialog(close: () -> Unit) {
    @SuppressLint("LocalContextGetResourceValueCall")
    val context = LocalContext.current

    // remember keeps the joined text for as long as the dialog stays in composition, so the raw
    // resources are read once rather than on every recomposition; any exception while opening or
    // reading them becomes null.
    val readmeText = remember {
        runCatching {
            // use closes each reader even when readText throws, and the intro always comes before
            // the Linux setup text, separated by a blank line.
            val introText = context.resources.openRawResource(R.raw.readme_intro).bufferedReader().use { it.readText() }
            val linuxSetupText = context.resources.openRawResource(R.raw.readme_linux_setup).bufferedReader().use { it.readText() }

            "$introText\n\n$linuxSetupText"
        }.getOrNull()
    }

    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(),
    ) {
        Column {
            // A null from the failed read above shows the same reference string used by the error
            // dialog.
            Text(text = readmeText ?: stringResource(R.string.remote_error_reference))
            TextButton(onClick = close) {
                Text(text = stringResource(R.string.action_ok))
            }
        }
    }
}

/**
 * A null label or any LabelProvider type not listed below falls through to the else branch and
 * throws NoWhenBranchMatchedException.
 */
@SuppressLint("LocalContextGetResourceValueCall")
internal fun resolveString(te: LabelProvider?, context: Context): String {
    return when (te) {
        is ResourceString -> {
            // Arguments that are themselves labels are turned into strings before formatting,
            // while other values pass through unchanged; for example, a LiteralText argument
            // holding "5" reaches getString as "5".
            val resolvedArgs = te.arguments
                .map { if (it is LabelProvider) it.labelFor(context) else it }
                .toTypedArray()

            context.getString(te.id, *resolvedArgs)
        }

        is JoinedParts -> {
            // Empty parts are dropped before joining, so parts "A", "" and "B" with a ", "
            // separator give "A, B" rather than "A, , B"; the separator is itself a string
            // resource id.
            te.parts.map { it.labelFor(context) }
                .filter { it.isNotEmpty() }
                .joinToString(context.getString(te.separator))
        }

        is LiteralText -> te.value

        is ByLanguageText -> {
            val configuration = context.resources.configuration
            val locale = configuration.locales.get(0)
            // Only the language code of the first locale is checked, so any "zh" locale, whatever
            // its script or region, picks zhHans and every other language picks en.
            val finalText = if (locale.language == "zh") te.zhHans else te.en

            finalText.labelFor(context)
        }

        is MoneyAmount -> {
            val configuration = context.resources.configuration
            val locale = configuration.locales.get(0)

            te.formatForLocale(locale)
        }

        is PluralText -> {
            val resolvedArgs = te.arguments
                .map { if (it is LabelProvider) it.labelFor(context) else it }
                .toTypedArray()
            val resources = context.resources

            // quantity only chooses the plural form under the locale's rules; the resolved
            // arguments fill the placeholders, so the count appears in the text only if it is also
            // among the arguments.
            resources.getQuantityString(
                te.pluralId,
                te.quantity,
                *resolvedArgs
            )
        }

        is DateTimeValue -> {
            // The pattern is a string resource, so it can differ per language, and the instant is
            // placed in te.zone before formatting, so the same instant can print different
            // wall-clock times for different zones.
            val resolvedPattern = context.getString(te.pattern)
            val configuration = context.resources.configuration
            val locale = configuration.locales.get(0)
            val formatter = DateTimeFormatter.ofPattern(resolvedPattern, locale)
            val zonedDateTime = te.instant.atZone(te.zone)

            formatter.format(zonedDateTime)
        }

        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * The composable variant reads resources and LocalConfiguration through composition, so callers
 * recompose when the locale or configuration changes.
 */
@Composable
internal fun resolveStringComposable(te: LabelProvider?): String {
    return when (te) {
        is ResourceString -> {
            val resolvedArgs = te.arguments
                .map { if (it is LabelProvider) it.labelAt(0) else it }
                .toTypedArray()

            // A null argument prints "null", as Context.getString does.
            @Suppress("UNCHECKED_CAST")
            stringResource(te.id, *(resolvedArgs as Array<Any>))
        }

        is JoinedParts -> {
            te.parts.map { it.labelAt(0) }
                .filter { it.isNotEmpty() }
                .joinToString(stringResource(te.separator))
        }

        is LiteralText -> te.value

        is ByLanguageText -> {
            // Reading LocalConfiguration.current here, rather than a cached Context value, ties
            // this branch to configuration changes.
            val configuration = LocalConfiguration.current
            val locale = configuration.locales.get(0)
            val finalText = if (locale.language == "zh") te.zhHans else te.en

            finalText.labelAt(0)
        }

        is MoneyAmount -> {
            val configuration = LocalConfiguration.current
            val locale = configuration.locales.get(0)

            te.formatForLocale(locale)
        }

        is PluralText -> {
            val resolvedArgs = te.arguments
                .map { if (it is LabelProvider) it.labelAt(0) else it }
                .toTypedArray()

            // Same rule as the Context variant: quantity selects the plural form and the resolved
            // arguments fill the placeholders.
            pluralStringResource(
                te.pluralId,
                te.quantity,
                *resolvedArgs
            )
        }

        is DateTimeValue -> {
            val resolvedPattern = stringResource(te.pattern)
            val configuration = LocalConfiguration.current
            val locale = configuration.locales.get(0)
            val formatter = DateTimeFormatter.ofPattern(resolvedPattern, locale)
            val zonedDateTime = te.instant.atZone(te.zone)

            formatter.format(zonedDateTime)
        }

        else -> throw NoWhenBranchMatchedException()
    }
}

/** The resolvers under the file's name, as callers write them: Dialogs.resolveString(label, context). */
internal object Dialogs {
    /**
     * The call is fully qualified because, inside this object, an unqualified resolveString would
     * bind to this member and call itself forever.
     */
    fun resolveString(te: LabelProvider?, context: Context): String = app.remote.ui.resolveString(te, context)

    @Composable
    fun resolveStringComposable(te: LabelProvider?): String = app.remote.ui.resolveStringComposable(te)
}

/** The same resolvers in receiver form, as callers write them: label.resolveStringComposable(). */
@Composable
@JvmName("resolveStringComposableOf")
internal fun LabelProvider?.resolveStringComposable(): String = resolveStringComposable(this)

/** The composable resolver under the name callers also use: resolveText(label). */
@Composable
internal fun resolveText(te: LabelProvider?): String = resolveStringComposable(te)

/** The Context resolver under the name callers also use: resolveText(label, context). */
internal fun resolveText(te: LabelProvider?, context: Context): String = resolveString(te, context)

/** The composable resolver in receiver form, as callers also write it: label.resolve(). */
@Composable
internal fun LabelProvider?.resolve(): String = resolveStringComposable(this)
