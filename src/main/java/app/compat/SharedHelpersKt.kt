/*
 * Gathers standalone helpers for class boxing, key events, packed-float checks, Parcel field
 * framing, little-endian ints, selection anchors, serialization, component descriptors and an
 * update prompt. Most functions stand alone, with three linked groups. The Parcel writers share
 * one framing: beginSizedField reserves a length slot, and endSizedField must get its returned
 * position to fill that slot. showUpdateCheckDialog collects a VersionGate's state, remembers
 * stable callbacks and passes them to showUpdatePrompt, which shows nothing, a dismissible dialog
 * or a blocking screen depending on the update kind. buildTextRangeState relies on resolveOffset
 * for each end of a selection.
 */
package app.compat

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.KeyEvent
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.update.OpenUpdateAction
import app.update.UpdateLabels
import app.update.UpdateStrings
import app.update.VersionGate
import app.update.VersionGateState
import buttons.Buttons
import com.obdavan.remote.controller.trust.PairedHost
import common.ContextFactory
import common.SelectionLayout
import common.ValueFactory
import comparing.SelectorComparator
import components.ComponentDependency
import components.ComponentSpec
import components.QualifiedType
import decay.DecaySpec
import defaults.DefaultConfig
import descriptors.DescriptorBuilder
import app.support.RecordDescriptor
import descriptors.StructureKinds
import els.connection.ElsException
import els.ErrorCode
import errors.UnexpectedBranchException
import extract.ContextExtractor
import fling.DecayFlingBehavior
import geometry.PackedSize
import graphics.Shapes
import insets.Arrangements
import insets.ColumnPolicies
import insets.InsetsHolder
import insets.InsetsRegistry
import insets.LayoutKit
import java.io.Reader
import java.io.StringWriter
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder
import lambdas.ComposableLambdas
import locals.UiLocals
import misc.MiscHelpers
import misc.SerialKindBase
import motion.MotionDefaults
import node.NodeFactories
import operations.OperationArgs
import platform.Api31Helper
import platform.ApiLevelValue
import platform.PlatformConfig
import runtime.GroupComposer
import runtime.RuntimeKit
import runtime.Slots
import saveable.SaveableKit
import screens.ActionLambda
import screens.CallbackContentLambda
import screens.CheckerRestartLambda
import screens.ComposeNodes
import app.remote.ui.ContentLambda
import screens.ContextActionLambda
import screens.ContextCallbackLambda
import screens.PromptRestartLambda
import app.remote.ui.ResourceString
import screens.ResourceStrings
import screens.UpdatePromptRecompose
import scroll.ScrollPosition
import scroll.ScrollPositionFactory
import selection.AnchorLambda
import selection.BoundaryFinder
import selection.LineIndexLambda
import selection.SelectionAnchor
import selection.SelectionRange
import selectioninfo.SelectableInfo
import semantics.SemanticsConfig
import semantics.SemanticsKey
import spline.SplineFloatDecay
import support.CommonUtils
import textlayout.LayoutResult
import textlayout.TextRanges
import texts.TextKit
import textstyle.TextAlignment
import textunits.TextUnits
import theme.AppColors
import theme.ButtonStyles
import theme.Dialogs
import uicore.Alignments
import uicore.EmptyModifier
import uicore.HorizontalAlignment
import uicore.Modifiers
import uicore.UiModifier
import units.DensityInfo
import units.DpValue
import versions.LibraryVersion

/**
 * Maps a primitive Java class to its wrapper class by the primitive's name; for example int gives
 * java.lang.Integer. Non-primitive classes are returned unchanged. The cast throws
 * ClassCastException if the receiver is not of the cast type.
 */
fun KClass<*>.toBoxedJavaClass(): Class<*> {
    val s = (this as kotlin.jvm.internal.d_2).a()
    return if (s.isPrimitive) {
        when (s.name) {
            "boolean" -> java.lang.Boolean::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            "void" -> java.lang.Void::class.java
            else -> s
        }
    } else s
}

fun KeyEvent.toKeyId(): Long = CommonUtils.keyOf(keyCode)

/**
 * The null branch returns the same value it tested, so the result is whatever props holds for key,
 * or null when there is no entry.
 */
fun SemanticsConfig.mapGetOrNull(key: SemanticsKey): Any? {
    val value = props.get(key)
    return if (value == null) null else value
}

// 2 for a key press, 1 for a key release, 0 for anything else.
fun KeyEvent.keyActionType(): Int {
    // Action 0 is treated as the press and action 1 as the release; any other action code falls
    // through to 0.
    val action = action
    if (action != 0) {
        if (action != 1) {
            return 0
        }
        return 1
    }
    return 2
}

