/*
 * Records video from a camera on a background handler thread into rolling 30-second MP4 segments,
 * and copies a recent segment into an events folder on request. start opens the camera. Its
 * onOpened callback calls startRecordingSession, whose onConfigured starts the recorder and posts
 * rotateRunnable 30 s later. rotateIfRecording guards rotateSegment, which closes the current
 * recorder and opens a fresh segment on the same device. stop sets isStopping so that late camera
 * callbacks close what they receive instead of recording, and then releases everything. Every
 * outcome is reported by replacing the DashcamState held in the StateFlow.
 */
package com.zenmetor.bridge

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import kotlin.math.absoluteValue

class DashcamRecorder(private val context: Context) {
    /**
     * Only this class writes the state; each change replaces the whole immutable DashcamState, and
     * callers observe it through the read-only state property.
     */
    private val _state = MutableStateFlow(DashcamState())
    val state: StateFlow<DashcamState> = _state

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var mediaRecorder: MediaRecorder? = null
    private var activeBufferFile: File? = null
    /**
     * Set by stop and cleared by start. The asynchronous camera and session callbacks check it, so
     * an object delivered after stop is closed instead of resuming recording.
     */
    private var isStopping = false

    // Starts a new buffer segment while recording is active
    private val rotateRunnable = ActivityRunnable2(this, 0)

    init {
        // Counts clips already in the events folder, so the state is accurate before the first
        // start.
        refreshLockedCount("Idle")
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Calling start while already recording does nothing; it does not reopen or switch the
        // camera.
        if (_state.value.recording) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            _state.value = _state.value.copy(recording = false, status = "Camera permission needed")
            return
        }

