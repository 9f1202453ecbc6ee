package app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AnimatedTextContent(
    val text: String,
    val maxLines: Int
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        val shape = RoundedCornerShape(LabelDimens.cornerRadius)
        val modifier = Modifier
            .background(KeyNames.surface, shape)
            .border(1.dp, KeyNames.outline, shape)
            .padding(LabelDimens.horizontalPadding, LabelDimens.verticalPadding)
        // The group key must stay fixed so that the remembered slot lines up across
        // recompositions.
        composer.startReplaceableGroup(-270377717)
        var remembered = composer.rememberedValue()
        // The lambda is created only on first composition. The same instance is reused afterwards,
        // so the semantics modifier gets an unchanged input.
        if (remembered == Composer.Empty) {
            remembered = MultiActionLambda(0)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val properties = remembered as SemanticsPropertyReceiver.() -> Unit
        composer.endReplaceableGroup()
        // Mode 0 hides this text from accessibility. mergeDescendants is false, so child semantics
        // are not merged into it.
        val textModifier = modifier.semantics(false, properties)
        val color = KeyNames.foreground
        val fontSize = 14.sp
        // maxLines limits how many lines of text are shown.
        Text(
            text,
            textModifier,
            color,
            fontSize,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            2,
            false,
            maxLines,
            0,
            null,
            null,
            composer,
            3456,
            48,
            120816
        )
    }
}