/**
 * Both flags passed to the chained modifier are false here, unlike
 * applyClickModifierWithIndication.
 */
fun UiModifier.applyClickModifier(state: ScrollPosition): UiModifier =
    Modifiers.chain(this, androidx.compose.foundation.f(state, false, false))

// True when neither packed float has all exponent bits set.
fun isPackedNaN(packed: Long): Boolean {
    // Each 32-bit half keeps only its exponent bits and is then xored with the full mask, so a
    // half becomes zero exactly when all its exponent bits were set.
    val l2 = (packed and 0x7f8000007f800000L) xor 0x7f8000007f800000L
    // Subtracting one from each half and masking with the top bit of each half sets a flag only
    // for a half that was zero, so the whole result is zero when no half was zero.
    return (l2.inv() and (l2 - 4294967297L) and -9223372034707292160L) == 0L
}

/**
 * Clearing both sign bits before comparing makes the test ignore sign; this is the exact negation
 * of isPackedInfinite.
 */
fun isPackedFinite(packed: Long): Boolean =
    (packed and 0x7fffffff7fffffffL) != 9205357640488583168L

fun isPackedInfinite(packed: Long): Boolean =
    (packed and 0x7fffffff7fffffffL) == 9205357640488583168L

/**
 * Only indices 0 to 8 are checked, so an array shorter than nine entries throws
 * ArrayIndexOutOfBoundsException, and entries past index 8 are ignored.
 */
fun LongArray.isAllZeroes(): Boolean {
    for (i1 in 0..8) {
        if (this[i1] != 0L) return false
    }
    return true
}

/**
 * Reads in 8192-char chunks until read returns -1, and returns an empty string for an empty
 * reader. The reader is left open.
 */
fun Reader.readAllText(): String {
    val stringWriter = StringWriter()
    val strBuf = CharArray(8192)
    var amt = read(strBuf)
    while (amt >= 0) {
        stringWriter.write(strBuf, 0, amt)
        amt = read(strBuf)
    }
    return stringWriter.toString()
}

fun rememberScrollState(composer: GroupComposer): ScrollPosition {
    val inputs = arrayOfNulls<Any>(0)
    val saver = ScrollPosition.saver
    // The factory sits in this composer's remembered slot, so it is created once and reused on
    // later recompositions unless changed reports a difference.
    val changed = composer.changed(0)
    var factory = composer.rememberedValue()
    if (changed || factory === Slots.empty) {
        factory = ScrollPositionFactory(0, 2)
        composer.updateRememberedValue(factory)
    }
    @Suppress("UNCHECKED_CAST")
    return SaveableKit.rememberSaved(inputs, saver, factory as () -> Any?, composer, 0, 4) as ScrollPosition
}

/**
 * Rounds width and height separately and puts the width in the high 32 bits and the height in the
 * low 32 bits. For example, width 10.4 and height 3.6 give (10 shl 32) or 4. Masking the height
 * keeps a negative height from spilling into the high half.
 */
fun roundPackedSize(l: Long): Long {
    val x = Math.round(PackedSize.width(l))
    return (Math.round(PackedSize.height(l)).toLong() and 4294967295L) or (x.toLong() shl 32)
}

/**
 * Each parameter index owns one bit of pushedIntMask, so pushing the same index twice raises a
 * runtime error. Index i must stay below 32 for the mask.
 */
fun OperationArgs.pushIntArgument(i: Int, arg: Int) {
    val val1 = 1 shl i
    val pushed = this.pushedIntMask
    if ((pushed and val1) != 0) {
        RuntimeKit.composeRuntimeError("Already pushed argument ${this.currentOperation().intParamName(i)}")
    }
    this.pushedIntMask = val1 or pushed
    // Arguments of the current operation sit at the top of intArgs. With intArgsTop 10, intCount 3
    // and i 1, the value lands at index 8.
    this.intArgs[(this.intArgsTop - this.currentOperation().intCount) + i] = arg
}

/**
 * Same scheme as pushIntArgument, but with pushedObjectMask and objectArgs.
 */
fun OperationArgs.pushObjectArgument(i: Int, arg: Any?) {
    val val1 = 1 shl i
    val pushed = this.pushedObjectMask
    if ((pushed and val1) != 0) {
        RuntimeKit.composeRuntimeError("Already pushed argument ${this.currentOperation().objectParamName(i)}")
    }
    this.pushedObjectMask = val1 or pushed
    this.objectArgs[(this.objectArgsTop - this.currentOperation().objectCount) + i] = arg
}

