package app.remote.ui

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.R
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Label resolution in composition and through Context: joined parts, language pairs, money amounts. */
@RunWith(RobolectricTestRunner::class)
class LabelResolverTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun context(): Context = RuntimeEnvironment.getApplication()

    @Test
    fun labelAtInCompositionReturnsTheText() {
        val label: LabelProvider = LiteralText("a")
        var shown: String? = null
        Robolectric.buildActivity(MainActivity::class.java).setup().get().setContent { shown = label.labelAt() }
        compose.waitForIdle()
        assertEquals("a", shown)
    }

    @Test
    fun joinedPartsDropEmptyPartsAndUseTheSeparatorResource() {
        val joined = JoinedParts(R.string.reminder_computer_names_kt_0536, listOf(LiteralText("a"), LiteralText(""), LiteralText("b")))
        assertEquals("a、b", joined.labelFor(context()))
    }

    @Test
    fun anyChineseLocaleGetsTheSimplifiedText() {
        val pair = ByLanguage(LiteralText("zh"), LiteralText("en"))
        assertEquals("en", pair.labelFor(context()))
        RuntimeEnvironment.setQualifiers("zh-rTW")
        assertEquals("zh", pair.labelFor(context()))
    }

    @Test
    fun moneyAmountFormatsMinorUnitsForTheLocale() {
        assertEquals("$12.50", MoneyAmount(1250, "USD", false).formatForLocale(Locale.US))
        assertEquals("$12.5", MoneyAmount(1250, "USD", true).formatForLocale(Locale.US))
    }
}
