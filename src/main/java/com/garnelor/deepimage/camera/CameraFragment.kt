/*
 * Takes photos in-process with CameraX and records videos through the system camera app, saving
 * both as files under the app's private files directory. After a file is saved, a pending Photo
 * row is inserted through the view model, and one uniquely named WorkManager upload job is queued
 * per item that starts only when a network is connected. Control moves from onViewCreated through
 * the permission check to startCamera. The shutter button goes takePhoto → onPhotoSaved, and the
 * video button goes showVideoGuide → launchVideoCapture → result callback → onVideoSaved. Async
 * callbacks check _binding first because it is null after onDestroyView.
 */
package com.garnelor.deepimage.camera

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garnelor.deepimage.R
import com.garnelor.deepimage.databinding.FragmentCameraBinding
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.upload.UploadWorker
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CameraFragment : Fragment() {

    private var _binding: FragmentCameraBinding? = null
    /**
     * Throws IllegalStateException outside the onCreateView–onDestroyView window, so async
     * callbacks test _binding directly instead of reading this.
     */
    private val binding get() = checkNotNull(_binding)

    private val viewModel: CameraViewModel by viewModels()

    /**
     * Null until startCamera's provider listener runs and again after onDestroyView; takePhoto
     * shows camera_not_ready while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private val cameraExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * The CaptureVideo contract reports only a boolean, so the target file is kept here between
     * launch and result.
     */
    private var pendingVideoFile: File? = null

    /**
     * Launchers are registered as field initializers because the Activity Result API requires
     * registration before the fragment reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera()
        else Toast.makeText(requireContext(), R.string.camera_permission_denied, Toast.LENGTH_LONG).show()
    }

    private val videoCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { success ->
        if (success) {
            // With no pending file, a success result shows nothing at all.
            pendingVideoFile?.let { file ->
                // Very small files are treated as failed recordings
                if (file.exists() && file.length() > 100_000) {
                    onVideoSaved(file)
                } else {
                    Toast.makeText(requireContext(), R.string.video_capture_failed, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(requireContext(), R.string.video_capture_failed, Toast.LENGTH_SHORT).show()
        }
        // Cleared after every result, success or not, so a later result cannot pick up a stale
        // file.
        pendingVideoFile = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentCameraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnShutter.setOnClickListener { takePhoto() }
        binding.btnVideo.setOnClickListener { showVideoGuide() }

        // If the permission is already granted, the camera starts at once; otherwise the
        // launcher's callback starts it or shows camera_permission_denied.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showVideoGuide() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.video_guide_title)
            .setMessage(R.string.video_guide_msg)
            .setPositiveButton(R.string.video_guide_ok) { _, _ ->
                launchVideoCapture()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun launchVideoCapture() {
        // mkdirs does nothing when the folder already exists.
        val dir = File(requireContext().filesDir, "videos").apply { mkdirs() }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "VID_$timestamp.mp4")
        pendingVideoFile = file

        // The camera app cannot write into filesDir directly, so it gets a content URI. The
        // authority must match a FileProvider declared with this packageName-based name.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            file,
        )
        videoCaptureLauncher.launch(uri)
    }

    private fun onVideoSaved(file: File) {
        // The trailing "video" argument is the only difference from the record built in
        // onPhotoSaved, which omits it.
        val photo = Photo(
            UUID.randomUUID().toString(),
            null,
            file.absolutePath,
            Photo.STATE_PENDING,
            0,
            System.currentTimeMillis(),
            "video",
        )
        // This runs in the view's lifecycle scope and is cancelled with the view. The row is
        // inserted before the work is enqueued, so if insertion throws, no upload is queued.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.insertPhoto(photo)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Exponential backoff from 10,000 ms means retry delays of about 10 s, 20 s, then 40
            // s.
            val worker = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setInputData(UploadWorker.input(photo.localId))
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
                .build()
            // Each work name includes the random localId, so every item gets its own job. KEEP
            // leaves any existing unfinished job with the same name in place and drops the new
            // request.
            WorkManager.getInstance(requireContext())
                .enqueueUniqueWork(
                    "upload_${photo.localId}",
                    ExistingWorkPolicy.KEEP,
                    worker,
                )
            Toast.makeText(requireContext(), R.string.video_saved_uploading, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor so it can
        // touch binding views.
        val future = ProcessCameraProvider.getInstance(requireContext())
        future.addListener({
            // The view may be gone by the time the provider is ready.
            if (_binding == null) return@addListener
            val provider = future.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }
            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            imageCapture = capture

            try {
                // Unbinding first means a repeated startCamera call replaces the use cases instead
                // of adding to them. Binding to viewLifecycleOwner ties the camera to the view's
                // lifetime.
                provider.unbindAll()
                provider.bindToLifecycle(
                    viewLifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    capture,
                )
            } catch (e: Exception) {
                Toast.makeText(requireContext(), R.string.camera_init_failed, Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun takePhoto() {
        val capture = imageCapture ?: run {
            Toast.makeText(requireContext(), R.string.camera_not_ready, Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled until one of the callbacks fires, so only one capture is in flight from this
        // button.
        binding.btnShutter.isEnabled = false

        val dir = File(requireContext().filesDir, "photos").apply { mkdirs() }
        // Millisecond precision keeps file names distinct for shots taken within the same second.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val file = File(dir, "IMG_$timestamp.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(file).build()

        // Callbacks are delivered on the main executor, so they may update the button and show
        // toasts directly.
        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(result: ImageCapture.OutputFileResults) {
                    // Once the user has left the screen the view is gone, and the file is not recorded.
                    if (_binding == null) return
                    binding.btnShutter.isEnabled = true
                    onPhotoSaved(file)
                }

                override fun onError(exception: ImageCaptureException) {
                    if (_binding == null) return
                    binding.btnShutter.isEnabled = true
                    Toast.makeText(requireContext(), R.string.capture_failed, Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    /**
     * Follows the same insert-then-enqueue order as onVideoSaved, with the same 10 s exponential
     * backoff and KEEP policy, but shows photo_saved_uploading.
     */
    private fun onPhotoSaved(file: File) {
        val photo = Photo(
            UUID.randomUUID().toString(),
            null,
            file.absolutePath,
            Photo.STATE_PENDING,
            0,
            System.currentTimeMillis(),
        )
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.insertPhoto(photo)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val worker = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setInputData(UploadWorker.input(photo.localId))
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
                .build()

            WorkManager.getInstance(requireContext())
                .enqueueUniqueWork(
                    "upload_${photo.localId}",
                    ExistingWorkPolicy.KEEP,
                    worker,
                )

            Toast.makeText(requireContext(), R.string.photo_saved_uploading, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, imageCapture is null, so takePhoto reports not ready, and a null _binding
        // makes pending capture callbacks return early.
        cameraExecutor.shutdown()
        imageCapture = null
        _binding = null
    }
}