fun UiModifier.applyClickModifierWithIndication(state: ScrollPosition, i1: Int): UiModifier =
    Modifiers.chain(this, androidx.compose.foundation.f(state, (i1 and 8) == 0, true))

/**
 * A null bundle writes nothing at all, not even a header, so readers must treat a missing field id
 * as absent.
 */
fun Parcel.writeBundleField(i1: Int, bundle: Bundle?) {
    if (bundle == null) return
    val sizedFieldStart = beginSizedField(i1)
    writeBundle(bundle)
    endSizedField(sizedFieldStart)
}

/**
 * i2 is passed through as the writeToParcel flags; a null parcelable writes no field.
 */
fun Parcel.writeParcelableField(i1: Int, parcelable: Parcelable?, i2: Int) {
    if (parcelable == null) return
    val sizedFieldStart = beginSizedField(i1)
    parcelable.writeToParcel(this, i2)
    endSizedField(sizedFieldStart)
}

fun Parcel.writeStringField(i1: Int, str: String?) {
    if (str == null) return
    val sizedFieldStart = beginSizedField(i1)
    writeString(str)
    endSizedField(sizedFieldStart)
}

/**
 * Layout is the element count, then for each element either 0 for null or the payload's byte
 * length followed by the payload.
 */
fun Parcel.writeParcelableArrayField(i1: Int, array: Array<Parcelable?>?, i2: Int) {
    if (array == null) return
    val sizedFieldStart = beginSizedField(i1)
    val i4 = array.size
    writeInt(i4)
    for (i5 in 0 until i4) {
        val parcelable = array[i5]
        if (parcelable == null) {
            writeInt(0)
        } else {
            val dataPosition = dataPosition()
            // This 1 is only a placeholder: after the payload is written, the position is rewound
            // and it is overwritten with the payload length, then restored to the end.
            writeInt(1)
            val dataPosition2 = dataPosition()
            parcelable.writeToParcel(this, i2)
            val dataPosition3 = dataPosition()
            setDataPosition(dataPosition)
            writeInt(dataPosition3 - dataPosition2)
            setDataPosition(dataPosition3)
        }
    }
    endSizedField(sizedFieldStart)
}

/**
 * Same element framing as writeParcelableArrayField, but every element is written with flags 0.
 */
fun Parcel.writeParcelableListField(i1: Int, list: List<Parcelable?>?) {
    if (list == null) return
    val sizedFieldStart = beginSizedField(i1)
    val size = list.size
    writeInt(size)
    for (i2 in 0 until size) {
        val parcelable = list[i2]
        if (parcelable == null) {
            writeInt(0)
        } else {
            val dataPosition = dataPosition()
            writeInt(1)
            val dataPosition2 = dataPosition()
            parcelable.writeToParcel(this, 0)
            val dataPosition3 = dataPosition()
            setDataPosition(dataPosition)
            writeInt(dataPosition3 - dataPosition2)
            setDataPosition(dataPosition3)
        }
    }
    endSizedField(sizedFieldStart)
}

fun Parcel.writeTwoShortsHeader(i1: Int, i2: Int) {
    // Packs i1 into the low 16 bits and i2 above them. For example, i1 5 and i2 8 give 0x00080005.
    writeInt(i1 or (i2 shl 16))
}

/**
 * Writes the field id with the upper 16 bits all set, then a zero length placeholder. It returns
 * the position just after that placeholder, which the caller must later pass to endSizedField.
 */
fun Parcel.beginSizedField(i1: Int): Int {
    writeInt(i1 or -65536)
    writeInt(0)
    return dataPosition()
}

/**
 * The length slot is the 4 bytes before fieldStart. For example, fieldStart 8 with the current
 * position at 20 writes 12 at position 4, then moves back to 20 so writing can continue.
 */
fun Parcel.endSizedField(fieldStart: Int) {
    val dataPosition = dataPosition()
    setDataPosition(fieldStart - 4)
    writeInt(dataPosition - fieldStart)
    setDataPosition(dataPosition)
}

/**
 * Stores the least significant byte first. For example, 0x01020304 becomes bytes 04 03 02 01
 * starting at offset. Four bytes from offset must fit in the array.
 */
fun ByteArray.writeIntLittleEndian(i: Int, offset: Int) {
    this[offset] = (i and 0xFF).toByte()
    this[offset + 1] = (i ushr 8 and 0xFF).toByte()
    this[offset + 2] = (i ushr 16 and 0xFF).toByte()
    this[offset + 3] = (i ushr 24 and 0xFF).toByte()
}

