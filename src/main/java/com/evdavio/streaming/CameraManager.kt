package com.evdavio.streaming

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.control.DeviceCapabilities
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * Manages CameraX for video capture.
 *
 * Features:
 * - Camera selection (front/back)
 * - Configurable resolution and frame rate
 * - YUV_420_888 frame capture, delivered as NV21 for encoding
 */
class CameraManager(private val context: Context) {

    companion object {
        private const val TAG = "CameraManager"

        // Resolution presets
        val RESOLUTION_1080P = Size(1920, 1080)
        val RESOLUTION_720P = Size(1280, 720)
        val RESOLUTION_480P = Size(854, 480)
        val RESOLUTION_4K = Size(3840, 2160)
    }

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: Camera? = null
    
    // Cached listener to avoid multiple registrations if start() is called again
    private var cameraStateObserver: Observer<CameraState>? = null

    /**
     * A single thread runs processFrame, so frames are converted one at a time. The shared
     * nv21Buffer and cropBuffer depend on that.
     */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    // Use cases are bound to this owner instead of the caller's lifecycle
    private val persistentLifecycleOwner = PersistentLifecycleOwner()

    // Track the last preview view to restore it when exiting headless mode
    private var lastPreviewViewRef: WeakReference<PreviewView>? = null

    // Configurable parameters
    var targetResolution: Size = RESOLUTION_1080P
    private var targetFrameRate: Int = 30
    private var useFrontCamera: Boolean = false
    private var targetRotation: Int = Surface.ROTATION_0

    // Error handling / auto-recovery
    private val cameraErrorCount = AtomicInteger(0)
    /**
     * Shared by binding retries and error recovery.
     */
    private val maxCameraRetries = 3
    /**
     * Rebinds are posted here because CameraX binding runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Callback for converted frames: NV21 data, width, height, timestamp
    @Volatile
    private var frameCallback: ((ByteArray, Int, Int, Long) -> Unit)? = null
    
    // Callback for camera errors (to notify SDK and update UI)
    var onCameraError: ((String) -> Unit)? = null

    // Headless mode - when true, preview is dropped but capture continues
    @Volatile
    var isHeadless: Boolean = false
        private set

    /**
     * Cached NV21 output, reallocated whenever the frame size changes.
     */
    private var nv21Buffer: ByteArray? = null
    private var nv21BufferWidth = 0
    private var nv21BufferHeight = 0

    // ==================== Virtual PTZ ====================

    @Volatile
    var isVirtualPTZEnabled: Boolean = false
        private set

    // Virtual pan/tilt position (0.0-1.0, center = 0.5)
    @Volatile
    var virtualPan: Double = 0.5
        private set

    @Volatile
    var virtualTilt: Double = 0.5
        private set

    // Headroom for diagnostics (updated during frame processing)
    @Volatile
    var virtualPTZHeadroomH: Int = 0
        private set

    @Volatile
    var virtualPTZHeadroomV: Int = 0
        private set

    var onPTZStateChanged: ((Boolean, Double, Double) -> Unit)? = null

    private var cropBuffer: ByteArray? = null
    private var cropBufferSize = 0
    private var hasLoggedFirstPTZFrame = false

    fun setTargetFrameRate(frameRate: Int) {
        targetFrameRate = frameRate
    }

    fun setTargetRotation(rotation: Int) {
        targetRotation = rotation
    }

    fun setUseFrontCamera(useFront: Boolean) {
        useFrontCamera = useFront
    }

    fun isUsingFrontCamera(): Boolean = useFrontCamera

    fun setFrameCallback(callback: (ByteArray, Int, Int, Long) -> Unit) {
        frameCallback = callback
    }

