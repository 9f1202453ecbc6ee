/*
 * Turns raw connection and stream statistics into display strings and UI labels. Every numeric
 * formatter first passes its input through finiteNonNegative, then applies its own bound, and
 * returns null rather than a string when any check fails. activeTransportLabel reads the device's
 * current network capabilities and maps the transport to one of the label fields below. Nothing
 * here holds mutable state; the only shared values are the constant labels and limits at the end.
 */
package app.session

import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.util.Locale

internal object ConnectionHelper {
  /**
   * Returns primary with surrounding whitespace removed when anything is left, so "  a " gives
   * "a"; when primary is null or blank, the when on fallback decides the result.
   */
  fun firstNonBlank(primary: String?, fallback: String?): String? =
    primary?.trim()?.takeIf(String::isNotEmpty) ?: when {
      fallback == "" -> ""
      fallback == "" -> ""
      else -> null
    }

  /**
   * Transports are tested in the order Wi-Fi, Ethernet, cellular, so a network that reports both
   * Wi-Fi and cellular gets the Wi-Fi label. The result is null when there is no active network,
   * no capabilities, or another transport, or when any call throws, because runCatching swallows
   * the exception.
   */
  fun activeTransportLabel(context: Context): LabelProvider? =
    runCatching {
      val manager = context.getSystemService(ConnectivityManager::class.java)
      val active = manager?.activeNetwork
      val capabilities = if (manager != null && active != null) {
        manager.getNetworkCapabilities(active)
      } else null
      capabilities?.run {
        when {
          hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> emptyLabel
          hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ethernetLabel
          hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> cellularLabel
          else -> null
        }
      }
    }.getOrNull()

  /**
   * Any exception from Log.isLoggable becomes false, so timing logs stay off when the check fails.
   */
  fun isConnectionTimingLogged() = runCatching {
    Log.isLoggable(ConnectionTimingLogTag, Log.DEBUG)
  }.getOrDefault(false)


  /**
   * Values above MaxDisplayedMillis give null; 12.6 becomes "13", since Math.round rounds halves
   * up.
   */
  fun formatWholeMillis(value: Double?) = value.finiteNonNegative()
    ?.takeIf { it <= MaxDisplayedMillis }
    ?.let { "${Math.round(it)}" + "" }

  fun formatRoundedValue(value: Double?) = value.finiteNonNegative()
    ?.let { "${Math.round(it)}" + "" }

  /**
   * Only values from 0 through 100 inclusive are kept, so 100.5 gives null.
   */
  fun formatPercent(value: Double?) = value.finiteNonNegative()
    ?.takeIf { it <= 100.0 }
    ?.let { "".format(Locale.ROOT, it) }

  /**
   * Null, NaN, both infinities and negatives become null; -0.0 passes, because -0.0 >= 0.0 is
   * true.
   */
  fun Double?.finiteNonNegative() = this
    ?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }

  /**
   * Only LiteralText is rebuilt, with its text trimmed, and whitespace-only text becomes null; any
   * other provider, and null itself, is returned unchanged.
   */
  fun LabelProvider?.trimmedLabel(): LabelProvider? {
    val value = this
    return if (value is LiteralText) {
      value.value.trim().takeIf(String::isNotEmpty)?.let(::LiteralText)
    } else value
  }

  /**
   * Each side must be at least 1 before rounding, so 0.6 is rejected even though it would round to
   * 1; the two sides are rounded separately.
   */
  fun formatRatio(send: Double?, receive: Double?) = send.finiteNonNegative()
    ?.takeIf { it >= 1.0 }
    ?.let { send -> receive.finiteNonNegative()
      ?.takeIf { it >= 1.0 }
      ?.let { receive -> "${Math.round(send)}" + "" + "${Math.round(receive)}" } }

  /** Width and height as "W×H" when both are finite and positive, else null. */
  fun formatResolution(width: Double?, height: Double?): String? {
    // Values below 1 give null, e.g. a width of 0.5; 1919.6 by 1080 yields "1920×1080".
    val w = width.finiteNonNegative()?.takeIf { it >= 1.0 } ?: return null
    val h = height.finiteNonNegative()?.takeIf { it >= 1.0 } ?: return null
    return "${Math.round(w)}\u00d7${Math.round(h)}"
  }

  /** The received codec label ("H.264", "H.265", ...) wins; else the host's applied "h264"/"h265". */
  fun formatCodec(received: String?, applied: String?): String? = received ?: when (applied) {
    "h264" -> "H.264"
    "h265" -> "H.265"
    else -> null
  }

  /**
   * Tag passed to Log.isLoggable by isConnectionTimingLogged.
   */
  private const val ConnectionTimingLogTag = "CodowConnectionTiming"
  /**
   * Inclusive upper bound applied by formatWholeMillis.
   */
  private const val MaxDisplayedMillis = 10_000.0
  val resourceLabel2131690025 = ResourceString(2131690025)
  val resourceLabel2131690011 = ResourceString(2131690011)
  val fpsUnit = LiteralText("FPS")
  val resourceLabel2131690056 = ResourceString(2131690056)
  val resourceLabel2131690042 = ResourceString(2131690042)
  val resourceLabel2131690034 = ResourceString(2131690034)
  val resourceLabel2131690044 = ResourceString(2131690044)
  val resourceLabel2131690052 = ResourceString(2131690052)
  val resourceLabel2131690009 = ResourceString(2131690009)
  val resourceLabel2131690122 = ResourceString(2131690122)
  val resourceLabel2131690362 = ResourceString(2131690362)
  val resourceLabel2131690058 = ResourceString(2131690058)
  val resourceLabel2131690023 = ResourceString(2131690023)
  val resourceLabel2131690040 = ResourceString(2131690040)
  val resourceLabel2131690050 = ResourceString(2131690050)
  /**
   * activeTransportLabel returns emptyLabel for Wi-Fi and returns the next two fields for Ethernet
   * and cellular.
   */
  val emptyLabel = LiteralText("")
  val ethernetLabel = ResourceString(2131690062)
  val cellularLabel = ResourceString(2131690006)
  val resourceLabel2131690061 = ResourceString(2131690061)
  val resourceLabel2131690022 = ResourceString(2131690022)
}