/**
 * Inverse of writeIntLittleEndian. Masking each byte with 0xFF stops sign extension of negative
 * bytes from overwriting higher bits.
 */
fun readIntLittleEndian(offset: Int, bytes: ByteArray): Int =
    (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

fun showUpdatePrompt(
    prompt: VersionGateState,
    onDismissOptional: () -> Unit,
    onOpenUpdate: (String) -> Unit,
    onExit: () -> Unit,
    modifier: UiModifier?,
    composer: GroupComposer,
    changed: Int,
) {
    composer.startRestartGroup(-1783788167)
    // Each parameter gets a 3-bit slot: 4 means changed and 2 means unchanged, shifted per
    // parameter position. The modifier slot is forced to a fixed value.
    val dirty = changed or
            (if (composer.changedInstance(prompt)) 4 else 2) or
            (if (composer.changedInstance(onDismissOptional)) 32 else 16) or
            (if (composer.changedInstance(onOpenUpdate)) 256 else 128) or
            (if (composer.changedInstance(onExit)) 2048 else 1024) or
            0x6000
    val restartModifier: UiModifier?
    if ((dirty and 0x2493) == 9362 && composer.isSkipping()) {
        composer.skipToGroupEnd()
        restartModifier = modifier
    } else {
        if (!prompt.visible) {
            // A hidden prompt closes its restart group here and returns early, so it registers its
            // own restart block and never reaches the common end of the function.
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = PromptRestartLambda(changed, 4, onOpenUpdate, onExit, prompt, onDismissOptional)
            }
            return
        }
        val info = prompt.info
        val insetViews = InsetsRegistry.views
        val padding = LayoutKit.asPadding(InsetsHolder.current(composer).contentInsets, composer)
        // Example: screenHeightDp 800 with top inset 24 and bottom inset 48 gives 800 - 24 - 48 -
        // 24 = 704.
        val available = (composer.consume(AndroidCompositionLocals_androidKt.a) as Configuration).screenHeightDp -
                padding.top() - padding.bottom() - 24
        // The optional dialog may use the free screen height, but never less than 160.
        val maxHeight = (SerialKindBase.coerceAtLeast(DpValue(available), DpValue(160f)) as DpValue).value
        // Ordinal 0 emits an empty group and shows nothing, 1 shows the dismissible dialog, 2
        // shows the blocking screen, and any other value throws.
        val ordinal = info.kind.ordinal
        val emptyModifier = EmptyModifier.instance
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    // The group is opened and closed before throwing, so the composer's group
                    // nesting stays balanced.
                    composer.startReplaceGroup(712923274)
                    composer.endGroup(false)
                    throw UnexpectedBranchException(0)
                }
                // Required update: full screen that only allows opening the update or exiting.
                composer.startReplaceGroup(626741986)
                // Shifting onExit's slot (bits 9 to 11) right by 6 moves it to the
                // second-parameter slot of the callee.
                MiscHelpers.backHandler(false, onExit, composer, (dirty shr 6) and 0x70, 1)
                val screenModifier = androidx.compose.foundation.layout.c_2.h(
                    LayoutKit.insetsPadding(
                        androidx.compose.foundation.a_2.b(
                            androidx.compose.foundation.layout.d_2.c,
                            AppColors.background,
                            Shapes.rectangle,
                        ),
                    ).applyClickModifierWithIndication(rememberScrollState(composer), 14),
                    32,
                )
                val centerHorizontally: HorizontalAlignment = Alignments.centerHorizontally
                val measureRule = ColumnPolicies.column(Arrangements.center, centerHorizontally, composer, 54)
                val keyHash = composer.compoundKeyHash
                val localMap = composer.currentLocalMap()
                val materialized = Modifiers.materialize(screenModifier, composer)
                val constructor = NodeFactories.constructor
                // Emits a layout node: a new node is created while inserting, otherwise the
                // existing one is reused. Then the measure policy, locals, key hash and modifier
                // are set on it in that order.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                RuntimeKit.setValue(NodeFactories.setMeasurePolicy, measureRule, composer)
                RuntimeKit.setValue(NodeFactories.setLocalMap, localMap, composer)
                val setKeyHash = NodeFactories.setKeyHash
                // The key hash is written only on insert or when it differs from the remembered
                // one, which avoids redundant updates.
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    ComposeNodes.applyKeyHash(keyHash, composer, keyHash, setKeyHash)
                }
                RuntimeKit.setValue(NodeFactories.setModifier, materialized, composer)
                val title = UpdateStrings.title
                TextKit.text(
                    ResourceStrings.resolve(title, composer), null, AppColors.title, TextUnits.sp(22), null, null,
                    null, 0L, null, TextAlignment(3), 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 130546,
                )
                LayoutKit.spacer(androidx.compose.foundation.layout.d_2.e(emptyModifier, 12), composer)
                val message = UpdateStrings.message
                TextKit.text(
                    ResourceStrings.resolve(message, composer), null, AppColors.body, 0L, null, null, null, 0L, null,
                    TextAlignment(3), 0L, 0, false, 0, 0, null, null, composer, 384, 0, 130554,
                )
                LayoutKit.spacer(androidx.compose.foundation.layout.d_2.e(emptyModifier, 28), composer)
                composer.startReplaceGroup(1183791352)
                // True when onOpenUpdate's slot reports changed. Together with a change of info,
                // this rebuilds the remembered open action so it never calls a stale callback or
                // shows stale info.
                val openChanged = (dirty and 0x380) == 256
                val shouldUpdate = composer.changedInstance(info) or openChanged
                var openAction = composer.rememberedValue()
                if (shouldUpdate || openAction === Slots.empty) {
                    openAction = OpenUpdateAction(onOpenUpdate, info, 0)
                    composer.updateRememberedValue(openAction)
                }
                @Suppress("UNCHECKED_CAST")
                val onOpen = openAction as () -> Unit
                composer.endGroup(false)
                Buttons.primaryButton(
                    onOpen, null, false, null, ButtonStyles.primaryColors(composer), null, ButtonStyles.border(true),
                    null, null, null, UpdateLabels.openUpdate, composer, 0, 942,
                )
                Buttons.textButton(
                    onExit, null, false, null, null, null, null, UpdateLabels.exit, composer,
                    (dirty shr 9) and 0xe, 1022,
                )
                // The true argument closes the emitted column node, and the following call closes
                // the replace group that was opened for this branch.
                composer.endGroup(true)
                composer.endGroup(false)
            } else {
                // Optional update: dismissible dialog.
                composer.startReplaceGroup(625842676)
                val versionPattern = UpdateStrings.versionPattern
                val version = info.version
                // The version is substituted into the resource string, and a null version becomes
                // an empty string.
                val titleText = ResourceStrings.resolve(
                    ResourceString(2131690801, MiscHelpers.singletonListOf(version ?: "")),
                    composer,
                )
                // maxHeight, with its 160 floor, is handed to this modifier for the dialog.
                val dialogModifier = androidx.compose.foundation.layout.d_2.g(emptyModifier, 0.0f, maxHeight, 1)
                Dialogs.alertDialog(
                    onDismissOptional,
                    titleText,
                    ComposableLambdas.remember(1977778717, CallbackContentLambda(onOpenUpdate, 10, info), composer),
                    dialogModifier,
                    null,
                    ComposableLambdas.remember(-1586577990, ActionLambda(onDismissOptional, 16), composer),
                    false,
                    ComposableLambdas.remember(-1113824112, ContentLambda(16, info), composer),
                    composer,
                    (dirty shr 3) and 0xe or 0xc30180,
                    80,
                )
                composer.endGroup(false)
            }
        } else {
            composer.startReplaceGroup(712922905)
            composer.endGroup(false)
        }
        // After real content is drawn, the restart lambda gets the empty modifier rather than the
        // caller's.
        restartModifier = emptyModifier
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // The block reruns this function with the same arguments when its scope is invalidated.
        scope.block = UpdatePromptRecompose(prompt, onDismissOptional, onOpenUpdate, onExit, restartModifier, changed)
    }
}