    /**
     * Enable or disable virtual PTZ.
     * When enabled: captures at 4K and crops to target resolution for encoding.
     */
    fun enableVirtualPTZ(enabled: Boolean) {
        // A repeated call with the same value skips the rebind and the state callback.
        if (enabled == isVirtualPTZEnabled) return
        isVirtualPTZEnabled = enabled
        
        if (enabled) {
            // Reset to center when enabling
            virtualPan = 0.5
            virtualTilt = 0.5
        }
        // Allows one crop summary log per enable.
        hasLoggedFirstPTZFrame = false
        
        // Re-bind camera with new capture resolution
        val previewView = getLastPreviewView()
        if (previewView != null) {
            mainHandler.post {
                bindCameraUseCases(persistentLifecycleOwner, previewView, isHeadless)
            }
        }
        
        onPTZStateChanged?.invoke(enabled, virtualPan, virtualTilt)
        Log.i(TAG, "Virtual PTZ ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Update virtual pan position (0.0=left, 1.0=right)
     */
    fun setVirtualPan(pan: Double) {
        // Out-of-range input is clamped, so 1.3 becomes 1.0. The value is stored even while PTZ is
        // disabled.
        virtualPan = pan.coerceIn(0.0, 1.0)
        onPTZStateChanged?.invoke(isVirtualPTZEnabled, virtualPan, virtualTilt)
    }

    /**
     * Update virtual tilt position (0.0=top, 1.0=bottom)
     */
    fun setVirtualTilt(tilt: Double) {
        virtualTilt = tilt.coerceIn(0.0, 1.0)
        onPTZStateChanged?.invoke(isVirtualPTZEnabled, virtualPan, virtualTilt)
    }

    /**
     * Update both pan and tilt simultaneously
     */
    fun setVirtualPanTilt(pan: Double, tilt: Double) {
        virtualPan = pan.coerceIn(0.0, 1.0)
        virtualTilt = tilt.coerceIn(0.0, 1.0)
        onPTZStateChanged?.invoke(isVirtualPTZEnabled, virtualPan, virtualTilt)
    }

    /**
     * Reset virtual PTZ to center position
     */
    fun resetVirtualPTZ() {
        virtualPan = 0.5
        virtualTilt = 0.5
        onPTZStateChanged?.invoke(isVirtualPTZEnabled, virtualPan, virtualTilt)
        Log.i(TAG, "Virtual PTZ reset to center")
    }

    /**
     * Get the effective PTZ capture resolution.
     * When Virtual PTZ is enabled, always capture at 4K for headroom.
     */
    private fun getPTZCaptureResolution(): Size {
        return RESOLUTION_4K
    }

    /**
     * Crop an NV21 frame to the configured [targetResolution] (no larger than the captured frame,
     * rounded down to even dimensions), positioned by the current pan/tilt within the captured frame.
     * Frames that already fit the target are returned unchanged.
     */
    private fun cropNv21Frame(nv21Data: ByteArray, fullWidth: Int, fullHeight: Int): Triple<ByteArray, Int, Int> {
        val targetW = targetResolution.width
        val targetH = targetResolution.height
        // Rounds down to an even size because NV21 chroma covers 2x2 pixel blocks. A target of
        // 1281x721 becomes 1280x720.
        val outputW = minOf(targetW, fullWidth) and 1.inv()
        val outputH = minOf(targetH, fullHeight) and 1.inv()

        // When the capture is no larger than the target in both dimensions, the input array and
        // its own size pass through with no crop.
        if (fullWidth <= outputW && fullHeight <= outputH) {
            return Triple(nv21Data, fullWidth, fullHeight)
        }

        // Headroom in capture pixels.
        val headroomH = fullWidth - outputW
        val headroomV = fullHeight - outputH

        // Pan moves the crop horizontally, tilt vertically; offsets are kept even
        // so the VU pairs stay aligned.
        val left = (headroomH * virtualPan).toInt() and 1.inv()
        val top = (headroomV * virtualTilt).toInt() and 1.inv()

        val clampedLeft = left.coerceIn(0, headroomH)
        val clampedTop = top.coerceIn(0, headroomV)

        // Persist headroom for diagnostics / UI progress indicator.
        virtualPTZHeadroomH = headroomH
        virtualPTZHeadroomV = headroomV

        // Output size is w*h*3/2. For 1280x720 that is 921600 Y bytes plus 460800 VU bytes,
        // 1382400 in all.
        val ySize = outputW * outputH
        val uvSize = outputW * (outputH / 2)
        val outputSize = ySize + uvSize
        // The crop buffer is reused, so the array handed to the frame callback is overwritten by
        // the next cropped frame. The callback must finish with it or copy it before returning.
        if (cropBuffer == null || cropBuffer!!.size != outputSize) {
            cropBuffer = ByteArray(outputSize)
            cropBufferSize = outputSize
        }
        val output = cropBuffer!!
        var dst = 0

        for (row in 0 until outputH) {
            val srcY = (clampedTop + row) * fullWidth + clampedLeft
            System.arraycopy(nv21Data, srcY, output, dst, outputW)
            dst += outputW
        }

        // The chroma plane of the captured frame starts right after its Y plane. Each VU row is
        // fullWidth bytes, so it uses the same stride as luma. Byte offset clampedLeft stays even,
        // so each copied row still starts with a V byte.
        val srcUvStart = fullWidth * fullHeight
        val uvRows = outputH / 2
        val clampedUvTop = clampedTop / 2
        for (row in 0 until uvRows) {
            val srcUv = srcUvStart + (clampedUvTop + row) * fullWidth + clampedLeft
            System.arraycopy(nv21Data, srcUv, output, dst, outputW)
            dst += outputW
        }

        if (!hasLoggedFirstPTZFrame) {
            hasLoggedFirstPTZFrame = true
            Log.i(TAG, "Virtual PTZ crop: capture=${fullWidth}x${fullHeight}, output=${outputW}x${outputH}, " +
                    "crop=($clampedLeft,$clampedTop), yPlaneSize=$srcUvStart, bufferSize=${nv21Data.size}, " +
                    "headroom=${headroomH}x${headroomV}, pan=${"%.2f".format(virtualPan)}, " +
                    "tilt=${"%.2f".format(virtualTilt)}")
        }

        return Triple(output, outputW, outputH)
    }

    /**
     * An absolute get that does not move the buffer position. Indexes outside [0, limit) read as
     * 0.
     */
    private fun safeGet(buffer: ByteBuffer, index: Int): Byte {
        return if (index in 0 until buffer.limit()) buffer.get(index) else 0
    }

    /**
     * Bind camera use cases with current configuration
     */
    @OptIn(ExperimentalCamera2Interop::class)
    private fun bindCameraUseCases(lifecycleOwner: LifecycleOwner, view: PreviewView?, headless: Boolean = false) {
        val provider = cameraProvider ?: return
        // Always unbind all previous use cases before re-binding
        provider.unbindAll()

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(
                if (useFrontCamera) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            )
            .build()

        // With Virtual PTZ, capture at 4K but target original resolution for output
        val captureResolution = if (isVirtualPTZEnabled) {
            val ptzCapture = getPTZCaptureResolution()
            Log.i(TAG, "Virtual PTZ: capturing at ${ptzCapture.width}x${ptzCapture.height}, " +
                    "target ${targetResolution.width}x${targetResolution.height}")
            ptzCapture
        } else {
            targetResolution
        }

        // Fixed AE frame rate range at the configured frame rate
        val validFps = Range(targetFrameRate, targetFrameRate)

        // Preview use case (skip in headless mode or if view is null)
        preview = if (!headless && view != null) {
            val previewBuilder = Preview.Builder()
                .setTargetResolution(targetResolution)
                .setTargetRotation(targetRotation)
            Camera2Interop.Extender(previewBuilder)
                .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, validFps)
            previewBuilder.build()
                .also {
                    it.setSurfaceProvider(view.surfaceProvider)
                }
        } else {
            null
        }

        // Image analysis for frame capture (at PTZ resolution)
        val analysisBuilder = ImageAnalysis.Builder()
            .setTargetResolution(captureResolution)
            .setTargetRotation(targetRotation)
            .setOutputImageRotationEnabled(true)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        Camera2Interop.Extender(analysisBuilder)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, validFps)
        imageAnalysis = analysisBuilder.build()
            .also { analysis ->
                analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                    processFrame(imageProxy)
                }
            }

