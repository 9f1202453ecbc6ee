/*
 * Starts the back camera for QR scanning: it waits for the camera provider, stores it in the
 * shared holder, then binds a preview and a QR analyzer to the lifecycle owner. The shared
 * cancellation flag is checked before setup and again before each scan result is delivered, so
 * nothing reaches the callbacks once it is set. Results move from the analysis executor to the
 * main executor, and any exception during setup runs the fallback instead.
 */
package app.login

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import app.scanner.QrCodeAnalyzer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class CameraStartTask(
    private val cancelled: AtomicBoolean,
    private val cameraFuture: ListenableFuture<ProcessCameraProvider>,
    private val resultHolder: Ref.ObjectRef<ProcessCameraProvider?>,
    private val executor: ExecutorService,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val mainExecutor: Executor,
    private val onSuccess: State<((QrCodeScanner.ScannedQrCode) -> Unit)?>,
    private val onError: State<((String) -> Unit)?>,
    private val fallback: State<() -> Unit>,
) : Runnable {
    override fun run() {
        if (cancelled.get()) {
            return
        }
        try {
            // get blocks until the provider is ready, so run must be on a thread that may wait; a
            // failed future throws and ends in the fallback.
            val provider = cameraFuture.get()
            resultHolder.element = provider
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .apply {
                    setAnalyzer(
                        executor,
                        QrCodeAnalyzer { result ->
                            // Deliver results on the main executor unless scanning was stopped.
                            mainExecutor.execute {
                                if (!cancelled.get()) {
                                    result.fold(
                                        { code -> onSuccess.value?.invoke(code) },
                                        { error -> onError.value?.invoke(error.message.orEmpty()) },
                                    )
                                }
                            }
                        },
                    )
                }
            provider.unbindAll()
            provider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysis,
            )
        } catch (ignored: Exception) {
            fallback.value.invoke()
        }
    }
}