fun showUpdateCheckDialog(
    dlg: VersionGate,
    composer: GroupComposer,
    changed: Int,
) {
    composer.startRestartGroup(-1691646091)
    // Skips when dlg is unchanged, the caller reports no change, and the composer allows skipping.
    if ((((if (composer.changedInstance(dlg)) 4 else 2) or changed) and 3) == 2 && composer.isSkipping()) {
        composer.skipToGroupEnd()
    } else {
        // Collecting dlg.state means each new VersionGateState triggers recomposition of this
        // scope.
        val stateValue = RuntimeKit.collectAsState(dlg.state, composer)
        val context = composer.consume(AndroidCompositionLocals_androidKt.b) as Context
        val value = stateValue.getValue() as VersionGateState
        composer.startReplaceGroup(364275908)
        val dlgChanged = composer.changedInstance(dlg)
        var dismiss = composer.rememberedValue()
        val empty = Slots.empty
        // Each of the three callbacks is remembered in its own replace group, keyed by dlg or by
        // context. Their identity stays stable across recompositions, so the changedInstance
        // checks in showUpdatePrompt can report them unchanged.
        if (dlgChanged || dismiss === empty) {
            val reference = dlg::dismissOptional
            composer.updateRememberedValue(reference)
            dismiss = reference
        }
        @Suppress("UNCHECKED_CAST")
        val callbackBoolean = dismiss as () -> Unit
        composer.endGroup(false)
        composer.startReplaceGroup(364277494)
        val openContextChanged = composer.changedInstance(context)
        var open = composer.rememberedValue()
        if (openContextChanged || open === empty) {
            open = ContextCallbackLambda(context, 19)
            composer.updateRememberedValue(open)
        }
        @Suppress("UNCHECKED_CAST")
        val callbackString = open as (String) -> Unit
        composer.endGroup(false)
        composer.startReplaceGroup(364279440)
        val exitContextChanged = composer.changedInstance(context)
        var exit = composer.rememberedValue()
        if (exitContextChanged || exit === empty) {
            exit = ContextActionLambda(context, 4)
            composer.updateRememberedValue(exit)
        }
        @Suppress("UNCHECKED_CAST")
        val callbackUnit = exit as () -> Unit
        composer.endGroup(false)
        // Passing 0 as changed makes showUpdatePrompt work out all parameter changes itself.
        showUpdatePrompt(value, callbackBoolean, callbackString, callbackUnit, null, composer, 0)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = CheckerRestartLambda(changed, 7, dlg)
    }
}

