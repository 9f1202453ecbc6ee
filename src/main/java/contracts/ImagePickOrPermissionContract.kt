/*
 * Acts as a visual-media picker when kind is 0 and as a single-permission request for any other
 * kind. Picking tries the platform picker first, then an androidx picker activity, then a Google
 * Play services picker, then OPEN_DOCUMENT, and parseResult returns one Uri or null. A permission
 * request may be answered by getSynchronousResult without launching; otherwise parseResult returns
 * a Boolean. The input must have the type that matches kind, or the casts throw.
 */
package contracts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import java.util.LinkedHashSet

class ImagePickOrPermissionContract(private val kind: Int) : ActivityResultContract<Any?, Any?>() {
    override fun createIntent(context: Context, input: Any?): Intent {
        return when (kind) {
            0 -> {
                val request = input as PickVisualMediaRequest
                val i = Build.VERSION.SDK_INT
                // The platform PICK_IMAGES action is used on API 33 and up, or on API 30 to 32
                // when N1.Z_2.v() is at least 2; otherwise the code probes for installed picker
                // activities.
                if (i >= 33 || i >= 30 && N1.Z_2.v() >= 2) {
                    Intent("android.provider.action.PICK_IMAGES").apply { type = P3.a_2.b0(request.mediaType) }
                } else if (context.packageManager.resolveActivity(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), 1114112) != null) {
                    // This repeated lookup fetches the ResolveInfo, and pinning the package and
                    // class sends the intent to that one activity.
                    val resolveActivity = context.packageManager.resolveActivity(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), 1114112)
                        ?: throw IllegalStateException("Required value was null.")
                    val activityInfo = resolveActivity.activityInfo
                    Intent("androidx.activity.result.contract.action.PICK_IMAGES").apply {
                        setClassName(activityInfo.applicationInfo.packageName, activityInfo.name)
                        type = P3.a_2.b0(request.mediaType)
                    }
                } else if (context.packageManager.resolveActivity(Intent("com.google.android.gms.provider.action.PICK_IMAGES"), 1114112) != null) {
                    val resolveActivity = context.packageManager.resolveActivity(Intent("com.google.android.gms.provider.action.PICK_IMAGES"), 1114112)
                        ?: throw IllegalStateException("Required value was null.")
                    val activityInfo = resolveActivity.activityInfo
                    Intent("com.google.android.gms.provider.action.PICK_IMAGES").apply {
                        setClassName(activityInfo.applicationInfo.packageName, activityInfo.name)
                        type = P3.a_2.b0(request.mediaType)
                    }
                } else {
                    Intent("android.intent.action.OPEN_DOCUMENT").apply {
                        type = P3.a_2.b0(request.mediaType)
                        if (type == null) {
                            type = "*/*"
                            putExtra("android.intent.extra.MIME_TYPES", arrayOf("image/*", "video/*"))
                        }
                    }
                }
            }
            else -> {
                val permissions = arrayOf(input as String)
                Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
            }
        }
    }
    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? {
        when (kind) {
            0 -> {
                input as PickVisualMediaRequest
                return null
            }
            else -> return if (E1.h_2.b(context, input as String) == 0) SynchronousResult<Any?>(true) else null
        }
    }
    override fun parseResult(resultCode: Int, intent: Intent?): Any? {
        when (kind) {
            0 -> {
                // Any result code other than -1 counts as cancelled and yields null.
                val resultIntent = if (resultCode != -1) null else intent
                if (resultIntent == null) return null
                var uri = resultIntent.data
                // Without a data Uri, the clip data is searched. The LinkedHashSet keeps
                // first-seen order and drops duplicates, so the first clip item that has a Uri is
                // returned, or null if none has one.
                if (uri == null) {
                    val uris = LinkedHashSet<Uri>()
                    val data = resultIntent.data
                    if (data != null) uris.add(data)
                    val clipData = resultIntent.clipData
                    val uriList: List<Uri> = if (clipData == null && uris.isEmpty()) {
                        emptyList()
                    } else {
                        if (clipData != null) {
                            val itemCount = clipData.itemCount
                            for (index in 0 until itemCount) {
                                val itemUri = clipData.getItemAt(index).uri
                                if (itemUri != null) uris.add(itemUri)
                            }
                        }
                        ArrayList(uris)
                    }
                    uri = uriList.firstOrNull()
                }
                return uri
            }
            else -> {
                val result: Boolean
                // The result is true only when the result code is -1 and the grant-results array
                // holds at least one 0; a missing or empty array, or a cancelled result, gives
                // false.
                if (intent != null && resultCode == -1) {
                    val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    var granted = false
                    if (grantResults != null) {
                        for (grantResult in grantResults) {
                            if (grantResult == 0) { granted = true; break }
                        }
                    }
                    result = granted
                } else {
                    result = false
                }
                return result
            }
        }
    }
}