        try {
            // Bind use cases to lifecycle
            camera = if (preview != null) {
                provider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview!!,
                    imageAnalysis!!
                )
            } else {
                provider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    imageAnalysis!!
                )
            }
            
            // isHeadless changes only after a successful bind. A failed bind keeps the previous
            // value.
            isHeadless = headless
            Log.i(TAG, "Camera bound successfully (headless=$headless)")
            
            // Reset error count on successful binding
            cameraErrorCount.set(0)
            
            // Monitor camera state for errors
            // Remove previous observer if exists
            val lastObserver = cameraStateObserver
            if (lastObserver != null) {
                camera?.cameraInfo?.cameraState?.removeObserver(lastObserver)
            }

            // Create new observer and bind it to the CURRENT lifecycle owner
            cameraStateObserver = Observer<CameraState> { state ->
                handleCameraState(state)
            }
            
            // Tied to lifecycleOwner, so the observer is removed when that owner reaches
            // DESTROYED.
            camera?.cameraInfo?.cameraState?.observe(lifecycleOwner, cameraStateObserver!!)

        } catch (e: Exception) {
            Log.e(TAG, "Camera binding failed: ${e.message}")
            handleCameraBindingFailure(e, headless)
        }
    }
    
    /**
     * Handle camera state changes and errors
     */
    private fun handleCameraState(state: CameraState) {
        when (state.type) {
            CameraState.Type.OPENING -> {
                state.error?.let { error ->
                    Log.w(TAG, "Camera opening with error: code=${error.code}")
                    // An in-use camera gets no recovery attempt. Only a fatal open error starts
                    // one.
                    when (error.code) {
                        CameraState.ERROR_CAMERA_IN_USE -> {
                            Log.w(TAG, "Camera in use - CameraX will retry automatically")
                        }
                        CameraState.ERROR_CAMERA_FATAL_ERROR -> {
                            Log.e(TAG, "Fatal camera error during open")
                            attemptCameraRecovery("Fatal error during camera open")
                        }
                        else -> Log.w(TAG, "Camera error during opening: ${error.code}")
                    }
                }
            }
            CameraState.Type.OPEN -> {
                // Camera successfully opened - reset error count
                if (cameraErrorCount.get() > 0) {
                    Log.i(TAG, "Camera recovered from error (retry count was ${cameraErrorCount.get()})")
                    cameraErrorCount.set(0)
                }
            }
            CameraState.Type.CLOSED -> {
                // Any error reported with CLOSED triggers a recovery attempt.
                state.error?.let { error ->
                    Log.e(TAG, "Camera closed with error: code=${error.code}")
                    attemptCameraRecovery("Camera closed with error: ${error.code}")
                }
            }
            else -> Unit
        }
    }
    
    /**
     * Handle camera binding failure with retry logic
     */
    private fun handleCameraBindingFailure(e: Exception, headless: Boolean) {
        // Shares its counter and limit with attemptCameraRecovery. The counter is reset only by a
        // successful bind or an OPEN state.
        val retryCount = cameraErrorCount.incrementAndGet()
        
        if (retryCount <= maxCameraRetries) {
            // Waits 2 s, 4 s, then 6 s. The fourth consecutive failure goes to onCameraError.
            val delayMs = 2000L * retryCount
            Log.w(TAG, "Camera binding failed, retrying ($retryCount/$maxCameraRetries)...")
            
            val view = getLastPreviewView()
            // The retry binds the same way as the failed bind. A retry with preview needs a live
            // preview view; without one, nothing is scheduled here.
            if (view != null || headless) {
                mainHandler.postDelayed({
                    bindCameraUseCases(persistentLifecycleOwner, view, headless)
                }, delayMs)
            }
        } else {
            onCameraError?.invoke("Camera binding failed: ${e.message}")
        }
    }
    
    /**
     * Attempt to recover from camera errors by re-binding after a delay.
     * Gives up and reports through [onCameraError] once the retry limit is exceeded.
     */
    private fun attemptCameraRecovery(reason: String) {
        val retryCount = cameraErrorCount.incrementAndGet()
        
        if (retryCount > maxCameraRetries) {
            Log.e(TAG, "Camera error recovery failed after $maxCameraRetries attempts: $reason")
            onCameraError?.invoke("Camera error: $reason (failed after $maxCameraRetries retries)")
            return
        }
        
        Log.w(TAG, "Attempting camera recovery ($retryCount/$maxCameraRetries): $reason")
        
        // Capture the preview view for the retry
        val view = getLastPreviewView()
        if (view == null) {
            Log.e(TAG, "Cannot recover camera - no preview view")
            onCameraError?.invoke("Camera error: Cannot recover - missing preview context")
            return
        }
        
        // Add an increasing delay before retry to avoid rapid retry loops
        val delayMs = 2000L * retryCount  // 2s, 4s, 6s between retries
        mainHandler.postDelayed({
             try {
                Log.i(TAG, "Re-binding camera after error recovery delay...")
                
                // Unbind everything first
                cameraProvider?.unbindAll()
                
                // Clear camera reference
                camera = null
                
                // Re-bind, keeping headless mode
                bindCameraUseCases(persistentLifecycleOwner, view, isHeadless)
                
            } catch (e: Exception) {
                Log.e(TAG, "Camera recovery failed: ${e.message}")
                onCameraError?.invoke("Camera recovery failed: ${e.message}")
            }
        }, delayMs)
    }
    
    /**
     * Preview view from the last start() call, if it is still alive
     */
    private fun getLastPreviewView(): PreviewView? = lastPreviewViewRef?.get()

    /**
     * Start camera capture with preview.
     * Use this when the camera preview is visible on screen.
     */
    fun start(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        lastPreviewViewRef = WeakReference(previewView)
        // Recreate executor if it was shut down during a previous release()
        if (cameraExecutor.isShutdown) {
            cameraExecutor = Executors.newSingleThreadExecutor()
        }
        
        // Ensure persistent lifecycle is started
        persistentLifecycleOwner.registry.currentState = Lifecycle.State.STARTED
        persistentLifecycleOwner.registry.currentState = Lifecycle.State.RESUMED

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // Binding happens on the main thread once the provider is ready. Until then
        // bindCameraUseCases returns without doing anything.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases(persistentLifecycleOwner, previewView)
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Switch to headless mode (no preview, background streaming)
     * Capture continues, but preview use case is removed to save CPU.
     */
    fun enterHeadlessMode() {
        // The flag flips only after the posted rebind succeeds, so a call made before that still
        // posts another rebind.
        if (isHeadless) return
        
        Log.i(TAG, "Entering headless mode (dropping preview, keeping capture)")
        // Re-bind with null view to skip Preview use case
        mainHandler.post {
            bindCameraUseCases(persistentLifecycleOwner, null, headless = true)
        }
    }

    /**
     * Restore from headless mode
     */
    fun exitHeadlessMode() {
        if (!isHeadless) return
        
        val view = getLastPreviewView() ?: run {
            Log.w(TAG, "Cannot exit headless mode - no preview view available")
            return
        }
        
        Log.i(TAG, "Exiting headless mode (restoring preview)")
        // Re-bind with valid view to restore Preview use case
        mainHandler.post {
            bindCameraUseCases(persistentLifecycleOwner, view, headless = false)
        }
    }

    /**
     * Stop camera capture and unbind use cases (does NOT release resources)
     */
    fun stop() {
        cameraProvider?.unbindAll()
        camera = null

        // Only lowers the state. An owner that was never started stays where it is.
        if (persistentLifecycleOwner.registry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
             persistentLifecycleOwner.registry.currentState = Lifecycle.State.CREATED
        }
    }

    /**
     * Release all resources: stops capture, destroys the lifecycle, shuts down
     * cameraExecutor and drops cached buffers.
     * For streaming start/stop, use stop() instead.
     */
    fun release() {
        stop()
        if (persistentLifecycleOwner.registry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // DESTROYED is the final lifecycle state. Observers tied to this owner are removed.
            persistentLifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        }
        cameraExecutor.shutdown()
        lastPreviewViewRef?.clear()
        lastPreviewViewRef = null
        nv21Buffer = null
        cropBuffer = null
        cameraStateObserver = null
    }

    /**
     * Switch between front and back camera
     */
    fun switchCamera(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        useFrontCamera = !useFrontCamera
        start(lifecycleOwner, previewView)
    }

    /**
     * Convert a camera frame to NV21 (cropped when virtual PTZ is on) and pass it to the frame callback
     */
    private fun processFrame(imageProxy: ImageProxy) {
        // Read once so the whole frame uses a single callback, even if it is replaced meanwhile.
        val callback = frameCallback
        // With no callback the image is still closed. Otherwise the analyzer would not deliver
        // further frames.
        if (callback == null) {
            imageProxy.close()
            return
        }

        try {
            // Convert YUV_420_888 to NV21 format expected by encoder
            val nv21 = yuv420888ToNv21(imageProxy)

            if (isVirtualPTZEnabled) {
                val (croppedBytes, outW, outH) = cropNv21Frame(nv21, imageProxy.width, imageProxy.height)
                callback(
                    croppedBytes,
                    outW,
                    outH,
                    imageProxy.imageInfo.timestamp
                )
            } else {
                callback(
                    nv21,
                    imageProxy.width,
                    imageProxy.height,
                    imageProxy.imageInfo.timestamp
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Frame processing error: ${e.javaClass.simpleName}: ${e.message}", e)
        } finally {
            // Always closes the image, even after a failed conversion. A failed frame is only
            // logged and dropped.
            imageProxy.close()
        }
    }

    /**
     * Convert YUV_420_888 Image to NV21 byte array
     *
     * YUV_420_888 can have various layouts depending on chroma plane pixel strides.
     * This function handles interleaved (pixelStride=2) and other chroma layouts.
     * The returned array is reused between frames of the same size.
     */
    @OptIn(ExperimentalGetImage::class)
    private fun yuv420888ToNv21(image: ImageProxy): ByteArray {
        val rawImage = image.image ?: throw IllegalStateException("Image is null")

        val bufferWidth = rawImage.width
        val bufferHeight = rawImage.height

        val planes = rawImage.planes
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]

        // NV21 output is a full Y plane plus a half-height VU plane. For 1920x1080 that is 3110400
        // bytes.
        val outputSize = bufferWidth * bufferHeight * 3 / 2
        // Reuse buffer to reduce GC pressure unless dimensions change.
        val nv21 = if (nv21Buffer == null ||
            nv21BufferWidth != bufferWidth ||
            nv21BufferHeight != bufferHeight ||
            nv21Buffer?.size != outputSize
        ) {
            ByteArray(outputSize).also {
                nv21Buffer = it
                nv21BufferWidth = bufferWidth
                nv21BufferHeight = bufferHeight
            }
        } else {
            nv21Buffer!!
        }

        copyLumaPlane(yPlane, bufferWidth, bufferHeight, nv21)
        copyChromaPlanes(uPlane, vPlane, bufferWidth, bufferHeight, nv21)

        return nv21
    }

    private fun copyLumaPlane(
        plane: Image.Plane,
        width: Int,
        height: Int,
        output: ByteArray
    ) {
        // duplicate() to avoid moving the original buffer's position
        val buffer = plane.buffer.duplicate()
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val bufferSize = buffer.limit()

        // Fast path for pixelStride == 1: bulk copy row by row.
        if (pixelStride == 1) {
            for (row in 0 until height) {
                // rowStride can exceed width because of row padding, so rows are copied one by
                // one. Row bytes past the buffer limit become zero.
                val rowStart = row * rowStride
                val outStart = row * width
                if (rowStart >= bufferSize) {
                    // Fill remaining with zeros if buffer is short
                    java.util.Arrays.fill(output, outStart, outStart + width, 0.toByte())
                    continue
                }
                val safeCopy = min(width, bufferSize - rowStart)
                buffer.position(rowStart)
                buffer.get(output, outStart, safeCopy)
                if (safeCopy < width) {
                    java.util.Arrays.fill(output, outStart + safeCopy, outStart + width, 0.toByte())
                }
            }
            return
        }

        // Slow path for pixelStride > 1.
        for (row in 0 until height) {
            val rowStart = row * rowStride
            val outStart = row * width
            for (col in 0 until width) {
                val srcIndex = rowStart + col * pixelStride
                output[outStart + col] = safeGet(buffer, srcIndex)
            }
        }
    }

    private fun copyChromaPlanes(
        uPlane: Image.Plane,
        vPlane: Image.Plane,
        width: Int,
        height: Int,
        output: ByteArray
    ) {
        val chromaHeight = height / 2
        val chromaWidth = width / 2
        var destIndex = width * height

        // duplicate() to avoid moving the original buffers' positions
        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()

        // Fast path for interleaved chroma (pixelStride == 2): the V plane already holds VU pairs.
        val pixelStrideU = uPlane.pixelStride
        val pixelStrideV = vPlane.pixelStride
        if (pixelStrideU == 2 && pixelStrideV == 2) {
            // NV21 expects V then U in the interleaved plane.
            for (row in 0 until chromaHeight) {
                val outRowStart = destIndex + row * width
                val vRowStart = row * vPlane.rowStride
                val uRowStart = row * uPlane.rowStride

                val vRemaining = vBuffer.limit() - vRowStart
                val safeCopy = min(width, if (vRemaining < 0) 0 else vRemaining)

                if (safeCopy > 0) {
                    vBuffer.position(vRowStart)
                    vBuffer.get(output, outRowStart, safeCopy)
                }

                // Fill the pairs the bulk copy could not reach
                var outIndex = outRowStart + (safeCopy / 2) * 2
                for (col in safeCopy / 2 until chromaWidth) {
                    output[outIndex] = safeGet(vBuffer, vRowStart + col * pixelStrideV)
                    output[outIndex + 1] = safeGet(uBuffer, uRowStart + col * pixelStrideU)
                    outIndex += 2
                }
            }
            return
        }

        // Generic path for non-standard strides.
        for (row in 0 until chromaHeight) {
            val uRowStart = row * uPlane.rowStride
            val vRowStart = row * vPlane.rowStride
            for (col in 0 until chromaWidth) {
                val uIndex = uRowStart + col * uPlane.pixelStride
                val vIndex = vRowStart + col * vPlane.pixelStride
                output[destIndex++] = safeGet(vBuffer, vIndex)
                output[destIndex++] = safeGet(uBuffer, uIndex)
            }
        }
    }

    /**
     * Turn torch on/off (only if the camera has a flash unit)
     */
    fun setTorch(enabled: Boolean) {
        val cam = camera ?: return
        if (!cam.cameraInfo.hasFlashUnit()) return
        cam.cameraControl.enableTorch(enabled)
        Log.d(TAG, "Torch set to $enabled")
    }

    /**
     * Toggle torch
     * Returns new state
     */
    fun toggleTorch(): Boolean {
        val cam = camera ?: return false
        // Torch state 1 is TorchState.ON. The returned value is the requested state, applied
        // asynchronously.
        val currentState = cam.cameraInfo.torchState.value == 1
        val newState = !currentState
        cam.cameraControl.enableTorch(newState)
        return newState
    }

    /**
     * Set camera zoom ratio
     * @param ratio Zoom ratio, clamped to the camera's supported range
     */
    fun setZoom(ratio: Float) {
        val cam = camera ?: return
        val zoomState = cam.cameraInfo.zoomState.value
            ?: return
        val clampedRatio = ratio.coerceIn(
            zoomState.minZoomRatio, zoomState.maxZoomRatio
        )
        cam.cameraControl.setZoomRatio(clampedRatio)
        Log.d(TAG, "Zoom set to $clampedRatio")
    }

    /**
     * Get current zoom ratio
     */
    fun getZoom(): Float {
        return camera?.cameraInfo?.zoomState?.value
            ?.zoomRatio ?: 1.0f
    }

    /**
     * Check if torch is available
     */
    fun hasTorch(): Boolean {
        return camera?.cameraInfo?.hasFlashUnit() ?: false
    }

    /**
     * Check if torch is currently on
     */
    fun isTorchOn(): Boolean {
        return camera?.cameraInfo?.torchState?.value == 1
    }

    /**
     * Get current exposure compensation in EV.
     */
    fun getExposureCompensation(): Float {
        val cam = camera ?: return 0f
        val exposureState = cam.cameraInfo.exposureState
        val index = exposureState.exposureCompensationIndex
        val step = exposureState.exposureCompensationStep.toFloat()
        // EV is index times step. Index 2 with step 1/3 gives about 0.67 EV.
        return index * step
    }

    /**
     * Set exposure compensation
     * @param ev Compensation in EV (exposure value)
     */
    fun setExposureCompensation(ev: Float) {
        val cam = camera ?: return
        val exposureState = cam.cameraInfo.exposureState
        if (!exposureState.isExposureCompensationSupported) {
            Log.w(TAG, "Exposure compensation not supported")
            return
        }
        
        val range = exposureState.exposureCompensationRange
        val step = exposureState.exposureCompensationStep.toFloat()
        // toInt truncates toward zero. With step 1/3, 0.9 EV gives index 2 and -0.5 EV gives index
        // -1, before clamping to the supported range.
        val index = (ev / step).toInt()
        val clampedIndex = index.coerceIn(range.lower, range.upper)
        
        cam.cameraControl.setExposureCompensationIndex(clampedIndex)
        Log.d(TAG, "Exposure compensation set to index $clampedIndex (value: $ev EV)")
    }

    /**
     * Enable or disable autofocus
     */
    fun setAutofocusEnabled(enabled: Boolean) {
        val cam = camera ?: return
        
        if (enabled) {
            cam.cameraControl.cancelFocusAndMetering() // Cancel manual focus
        } else {
            // Lock focus at the center point
            val afPoint = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(0.5f, 0.5f)
            val action = FocusMeteringAction.Builder(afPoint, FocusMeteringAction.FLAG_AF)
                .disableAutoCancel() // Keep manual focus
                .build()
            cam.cameraControl.startFocusAndMetering(action)
        }
        Log.d(TAG, "Autofocus enabled: $enabled")
    }

    /**
     * Get supported camera capabilities
     */
    fun getCapabilities(): DeviceCapabilities {
        // With no bound camera, every field has its default value.
        val cam = camera ?: return DeviceCapabilities()
        val zoomState = cam.cameraInfo.zoomState.value
        val exposureState = cam.cameraInfo.exposureState

        val minZoom = zoomState?.minZoomRatio ?: 1.0f
        // 1.0 to 10.0 is reported until the camera has a zoom state.
        val maxZoom = zoomState?.maxZoomRatio ?: 10.0f

        val minEv: Float
        val maxEv: Float
        if (exposureState.isExposureCompensationSupported) {
             val range = exposureState.exposureCompensationRange
             val step = exposureState.exposureCompensationStep.toFloat()
             minEv = range.lower * step
             maxEv = range.upper * step
        } else {
             minEv = 0f
             maxEv = 0f
        }

        val hasTorch = cam.cameraInfo.hasFlashUnit()

        // Available lenses
        val cameraList = ArrayList<String>()
        
        cameraProvider?.let { provider ->
            try {
                if (provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    cameraList.add("back")
                }
                if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    cameraList.add("front")
                }
            } catch (e: Exception) {
                // Fallback
                cameraList.add("back")
            }
        }
        
        // Arguments are positional and must match the constructor order.
        return DeviceCapabilities(
            minZoom,
            maxZoom,
            minEv,
            maxEv,
            50, // Fixed ISO range
            3200,
            hasTorch,
            true,
            listOf("auto"),
            cameraList,
            true,
            // Virtual PTZ
            isVirtualPTZEnabled,
            virtualPan,
            virtualTilt,
            virtualPTZHeadroomH,
            virtualPTZHeadroomV
        )
    }

    /**
     * Focus at a specific point (normalized 0.0-1.0 coordinates)
     */
    fun setFocusPoint(x: Float, y: Float) {
        val cam = camera ?: return
        // x and y are normalised 0..1 by the 1x1 factory. AF and AE return to automatic after 3 s.
        val afPoint = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(x, y)
        val action = FocusMeteringAction.Builder(
            afPoint, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
        )
            .setAutoCancelDuration(3, TimeUnit.SECONDS) // Auto-cancel after 3s
            .build()
        cam.cameraControl.startFocusAndMetering(action)
        Log.d(TAG, "Focus point set to ($x, $y)")
    }
    
    // ==================== Manual Camera Controls ====================
    
    /**
     * Get actual capture resolution being used
     * May differ from target if camera doesn't support the requested resolution
     */
    fun getCaptureResolution(): Size? {
        // Null until analysis is bound. Under virtual PTZ this is the capture size, while frames
        // sent on are cropped to targetResolution.
        return imageAnalysis?.resolutionInfo?.resolution
    }
    
    /**
     * Get current active resolution
     */
    fun getCurrentResolution(): Size? {
        // ImageAnalysis controls the encoder frame size
        val resolution = imageAnalysis?.resolutionInfo?.resolution
        return resolution
    }
    
}