fun buildTextRangeState(layout: SelectionLayout, finder: BoundaryFinder): SelectionRange {
    // A crossStatus of 1 is treated as a crossed (reversed) selection. This flag decides which
    // half of each boundary resolveOffset picks.
    val m1 = layout.crossStatus()
    val d1 = layout.info as SelectableInfo
    val z1 = m1 == 1
    return SelectionRange(
        resolveOffset(d1, z1, true, finder),
        resolveOffset(d1, z1, false, finder),
        z1,
    )
}

/**
 * The anchor for the handle being dragged is built lazily from its line and word context.
 * LazyThreadSafetyMode.NONE means each value is computed at most once per call, and only on the
 * paths that need it.
 */
fun resolveSelectionOffset(layout: SelectionLayout, info: SelectableInfo, previous: SelectionAnchor): SelectionAnchor {
    val c = info.rawEndOffset
    val b = info.rawStartOffset
    val b2 = layout.isStartHandle
    // i1 is the dragged handle's raw offset and i2 is the other end's.
    val i1 = if (b2) b else c
    val e1 = info.layoutResult as LayoutResult
    val d1 = info.rawPreviousOffset
    val mode = LazyThreadSafetyMode.NONE
    val h = lazy(mode, LineIndexLambda(info, i1))
    val i2 = if (b2) c else b
    val h1 = lazy(mode, AnchorLambda(info, i1, i2, layout, h))
    // An anchor from another selectable, by id, is not reused; the lazily built anchor is
    // returned.
    if (1L != previous.selectableId) return h1.value as SelectionAnchor
    // No movement since the previous raw offset keeps the previous anchor unchanged.
    if (i1 == d1) return previous
    val e2 = e1.lineForOffset(d1)
    // Moving to a different line than the previous offset also uses the lazily built anchor.
    if ((h.value as Number).toInt() != e2) return h1.value as SelectionAnchor
    val b3 = previous.offset
    val k1 = e1.wordBoundary(b3)
    // This branch is taken when there is no previous offset (-1) or the handle moved in one
    // direction. That direction is larger offsets normally and smaller offsets when exactly one of
    // "start after end" and "start handle" holds. b >= c && b > c is simply b > c.
    if (d1 == -1 || i1 != d1 && (if ((b >= c && b > c) xor b2) i1 < d1 else i1 > d1)) {
        val rangeZero = TextRanges.zero
        // If the previous anchor's offset lies strictly inside its word, a character anchor at i1
        // is returned. If it sits on either word edge, the lazily built anchor is returned
        // instead. For example, previous offset 5 within word 3..8 is interior.
        if (b3 != (k1 shr 32).toInt() && b3 != (4294967295L and k1).toInt()) {
            return info.anchorForOffset(i1)
        }
        return h1.value as SelectionAnchor
    }
    // Movement in the other direction always gives a plain character anchor at i1.
    return info.anchorForOffset(i1)
}

/**
 * Only the first four entries are combined, so all three arrays need at least four elements. out
 * may be the same array as left or right.
 */
