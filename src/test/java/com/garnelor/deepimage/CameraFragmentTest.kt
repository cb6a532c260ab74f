/*
 * Drives the camera tab under Robolectric. The shutter must write JPEG files, insert pending photo
 * rows and enqueue one UploadWorker job per row, and it may enqueue only after Room's write has
 * run. Other tests cover a denied permission, a camera lost before capture, leaving the tab while
 * callbacks are pending, and the video guide that hands the camera app a FileProvider URI.
 * uploads() reads queued work by the worker's class-name tag, and the companion shares recordVideo
 * with other tests.
 */
package com.garnelor.deepimage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garnelor.deepimage.TestSupport.click
import com.garnelor.deepimage.TestSupport.freshApp
import com.garnelor.deepimage.TestSupport.launchMain
import com.garnelor.deepimage.TestSupport.photos
import com.garnelor.deepimage.TestSupport.showTab
import com.garnelor.deepimage.TestSupport.waitUntil
import com.garnelor.deepimage.TestSupport.workFor
import com.garnelor.deepimage.upload.UploadWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraFragmentTest {
    private val app = freshApp()

    @Test
    fun shutterSavesJpegsInsertsPendingRowsAndEnqueuesUploads() {
        val activity = launchMain().get()
        val shutter = activity.findViewById<android.view.View>(R.id.btn_shutter)
        // While Room's writes wait, no upload is enqueued: the worker would find no row.
        val held = mutableListOf<Runnable>()
        // Replacing the delegate parks every disk-IO task, Room's inserts included, in held
        // instead of running it.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) { synchronized(held) { held += runnable } }
        })
        try {
            click(shutter)
            assertTrue(uploads().isEmpty())
        } finally {
            // The default delegate is restored before replaying, so the held tasks run on the real
            // executor in the order they were queued. Because this sits in finally, later tests
            // never inherit the parked executor, even if the assertion fails.
            ArchTaskExecutor.getInstance().setDelegate(null)
            synchronized(held) { held.forEach { ArchTaskExecutor.getInstance().executeOnDiskIO(it) } }
        }
        waitUntil { uploads().size == 1 }
        assertEquals(1, photos().size)
        assertEquals(app.getString(R.string.photo_saved_uploading), ShadowToast.getTextOfLatestToast())
        Thread.sleep(5) // names carry milliseconds
        click(shutter)
        waitUntil { uploads().size == 2 }

        // Exactly two files must exist, one per shutter press. Each must be named IMG_ followed by
        // groups of 8, 6 and 3 digits, and must decode as a bitmap.
        val files = File(app.filesDir, "photos").listFiles()!!.sortedBy { it.name }
        assertEquals(2, files.size)
        files.forEach {
            assertTrue(it.name, it.name.matches(Regex("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg")))
            assertNotNull(BitmapFactory.decodeFile(it.path))
        }
        // The paths are compared as sets, so the check holds whatever order photos() returns its
        // rows in.
        assertEquals(files.map { it.absolutePath }.toSet(), photos().map { it.localPath }.toSet())
        photos().forEach {
            assertEquals("pending", it.uploadState)
            assertEquals("photo", it.kind)
            assertEquals(WorkInfo.State.ENQUEUED, workFor(it.localId).state)
        }
    }

    /**
     * get() blocks on the query's future. The tag is the worker's fully qualified class name.
     */
    private fun uploads() = WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker::class.java.name).get()

    @Test
    fun leavingTheScreenBeforeTheCameraIsReadyOrAPhotoIsSavedDoesNotCrash() {
        val activity = launchMain(grantCamera = false).get()
        fun leave(tab: Int) {
            showTab(activity, tab)
            TestSupport.idle() // the camera's callback comes after the view is gone
        }
        // The permission was withheld at launch, so the activity has asked for it. The test grants
        // it and feeds the result back by hand, in place of the system dialog.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        leave(R.id.nav_photos)

        leave(R.id.nav_camera)
        // The shutter is pressed and the tab is left at once, so any capture result arrives after
        // the camera view is gone, and no row may be written.
        activity.findViewById<android.view.View>(R.id.btn_shutter).performClick()
        leave(R.id.nav_settings)
        assertTrue(photos().isEmpty())
    }

    @Test
    fun deniedPermissionToastsAndShutterThenReportsCameraNotReady() {
        val activity = launchMain(grantCamera = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        // Launch must ask for exactly one permission: the camera.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        TestSupport.idle()
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())

        click(activity.findViewById(R.id.btn_shutter))
        assertEquals(app.getString(R.string.camera_not_ready), ShadowToast.getTextOfLatestToast())
        assertTrue(photos().isEmpty())
    }

    @Test
    fun captureErrorReenablesShutterAndToasts() {
        val activity = launchMain().get()
        // Unbinding all use cases after launch makes the next capture fail inside the camera
        // library.
        ProcessCameraProvider.getInstance(app).get().unbindAll() // the camera goes away
        val shutter = activity.findViewById<android.view.View>(R.id.btn_shutter)
        click(shutter)
        assertEquals(app.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast())
        // The error path must leave the shutter enabled so the user can try again.
        assertTrue(shutter.isEnabled)
        assertTrue(photos().isEmpty())
    }

    @Test
    fun videoGuideRecordsThroughFileProviderAndInsertsVideoRow() {
        val activity = launchMain().get()
        // A recording of 150,000 bytes is accepted. Its URI must belong to the app's FileProvider
        // authority.
        val uri = recordVideo(activity, 150_000)
        assertEquals("com.garnelor.deepimage.fileprovider", uri.authority)
        waitUntil { uploads().size == 1 }
        val row = photos().single()
        assertEquals("video", row.kind)
        // The row points into the app's private videos folder, with a name made of VID_, groups of
        // 8 and 6 digits, and an .mp4 extension.
        assertTrue(row.localPath.matches(Regex(".*/files/videos/VID_\\d{8}_\\d{6}\\.mp4")))
        assertEquals(WorkInfo.State.ENQUEUED, workFor(row.localId).state)
        assertEquals(app.getString(R.string.video_saved_uploading), ShadowToast.getTextOfLatestToast())

        // A second result of only 1,000 bytes is rejected: a failure toast shows and no second row
        // appears.
        recordVideo(activity, 1_000) // too small to be a recording
        assertEquals(app.getString(R.string.video_capture_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, photos().size)
    }

    companion object {
        /** Taps the video button, confirms the guide, and plays the camera app writing [bytes] to the given URI. */
        fun recordVideo(activity: Activity, bytes: Int): Uri {
            click(activity.findViewById(R.id.btn_video))
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)
            val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Writes the bytes through the content resolver to the output URI, as the camera app
            // would, then returns RESULT_OK with an empty intent.
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(bytes) { i -> (i % 251).toByte() }) }
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
            TestSupport.idle()
            return uri
        }
    }
}