        // Cleared so that this new attempt's callbacks are not discarded by an earlier stop.
        isStopping = false
        // A thread left by a failed or unfinished start is reused, not replaced and left running.
        handlerThread = handlerThread ?: HandlerThread("ZenmeTorDashcam").apply { start() }
        // Camera callbacks, session callbacks, the repeating request and rotation all run on this
        // looper, so they run one at a time. They are not serialized with calls made on the
        // caller's thread.
        val h = Handler(handlerThread!!.looper)
        handler = h

        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // A back-facing lens is preferred. If none exists, the first listed id is used, and an
            // empty list yields null.
            val camId = cameraManager.cameraIdList.firstOrNull { id ->
                val chars = cameraManager.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: cameraManager.cameraIdList.firstOrNull()

            if (camId == null) {
                // stop tears down the thread just created and sets the status to Idle, so the
                // specific message must be written after it.
                stop()
                _state.value = _state.value.copy(recording = false, status = "No camera found")
                return
            }

            val videoSize = chooseVideoSize(cameraManager, camId)
            _state.value = _state.value.copy(status = "Starting dashcam...")

            cameraManager.openCamera(
                camId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // The camera can finish opening after stop has run; closing it here keeps
                        // the device from staying open with no owner.
                        if (isStopping) {
                            camera.close()
                            return
                        }
                        cameraDevice = camera
                        startRecordingSession(camera, videoSize)
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        cameraDevice = null
                        // Only the device is dropped here; the session, recorder and handler
                        // thread remain until stop is called.
                        _state.value = _state.value.copy(recording = false, status = "Camera disconnected")
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        cameraDevice = null
                        _state.value = _state.value.copy(recording = false, status = "Camera error ($error)")
                    }
                },
                h
            )
        } catch (e: SecurityException) {
            // As above, stop runs first and the failure status then replaces its Idle status.
            stop()
            _state.value = _state.value.copy(recording = false, status = "Camera permission denied")
        } catch (e: Exception) {
            stop()
            _state.value = _state.value.copy(recording = false, status = "Dashcam error: ${e.message}")
        }
    }

    fun lockCurrentEvent(reason: String) {
        // Clips can only be locked while recording; otherwise the call returns with the state
        // unchanged.
        if (!_state.value.recording) return

        // For example, "hard brake!" becomes "hard_brake_". The result is capped at 24 characters,
        // which bounds the file name length.
        val safeReason = reason
            .replace(Regex("[^a-zA-Z0-9_-]"), "_")
            .take(24)

        // listFiles returns null when the folder cannot be read, and orEmpty turns that into an
        // empty list.
        val buffered = bufferDir().listFiles(DashcamFileFilter(1))
            ?.sortedWith(LastModifiedComparator())
            ?.toList()
            .orEmpty()

        // Prefer the newest finished segment over the one still being written
        val selected = buffered.firstOrNull { it.absolutePath != activeBufferFile?.absolutePath }
            ?: buffered.firstOrNull()

        // With no buffered file, nothing is copied and the status is left unchanged.
        if (selected != null) {
            try {
                val dest = File(
                    eventsDir(),
                    "event_${safeReason}_${System.currentTimeMillis()}.mp4"
                )
                // overwrite = false makes copyTo throw if the name already exists. The catch turns
                // that, or any I/O failure, into a status message.
                selected.copyTo(dest, overwrite = false)
                refreshLockedCount("Saved event clip ($safeReason)")
            } catch (e: Exception) {
                refreshLockedCount("Event clip not saved: ${e.message}")
            }
        }
    }

    fun stop() {
        // Set first, so callbacks already queued on the handler thread see it.
        isStopping = true
        // Cancels any pending rotation so no new segment is started during teardown.
        handler?.removeCallbacks(rotateRunnable)

        closeSessionAndRecorder()

        try {
            cameraDevice?.close()
        } catch (e: Exception) {
        }
        cameraDevice = null

        try {
            // quitSafely lets messages that are already due still run before the looper ends.
            // Those messages see isStopping and do nothing.
            handlerThread?.quitSafely()
        } catch (e: Exception) {
        }
        handlerThread = null
        handler = null

        // The state is rebuilt from defaults, so the recording flag and status both reset while
        // the saved-clip count is refreshed.
        val count = eventsDir().listFiles(DashcamFileFilter(2))?.size ?: 0
        _state.value = DashcamState(recording = false, lockedClipCount = count, status = "Idle")
    }

    private fun startRecordingSession(device: CameraDevice, videoSize: Size) {
        // A null handler means stop has already run, so no segment is started.
        val h = handler ?: return
        try {
            // Closing first stops the previous recorder so its MP4 is complete before
            // lockCurrentEvent can copy it. Pruning before the new file exists leaves at most one
            // finished segment beside the one being written.
            closeSessionAndRecorder()
            pruneOldBuffers()

            val newBuffer = File(bufferDir(), "buf_${System.currentTimeMillis()}.mp4")
            // Remembered so lockCurrentEvent can skip the file that is still being written.
            activeBufferFile = newBuffer

            // From Android 12 (API 31), the constructor takes a Context.
            val recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }).apply {
                // MediaRecorder needs this order: source, then output format, then file, encoder
                // and size settings, and prepare last.
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(newBuffer.absolutePath)
                setVideoEncodingBitRate(3_000_000)
                setVideoFrameRate(30)
                setVideoSize(videoSize.width, videoSize.height)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                prepare()
            }
            mediaRecorder = recorder

            // With a SURFACE video source, this surface is only available after prepare.
            val recorderSurface = recorder.surface
            // The request targets only the recorder surface, so no preview is produced.
            val reqBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(recorderSurface)
            }

            device.createCaptureSession(
                listOf(recorderSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (isStopping) {
                            session.close()
                            return
                        }
                        captureSession = session
                        try {
                            // The repeating request starts first, so frames reach the recorder
                            // surface as soon as the recorder starts.
                            session.setRepeatingRequest(reqBuilder.build(), null, h)
                            recorder.start()

                            val lockCount = eventsDir().listFiles(DashcamFileFilter(4))?.size ?: 0
                            _state.value = DashcamState(
                                recording = true,
                                lockedClipCount = lockCount,
                                status = "Recording 30s loop (${videoSize.width}x${videoSize.height})"
                            )

                            // Removing first leaves at most one pending rotation. Each rotation
                            // reaches this point again and posts the next one, so every segment
                            // lasts about 30,000 ms.
                            h.removeCallbacks(rotateRunnable)
                            h.postDelayed(rotateRunnable, 30_000)
                        } catch (e: Exception) {
                            _state.value = _state.value.copy(
                                recording = false,
                                status = "Dashcam start failed: ${e.message}"
                            )
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        _state.value = _state.value.copy(recording = false, status = "Dashcam session failed")
                    }
                },
                h
            )
        } catch (e: Exception) {
            _state.value = _state.value.copy(recording = false, status = "Recorder error: ${e.message}")
        }
    }

    private fun rotateSegment() {
        // With no open device, the rotation chain ends because nothing posts a next rotation.
        val device = cameraDevice ?: return

        val videoSize = try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            chooseVideoSize(cameraManager, device.id)
        } catch (e: Exception) {
            // Uses the same default that chooseVideoSize falls back to.
            Size(1280, 720)
        }

        startRecordingSession(device, videoSize)
    }

    private fun closeSessionAndRecorder() {
        try {
            // Each step has its own empty catch, so one failing call does not skip the release of
            // the rest. MediaRecorder.stop, for example, throws if no frames were recorded.
            captureSession?.stopRepeating()
        } catch (e: Exception) {
        }
        try {
            captureSession?.close()
        } catch (e: Exception) {
        }
        captureSession = null

        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
        }
        try {
            mediaRecorder?.reset()
            mediaRecorder?.release()
        } catch (e: Exception) {
        }
        mediaRecorder = null
    }

    // Picks the recorder size closest to 1280x720 within 640..1920 x <=1080
    private fun chooseVideoSize(cameraManager: CameraManager, cameraId: String): Size {
        return try {
            val chars = cameraManager.getCameraCharacteristics(cameraId)
            val map: StreamConfigurationMap? =
                chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val choices = map
                ?.getOutputSizes(MediaRecorder::class.java)
                ?.filter { it.width in 640..1920 && it.height <= 1080 }
                .orEmpty()

            // The score is |w-1280| + |h-720|. Given 1920x1080 (640+360=1000) and 1024x768
            // (256+48=304), 1024x768 wins. On a tie, the first size listed is kept, and with no
            // size in range the default is used.
            choices.minByOrNull { size ->
                val wDelta = (size.width - 1280).absoluteValue
                val hDelta = (size.height - 720).absoluteValue
                wDelta + hDelta
            } ?: Size(1280, 720)
        } catch (e: Exception) {
            Size(1280, 720)
        }
    }

    // Keeps only the newest buffer file before a new one is started
    private fun pruneOldBuffers() {
        // Files are sorted oldest first and all but the last are deleted. For example, with 3
        // files, the 2 oldest are removed.
        val files = bufferDir().listFiles(DashcamFileFilter(0))?.sortedBy { it.lastModified() }.orEmpty()
        if (files.size >= 2) {
            files.take(files.size - 1).forEach { it.delete() }
        }
    }

    private fun rootDir(): File {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal app
        // storage is used instead.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir
        return File(base, "zenmetor_dashcam")
    }

    /**
     * mkdirs runs on every call and has no effect when the folder already exists.
     */
    private fun bufferDir(): File = File(rootDir(), "buffer").apply { mkdirs() }

    private fun eventsDir(): File = File(rootDir(), "events").apply { mkdirs() }

    /**
     * The default argument is read at call time, so calling with no argument keeps the current
     * status and updates only the count.
     */
    fun refreshLockedCount(statusText: String = _state.value.status) {
        val count = eventsDir().listFiles(DashcamFileFilter(3))?.size ?: 0
        _state.value = _state.value.copy(
            lockedClipCount = count,
            status = statusText
        )
    }

    companion object {
        /** Starts a new buffer segment while recording is active (the rotateRunnable's step). */
        @JvmStatic
        fun rotateIfRecording(recorder: DashcamRecorder) {
            // Both checks are needed so that a rotation still queued after stop, or after a failed
            // start, does nothing.
            if (recorder._state.value.recording && !recorder.isStopping) {
                recorder.rotateSegment()
            }
        }

        @JvmStatic
        fun isBufferClip(file: File): Boolean = file.isFile && file.name.endsWith(".mp4")

        @JvmStatic
        fun isEventClip(file: File): Boolean = file.isFile && file.name.endsWith(".mp4")

        @JvmStatic
        fun isRecordingFile(file: File): Boolean = file.isFile && file.name.endsWith(".mp4")

        @JvmStatic
        fun isMp4File(file: File): Boolean = file.isFile && file.name.endsWith(".mp4")

        @JvmStatic
        fun isLockableClip(file: File): Boolean =
            file.isFile && file.name.endsWith(".mp4") && file.length() > 1024L
    }
}