fun xorVectors(left: LongArray, right: LongArray, out: LongArray) {
    out[0] = left[0] xor right[0]
    out[1] = left[1] xor right[1]
    out[2] = left[2] xor right[2]
    out[3] = left[3] xor right[3]
}

/**
 * The boundary is packed as two 32-bit halves. An uncrossed start (z1 false, z2 true) takes the
 * high half and an uncrossed end takes the low half; crossing swaps both.
 */
fun resolveOffset(m: SelectableInfo, z1: Boolean, z2: Boolean, finder: BoundaryFinder): SelectionAnchor {
    val a2: Long = finder.boundaryOf(m, if (z2) m.rawStartOffset else m.rawEndOffset)
    val j: Long
    if (z1 xor z2) {
        val rangeZero = TextRanges.zero
        j = a2 shr 32
    } else {
        val rangeZero = TextRanges.zero
        j = a2 and 4294967295L
    }
    return m.anchorForOffset(j.toInt())
}

fun buildSerialDescriptor(name: String, kind: SerialKindBase, vararg typeParameters: SerialDescriptor): RecordDescriptor {
    // Blank names are rejected first, then the class kind, so a blank class-kind name reports the
    // blank-name error.
    if (name.isBlank()) {
        throw IllegalArgumentException("Blank serial names are prohibited")
    }
    if (kind == StructureKinds.classKind) {
        throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
    }
    val builder = DescriptorBuilder(name)
    // The element count comes from a freshly created builder, and the type parameters are copied
    // into a list.
    return RecordDescriptor(name, kind, builder.elementNames.size, typeParameters.toList(), builder)
}

fun createLineOffset(anchor: SelectionAnchor, info: SelectableInfo, lineNumber: Int): SelectionAnchor {
    // The direction is looked up at lineNumber, which is also stored as the anchor's second value.
    // Only the selectable id is kept from the given anchor.
    val direction = (info.layoutResult as LayoutResult).directionAt(lineNumber)
    val originalValue = anchor.selectableId
    return SelectionAnchor(direction, lineNumber, originalValue)
}

fun checkStartEndRange(startIndex: Int, endIndex: Int, size: Int) {
    // Bounds are checked before order, so (2, 12, 10) throws IndexOutOfBoundsException while (5,
    // 3, 10) throws IllegalArgumentException. An empty range with startIndex equal to endIndex is
    // allowed.
    if (startIndex < 0 || endIndex > size) {
        throw IndexOutOfBoundsException("startIndex: $startIndex, endIndex: $endIndex, size: $size")
    }
    if (startIndex > endIndex) {
        throw IllegalArgumentException("startIndex: $startIndex > endIndex: $endIndex")
    }
}

