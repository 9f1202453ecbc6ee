/*
 * Builds the enter/exit transform that AnimatedContent applies when its content changes, chosen by
 * a kind flag, a TransitionMotion and a reverse flag. Kind 0 builds the transform inline from
 * motionTiming and motionEasing. Any other kind maps the motion's ordinal to one of two builder
 * functions and passes reverse on as isPop. The inline branches, except the reverse crossfade, use
 * an unclipped SizeTransform so scaled content can draw past the container's bounds.
 */
package app.remote.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith

/**
 * The class itself is the transitionSpec function type, so an instance can be passed directly
 * where AnimatedContent expects a spec lambda.
 */
class AnimatedTransitionSpec(
    private val motion: TransitionMotion,
    private val reverse: Boolean,
    private val kind: Int,
) : (AnimatedContentTransitionScope<*>) -> ContentTransform {

    override fun invoke(
        transitionSpec: AnimatedContentTransitionScope<*>,
    ): ContentTransform {
        // kind is fixed at construction and picks between the inline spec and the ordinal-based
        // builders.
        return when (kind) {
            0 -> {
                // Read before the branch is chosen, although the NONE and reverse branches do not
                // use these values.
                val timing = motionTiming
                val easing = motionEasing
                val scale = timing.scale
                val enterMillis = timing.enterMillis
                when {
                    // Checked before reverse, so a NONE motion stays unanimated even when going
                    // back.
                    motion == TransitionMotion.NONE -> {
                        ContentTransform(
                            EnterTransition.None,
                            ExitTransition.None,
                            sizeTransform = SizeTransform(clip = false),
                        )
                    }

                    // Every other reverse change, RISE_IN included, becomes a plain crossfade of
                    // FAST_NAVIGATION_DURATION_MILLIS on both sides and ignores timing.
                    reverse -> {
                        fadeIn(
                            tween(
                                durationMillis = FAST_NAVIGATION_DURATION_MILLIS,
                            ),
                        ) togetherWith fadeOut(
                            tween(
                                durationMillis = FAST_NAVIGATION_DURATION_MILLIS,
                            ),
                        )
                    }

                    // The incoming content appears without animation and is drawn above the
                    // outgoing content (targetContentZIndex 1). The outgoing content fades after
                    // fadeOutDelayMillis and scales toward scale.
                    motion == TransitionMotion.RISE_IN -> {
                        ContentTransform(
                            EnterTransition.None,
                            fadeOut(
                                tween(
                                    durationMillis = timing.fadeOutMillis,
                                    delayMillis = timing.fadeOutDelayMillis,
                                ),
                            ) + scaleOut(
                                tween(durationMillis = timing.scaleOutMillis, easing = easing),
                                targetScale = scale,
                            ),
                            targetContentZIndex = 1.0f,
                            sizeTransform = SizeTransform(clip = false),
                        )
                    }

                    else -> {
                        // The outgoing content disappears at once while the incoming content,
                        // drawn beneath (z -1), scales from scale to full size over enterMillis.
                        // Its fade ends earlier: with enterMillis 300 the fade takes 300 * 2 / 3 =
                        // 200 ms, and integer division drops any remainder.
                        ContentTransform(
                            fadeIn(
                                tween(durationMillis = enterMillis * 2 / 3),
                            ) + scaleIn(
                                tween(durationMillis = enterMillis, easing = easing),
                                initialScale = scale,
                            ),
                            ExitTransition.None,
                            targetContentZIndex = -1.0f,
                            sizeTransform = SizeTransform(clip = false),
                        )
                    }
                }
            }

            else -> {
                // Dispatches on the declaration order of TransitionMotion.
                when (motion.ordinal) {
                    // Ordinal 0 gets no animation, only an unclipped size change.
                    0 -> {
                        ContentTransform(
                            EnterTransition.None,
                            ExitTransition.None,
                            sizeTransform = SizeTransform(clip = false),
                        )
                    }

                    // Ordinals 1 and 2 share buildTransitionSpec and differ only in isForward.
                    1 -> buildTransitionSpec(
                        isForward = true,
                        isPop = reverse,
                    )

                    2 -> buildTransitionSpec(
                        isForward = false,
                        isPop = reverse,
                    )

                    // Ordinals 3 and 5 share the paired builder going forward.
                    3,
                    5,
                    -> buildPairedTransitionSpec(
                        isForward = true,
                        isPop = reverse,
                    )

                    // Ordinals 4 and 6 go backward. Any ordinal above 6 reaches the throwing
                    // branch.
                    4,
                    6,
                    -> buildPairedTransitionSpec(
                        isForward = false,
                        isPop = reverse,
                    )

                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
/**
 * Used by both the fade-in and the fade-out of the reverse crossfade, so both sides finish
 * together.
 */
private const val FAST_NAVIGATION_DURATION_MILLIS = 150
