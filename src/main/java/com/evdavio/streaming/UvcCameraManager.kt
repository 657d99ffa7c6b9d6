package com.evdavio.streaming

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import com.herohan.uvcapp.CameraException
import com.herohan.uvcapp.CameraHelper
import com.herohan.uvcapp.ICameraHelper
import com.serenegiant.usb.IFrameCallback
import java.lang.ref.WeakReference

class UvcCameraManager(private val context: Context) {

    companion object {
        private const val TAG = "UvcCameraManager"
    }

    private var cameraHelper: ICameraHelper? = null
    private var currentDevice: UsbDevice? = null
    @Volatile
    var isStreaming: Boolean = false
        private set

    /**
     * Callback invoked with each UVC frame.
     * Parameters: (yuvBytes, width, height, presentationTimeNs)
     * The byte array is reused between frames; copy it inside the
     * lambda if you intend to queue on another thread.
     */
    @Volatile
    private var frameCallback: ((ByteArray, Int, Int, Long) -> Unit)? = null

    var onCameraConnected: ((UsbDevice) -> Unit)? = null
    var onCameraDisconnected: (() -> Unit)? = null
    /**
     * Target capture resolution, used to pick the closest supported size.
     */
    private var targetWidth: Int = 1920
    private var targetHeight: Int = 1080
    private var preferredSourceFormat: String = "nv21"
    var onCameraError: ((String) -> Unit)? = null

    /** Weak reference to the preview TextureView – cleared on release. */
    private var previewTextureRef: java.lang.ref.WeakReference<TextureView>? = null

    /**
     * Reusable buffer for frame data.
     * The UVC library provides a ByteBuffer that we copy
     * into this array. Allocated lazily on first frame, reused after.
     */
    private var frameBuffer: ByteArray? = null
    private var frameBufferSize = 0

    /** Surface last registered with the camera for preview. */
    private var previewSurface: Surface? = null

    private val stateCallback = object : ICameraHelper.StateCallback {
        override fun onAttach(device: UsbDevice) {
            Log.i(TAG, "UVC device attached: ${device.productName ?: device.deviceName}")
            // Every attached device is selected, which leads to onDeviceOpen and then opening the
            // camera.
            cameraHelper?.selectDevice(device)
        }

        override fun onDeviceOpen(device: UsbDevice, isFirstOpen: Boolean) {
            Log.i(TAG, "USB device opened: ${device.productName ?: device.deviceName} (firstOpen=$isFirstOpen)")
            // The device is recorded here so that onDetach can tell whether the detached device is
            // the active one.
            currentDevice = device
            openCameraWithBestSize()
        }

        override fun onCameraOpen(device: UsbDevice) {
            Log.i(TAG, "UVC camera opened: ${device.productName ?: device.deviceName}")
            currentDevice = device
            // Frame callback pixel format: 1 for yuy2 capture, 3 otherwise
            cameraHelper?.setFrameCallback(
                uvcFrameCallback,
                if (preferredSourceFormat == "yuy2") 1 else 3
            )

            // Attach the preview surface if a TextureView is already available.
            previewTextureRef?.get()?.let { view ->
                if (view.isAvailable) {
                    addPreviewSurface(view.surfaceTexture!!)
                }
            }

            // Set only after the frame callback and preview surface are registered.
            isStreaming = true
            onCameraConnected?.invoke(device)
        }

        override fun onCameraClose(device: UsbDevice) {
            Log.i(TAG, "UVC camera closed: ${device.productName ?: device.deviceName}")
            isStreaming = false
        }

        override fun onDeviceClose(device: UsbDevice) {
            Log.i(TAG, "USB device closed: ${device.productName ?: device.deviceName}")
        }

        override fun onDetach(device: UsbDevice) {
            Log.w(TAG, "UVC device detached: ${device.productName ?: device.deviceName}")
            // Detaching any other device leaves the current state untouched.
            if (device == currentDevice) {
                isStreaming = false
                currentDevice = null
                onCameraDisconnected?.invoke()
            }
        }

        override fun onCancel(device: UsbDevice) {
            Log.w(TAG, "USB permission denied for: ${device.productName ?: device.deviceName}")
            onCameraError?.invoke("USB permission denied for ${device.productName ?: "camera"}")
        }

        override fun onError(device: UsbDevice, e: CameraException) {
            Log.e(TAG, "UVC camera error: ${e.message}", e)
            // The device stays recorded after an error, so hasDevice() can still return true.
            isStreaming = false
            onCameraError?.invoke(e.message ?: "Unknown UVC error")
        }
    }

    /**
     * The frame callback from the UVC camera.
     * Receives each frame as a ByteBuffer and copies it into a reusable array.
     */
    private val uvcFrameCallback = IFrameCallback { frame ->
        val callback = frameCallback ?: return@IFrameCallback

        // Copy frame data to reusable buffer
        val size = frame.remaining()
        // Empty frames are dropped without invoking the callback.
        if (size == 0) return@IFrameCallback

        // A new array is allocated only when the frame size changes, so every frame of the same
        // size overwrites the array handed to the callback.
        if (frameBufferSize != size || frameBuffer == null) {
            frameBuffer = ByteArray(size)
            frameBufferSize = size
        }

        frame.get(frameBuffer!!)

        // Get actual preview dimensions from the camera helper
        val previewSize = cameraHelper?.previewSize
        // Until the helper reports a preview size, the requested target dimensions are passed on
        // instead.
        val width = previewSize?.width ?: targetWidth
        val height = previewSize?.height ?: targetHeight

        // The timestamp is taken when the frame reaches this callback, on the elapsedRealtime
        // clock, which keeps counting through deep sleep.
        val timestampNs = SystemClock.elapsedRealtimeNanos()

        callback.invoke(frameBuffer!!, width, height, timestampNs)
    }