fun checkFromToRange(fromIndex: Int, toIndex: Int, size: Int) {
    // Same checks and order as checkStartEndRange, with from/to wording in the messages.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

fun createComponentGroup(vararg components: (Any?) -> Comparable<*>?): SelectorComparator {
    // An empty selector list throws IllegalArgumentException from require.
    require(components.isNotEmpty())
    return SelectorComparator(1, components)
}

/**
 * Only entries 0 to 3 are copied; both arrays need at least four elements.
 */
fun copyMatrix4(src: LongArray, dst: LongArray) {
    dst[0] = src[0]
    dst[1] = src[1]
    dst[2] = src[2]
    dst[3] = src[3]
}

/**
 * Copies nine entries, so src needs at least 9 elements and dst at least offset + 9.
 */
fun copyMatrix9AtOffset(offset: Int, src: LongArray, dst: LongArray) {
    for (i2 in 0..8) {
        dst[offset + i2] = src[i2]
    }
}

/**
 * The component provides only LibraryVersion and has no dependencies. The sets are copied into new
 * HashSets before being handed to ComponentSpec.
 */
fun createSessionComponent(libraryName: String, version: String): ComponentSpec {
    val libraryVersion = LibraryVersion(libraryName, version)
    val provided = HashSet<Any>()
    val dependencies = HashSet<Any>()
    val events = HashSet<Any>()
    provided.add(QualifiedType.unqualified(LibraryVersion::class.java))
    val factory = ValueFactory(13, libraryVersion)
    return ComponentSpec(null, HashSet(provided), HashSet(dependencies), 0, 1, factory, events)
}

fun Context.createDeviceInfoComponent(): PlatformConfig {
    val defaults = DefaultConfig(7)
    applicationContext
    // The level query runs only on API 31 and above; older devices get 0.
    val level = if (Build.VERSION.SDK_INT >= 31) Api31Helper.instance.query(this) else 0
    val levelValue = ApiLevelValue(level)
    return PlatformConfig(defaults, levelValue)
}

fun encoderEncodeNullableSerializableElement(
    encoder: Encoder,
    serializer: KSerializer<Any?>,
    value: Any?,
) {
    // A nullable serializer handles null itself, so the value is passed straight through.
    if (serializer.descriptor.isNullable) {
        encoder.encodeSerializableValue(serializer, value)
        return
    }
    if (value == null) {
        encoder.encodeNull()
        return
    }
    // For a non-null value with a non-nullable serializer, a not-null mark comes first so decoders
    // can tell it apart from encodeNull.
    encoder.encodeNotNullMark()
    encoder.encodeSerializableValue(serializer, value)
}

fun escapeBytes(input: androidx.datastore.preferences.protobuf.h_2): String {
    val builder = StringBuilder(input.size())
    for (i1 in 0..<input.size()) {
        val b: Byte = input.a(i1)
        // Control characters, quotes and backslash get C-style short escapes.
        when (b) {
            7.toByte() -> builder.append("\\a")
            8.toByte() -> builder.append("\\b")
            9.toByte() -> builder.append("\\t")
            10.toByte() -> builder.append("\\n")
            11.toByte() -> builder.append("\\v")
            12.toByte() -> builder.append("\\f")
            13.toByte() -> builder.append("\\r")
            34.toByte() -> builder.append("\\\"")
            39.toByte() -> builder.append("\\'")
            92.toByte() -> builder.append("\\\\")
            else -> {
                // Bytes are signed, so values of 128 and above are negative, fail this range test
                // and go to the octal branch.
                if (b >= 32 && b <= 126) {
                    builder.append(b.toInt().toChar())
                } else {
                    // Octal escape of the byte.
                    builder.append('\\')
                    // The masks recover the unsigned bits: byte -1 gives "\377" and byte 1 gives
                    // "\001", always three digits.
                    builder.append(('0'.code + ((b.toInt() ushr 6) and 3)).toChar())
                    builder.append(('0'.code + ((b.toInt() ushr 3) and 7)).toChar())
                    builder.append(('0'.code + (b.toInt() and 7)).toChar())
                }
            }
        }
    }
    return builder.toString()
}

fun rememberInsetsState(composer: GroupComposer): DecayFlingBehavior {
    val motionScale = MotionDefaults.scale
    val density = composer.consume(UiLocals.density) as DensityInfo
    // The decay spec depends on the density value, so it is rebuilt when the density changes.
    val densityChanged = composer.changed(density.density())
    var spec = composer.rememberedValue()
    val empty = Slots.empty
    if (densityChanged || spec === empty) {
        val decay = SplineFloatDecay(density)
        spec = DecaySpec(decay)
        composer.updateRememberedValue(spec)
    }
    val decaySpec = spec as DecaySpec
    // The two remembered values are read in a fixed order from consecutive slots. The behavior is
    // rebuilt whenever the spec instance changes, and reordering these blocks would mix up the
    // slots.
    val specChanged = composer.changed(decaySpec as Any?)
    var behavior = composer.rememberedValue()
    if (specChanged || behavior === empty) {
        behavior = DecayFlingBehavior(decaySpec)
        composer.updateRememberedValue(behavior)
    }
    return behavior as DecayFlingBehavior
}

fun createComponentBuilder(libraryName: String, extractor: ContextExtractor): ComponentSpec {
    val interfaces = arrayOf<Class<*>>()
    val provided = HashSet<Any>()
    val dependencies = HashSet<Any>()
    val events = HashSet<Any>()
    provided.add(QualifiedType.unqualified(LibraryVersion::class.java))
    // interfaces is empty, so this loop adds nothing and LibraryVersion stays the only provided
    // type.
    for (type in interfaces) {
        CommonUtils.requireNonNull(type, "Null interface")
        provided.add(QualifiedType.unqualified(type))
    }
    val dependency = ComponentDependency.required(Context::class.java)
    // The check throws only if Context is among the provided types; with LibraryVersion alone it
    // passes.
    if (provided.contains(dependency.qualifiedInterface)) {
        throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
    }
    dependencies.add(dependency)
    // The factory receives libraryName and the extractor. The component declares Context as its
    // one required dependency.
    val factory = ContextFactory(libraryName, 14, extractor)
    return ComponentSpec(null, HashSet(provided), HashSet(dependencies), 0, 1, factory, events)
}

/**
 * Returns whatever a() gives for this receiver, with no boxing of primitives, unlike
 * toBoxedJavaClass.
 */
fun kotlin.jvm.internal.e_2.toJavaClass(): Class<*> = a()
