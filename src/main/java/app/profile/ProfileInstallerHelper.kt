/*
 * Several separate helpers share one class. It builds ResourceImpl instances from ResourceParams,
 * handles profile-install callbacks by logging result codes under the ProfileInstaller tag, wraps
 * camcorder profile lookups and rewraps registrar components. Its companion adds stateless math
 * and font helpers: piecewise-linear interpolation over sorted tables, typeface creation, and a
 * multiply-and-shift loop over 32-bit chunks. The constructors differ only in the kind they store
 * and the work they run on creation. No method reads kind or any other shared state, so calls can
 * come in any order.
 */
package app.profile

import android.content.Context
import android.graphics.Typeface
import android.media.CamcorderProfile
import android.util.Log
import app.buffer.ProfileBuffer
import app.components.ComponentInfo
import app.coroutines.CoroutineScopeFactory
import app.dispatch.ComponentWrapper
import app.factory.ResourceFactory
import app.font.FontCategory
import app.install.InstallCallback
import app.install.ProfileFile
import app.params.ResourceParams
import app.query.ProfileQuery
import app.resource.Resource
import app.resource.ResourceProvider
import app.resource.impl.ResourceImpl
import com.google.firebase.components.ComponentRegistrar
import snapshots.ActionCallbackLambda
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class ProfileInstallerHelper : ResourceFactory, ProfileQuery, InstallCallback, ResourceProvider {

    val kind: Int

    constructor(marker: Byte, kind: Int) {
        this.kind = kind
    }

    constructor(modulus: Int) {
        kind = 13
        // Builds powMod values for the bit chunks of modulus - 2; the table is not kept.
        val map = HashMap<Int, Int>()
        val k = modulus - 2
        val bits = 32 - Integer.numberOfLeadingZeros(k)
        val seed = CoroutineScopeFactory.seedFor(-modulus)

        // For modulus 200, k is 198, binary 11000110, so bits is 8. At i = 7, p1 is 64. p2 is 70
        // because bit 7 is set and the low seven bits of 198 are 70. The map therefore gets
        // entries for 64 and 70 only.
        for (i in 1 until bits) {
            val p1 = 1 shl (i - 1)
            // Only exponents of at least 64 are computed, and each only once. Any k below 128
            // gives at most 7 bits, which keeps both p1 and p2 under 64, so for such moduli the
            // loop computes nothing.
            if (p1 >= 64 && !map.containsKey(p1)) {
                map.put(p1, powMod(modulus, seed, p1))
            }
            if (k and (1 shl i) != 0) {
                // p2 is the part of k below bit i, and it is taken only when bit i itself is set.
                val p2 = k and ((1 shl i) - 1)
                if (p2 >= 64 && !map.containsKey(p2)) {
                    map.put(p2, powMod(modulus, seed, p2))
                }
            }
        }
    }

    constructor() {
        kind = 8
        ProfileBuffer(16)
    }

    /**
     * Each params field is cast. context, name and callback must be non-null and of the cast
     * types, otherwise the cast throws.
     */
    override fun create(params: ResourceParams): Resource = ResourceImpl(
        params.context as Context,
        params.name as String,
        params.callback as ActionCallbackLambda,
        params.useNoBackupDirectory,
        params.allowDataLossOnRecovery,
    )

    override fun onSkipped(profile: ProfileFile?, skipped: Boolean) {
    }

    /**
     * No profile is ever reported as skipped, and onSkipped ignores what it is given.
     */
    override fun isSkipped(profile: ProfileFile?): Boolean = false

    override fun logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun logResult(resultCode: Int, throwable: Any?) {
        val message = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 go to Log.e with the throwable, which must be a Throwable or null for
        // the cast to pass. Every other code goes to Log.d without it, including unknown codes,
        // whose message is empty.
        if (resultCode == 6 ||
            resultCode == 7 ||
            resultCode == 8
        ) {
            Log.e("ProfileInstaller", message, throwable as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
    }

    /**
     * This and hasProfile delegate straight to the CamcorderProfile statics with the same
     * arguments.
     */
    fun getProfile(cameraId: Int, quality: Int): CamcorderProfile? {
        return CamcorderProfile.get(cameraId, quality)
    }

    fun hasProfile(cameraId: Int, quality: Int): Boolean {
        return CamcorderProfile.hasProfile(cameraId, quality)
    }

    fun wrapComponents(registrar: ComponentRegistrar): List<ComponentInfo> {
        val out = mutableListOf<ComponentInfo>()
        // A component without a name is added unchanged. A named one is rebuilt with every field
        // kept except the target, which becomes a ComponentWrapper holding the name and the
        // original component. The output keeps the registrar's order.
        registrar.components.forEach { component ->
            var value = component
            val name = value.name
            if (name != null) {
                val target = ComponentWrapper(name, 22, value)
                value = ComponentInfo(
                    name,
                    value.providedInterfaces,
                    value.dependencies,
                    value.instantiation,
                    value.type,
                    target,
                    value.publishedEvents,
                )
            }
            out.add(value)
        }
        return out
    }

    companion object {
        /**
         * xValues must be sorted ascending, non-empty and no longer than yValues, because
         * binarySearch and the index lookups depend on it. Negative v mirrors the curve: the
         * lookup uses the absolute value and the result takes v's sign, so v = 0 always gives 0.
         */
        fun interpolate(v: Float, xValues: FloatArray, yValues: FloatArray): Float {
            val absV = abs(v)
            val signum = sign(v)
            val found = java.util.Arrays.binarySearch(xValues, absV)
            if (found >= 0) {
                return yValues[found] * signum
            } else {
                // With xValues [1, 2], yValues [10, 20] and v = -1.5, binarySearch returns -2, so
                // insertion is 1 and lower is 0.
                val insertion = -(found + 1)
                val lower = insertion - 1
                var res: Float

                // Past the last x, the result extends the line from the origin through the last
                // point. v is used directly here, so the sign is already applied. For example, v =
                // 4 gives 20 / 2 * 4 = 40.
                if (lower >= xValues.size - 1) {
                    val startX = xValues[xValues.size - 1]
                    val startY = yValues[xValues.size - 1]
                    return if (startX == 0.0f) {
                        0.0f
                    } else {
                        startY / startX * v
                    }
                } else {
                    val startX: Float
                    val endX: Float
                    val startY: Float
                    val endY: Float
                    if (lower != -1) {
                        startX = xValues[lower]
                        endX = xValues[insertion]
                        startY = yValues[lower]
                        endY = yValues[insertion]
                    } else {
                        // Below the first x, interpolation starts from (0, 0), so v = 0.5 gives 5.
                        startX = 0.0f
                        endX = xValues[0]
                        startY = 0.0f
                        endY = yValues[0]
                    }
                    // Equal endpoints give frac 0 instead of dividing by zero, and the clamp keeps
                    // frac within 0 to 1. For v = -1.5, frac is 0.5 and res is 15, so the method
                    // returns -15.
                    val frac = if (startX == endX) {
                        0.0f
                    } else {
                        (absV - startX) / (endX - startX)
                    }
                    val clamped = max(0.0f, min(1.0f, frac))
                    res = startY + clamped * (endY - startY)
                }
                return res * signum
            }
        }

        fun createTypeface(familyName: String?, weightClass: FontCategory, slant: Int): Typeface {
            // A nonzero slant always uses the weighted create, italic only when slant is 1. Slant
            // 0 returns Typeface.DEFAULT only for Normal weight with a null or empty family.
            // Otherwise it makes the same weighted call with italic off.
            val baseTypeface = if (slant != 0) {
                Typeface.create(if (familyName == null) Typeface.DEFAULT else Typeface.create(familyName, 0), weightClass.weight, slant == 1)
            } else {
                if (weightClass == FontCategory.Normal && (familyName == null || familyName.length == 0)) {
                    Typeface.DEFAULT
                } else {
                    Typeface.create(if (familyName == null) Typeface.DEFAULT else Typeface.create(familyName, 0), weightClass.weight, slant == 1)
                }
            }

            return baseTypeface
        }

        fun powMod(modulus: Int, factor: Int, bits: Int): Int {
            var result = 1
            var p = bits

            // Each full 32-bit round multiplies factor by result with Int wraparound and
            // zero-extends the product. It then multiplies by modulus, which is sign-extended to
            // Long, adds result and keeps the high 32 bits.
            while (p >= 32) {
                result = ((factor * result).toUnsigned() * modulus + result).ushr(32).toInt()
                p -= 32
            }

            // bits of 0 or below returns 1 untouched, and bits of 64 returns after exactly two
            // rounds.
            if (p <= 0) return result

            // The leftover 1 to 31 bits repeat the step with a p-bit mask and shift. For bits =
            // 70, two rounds run, then one step with p = 6 and mask 63.
            val mask = (1 shl p) - 1
            val maskedBase = (factor * result and mask).toUnsigned()
            return (maskedBase * modulus + result).ushr(p).toInt()
        }
    }

}

// Zero-extends an Int to a Long.
private fun Int.toUnsigned(): Long = this.toLong() and 0xFFFFFFFFL