    private fun addPreviewSurface(surfaceTexture: SurfaceTexture) {
        val helper = cameraHelper ?: return
        val surface = Surface(surfaceTexture)
         helper.addSurface(surface, false)
        previewSurface = surface
        helper.startPreview()
    }

    /**
     * Pick the closest supported size from the camera's supported size list.
     * Prefers sizes of the frame type matching the preferred source format and
     * matches the target resolution (e.g. 1920x1080) by area proximity.
     * Falls back to default openCamera() if no sizes are reported.
     */
    private fun openCameraWithBestSize() {
        val helper = cameraHelper ?: return

        val supportedSizes = helper.supportedSizeList
        // Only a null list opens with defaults; an empty list reaches the yuy2 error or the
        // no-match branch below.
        if (supportedSizes == null) {
            Log.w(TAG, "No supported sizes from UVC device, opening with defaults")
            helper.openCamera()
            return
        }

        Log.i(TAG, "UVC supported sizes: ${supportedSizes.joinToString { "${it.width}x${it.height}@${it.fps} (type=${it.type})" }}")

        // Find the closest match by area among sizes of the wanted frame type
        // (5 = uncompressed/YUYV for yuy2 capture, 7 otherwise)
        val targetArea = targetWidth * targetHeight
        val matchingSizes = supportedSizes
            .filter { it.type == if (preferredSourceFormat == "yuy2") 5 else 7 }

        // For yuy2 there is no fallback to other frame types: the error callback fires and the
        // camera is not opened.
        if (preferredSourceFormat == "yuy2" && matchingSizes.isEmpty()) {
            val message =
                "Selected UVC 4:2:2 capture, but the attached camera does not advertise an uncompressed/YUYV mode"
            Log.w(TAG, message)
            onCameraError?.invoke(message)
            return
        }

        // Picks the size whose area is nearest the target area, e.g. for a 1920x1080 target
        // (2073600), 1280x720 differs by 1152000 and 3840x2160 by 6220800, so 1280x720 wins; on
        // ties the first listed size is kept.
        val bestSize = matchingSizes
            .minByOrNull { kotlin.math.abs((it.width * it.height) - targetArea) }
            ?: supportedSizes.minByOrNull { kotlin.math.abs((it.width * it.height) - targetArea) }

        if (bestSize != null) {
            Log.i(TAG, "Opening UVC camera at ${bestSize.width}x${bestSize.height}@${bestSize.fps}")
            helper.openCamera(bestSize)
        } else {
            Log.w(TAG, "No matching size found, opening with defaults")
            helper.openCamera()
        }
    }

    // --- Public API ---

    fun setFrameCallback(callback: (ByteArray, Int, Int, Long) -> Unit) {
        frameCallback = callback
    }

    /**
     * Initialize the camera helper and start listening for USB devices.
     * Does nothing if already initialized.
     */
    fun initialize() {
        // Calling this again keeps the existing helper and its state callback.
        if (cameraHelper != null) return

        val helper = CameraHelper()
        helper.setStateCallback(stateCallback)
        cameraHelper = helper

        Log.i(TAG, "UVC camera helper initialized, scanning for devices...")

        // Check if a device is already connected
        val deviceList = helper.deviceList
        if (!deviceList.isNullOrEmpty()) {
            Log.i(TAG, "Found ${deviceList.size} USB device(s), selecting first UVC device")
            // Only the device at index 0 is selected; any others wait for their own onAttach.
            helper.selectDevice(deviceList[0])
        }
    }

    /**
     * Stop streaming and the preview.
     */
    fun stop() {
        isStreaming = false
        cameraHelper?.stopPreview()
        // The helper is kept here; release() frees it.
    }

    /**
     * Full release of all resources.
     */
    fun release() {
        // Preview is stopped before the helper is released and dropped.
        stop()
        cameraHelper?.release()
        cameraHelper = null
        currentDevice = null
        previewTextureRef?.clear()
        previewTextureRef = null
        frameBuffer = null
    }

    /**
     * Start rendering the camera preview to a TextureView.
     */
    fun startPreview(textureView: TextureView) {
        // The reference is stored before the early returns so that onCameraOpen can attach the
        // surface once a device opens later.
        previewTextureRef = java.lang.ref.WeakReference(textureView)
        val helper = cameraHelper ?: return
        // Without an open device no listener is installed; the surface is attached from
        // onCameraOpen instead.
        if (currentDevice == null) {
            return
        }
        if (textureView.isAvailable) {
            addPreviewSurface(textureView.surfaceTexture!!)
        }
        // This replaces any listener already set on the view.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                addPreviewSurface(st)
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                previewSurface?.let {
                    helper.removeSurface(it)
                    it.release()
                }
                previewSurface = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    fun setTargetResolution(resolution: android.util.Size) {
        targetWidth = resolution.width
        targetHeight = resolution.height
    }

    fun setPreferredSourceFormat(format: String) {
        // Lowercased so the "yuy2" checks match regardless of the caller's casing.
        preferredSourceFormat = format.lowercase()
    }

    /**
     * Whether a USB camera is currently connected.
     */
    fun hasDevice(): Boolean = currentDevice != null

    /**
     * Get the name of the currently connected camera, or null.
     */
    fun getDeviceName(): String? = currentDevice?.productName

    /**
     * Return all currently attached USB/UVC devices.
     */
    fun getDeviceList(): List<UsbDevice> = cameraHelper?.deviceList ?: emptyList()
}
