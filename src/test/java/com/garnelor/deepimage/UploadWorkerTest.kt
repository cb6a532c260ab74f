/*
 * Checks the upload path against the stub server. Shots and a recording made in MainActivity are
 * enqueued, released through the WorkManager test driver, and checked for final state, progress
 * and remote task id. The private run helper inserts a row and calls doWork directly, bypassing
 * the queue and its constraints, to test failure, skipping and retries with a chosen attempt
 * count. freshApp runs for each test instance, so the database and WorkManager start new, while
 * the stub logs persist and are compared by count.
 */
package com.garnelor.deepimage

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.garnelor.deepimage.TestSupport.click
import com.garnelor.deepimage.TestSupport.freshApp
import com.garnelor.deepimage.TestSupport.launchMain
import com.garnelor.deepimage.TestSupport.photos
import com.garnelor.deepimage.TestSupport.runUpload
import com.garnelor.deepimage.TestSupport.stubData
import com.garnelor.deepimage.TestSupport.stubLog
import com.garnelor.deepimage.TestSupport.waitUntil
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.net.ApiClient
import com.garnelor.deepimage.upload.UploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    /**
     * Property initialisers run in order, so the reset happens before dao fetches the new
     * database.
     */
    private val app = freshApp()
    private val dao = AppDatabase.get(app).photoDao()

    @Test
    fun photosTakenInTheAppAreUploadedAndGetTheStubsTaskIds() {
        val activity = launchMain().get()
        click(activity.findViewById(R.id.btn_shutter))
        waitUntil { photos().size == 1 }
        Thread.sleep(5)
        click(activity.findViewById(R.id.btn_shutter))
        waitUntil { photos().size == 2 }

        // The uploads run one after another, each released through its own work's constraints.
        val uploaded = photos().map { runUpload(it.localId) }
        val remote = ApiClient.fetchTasks(DeviceId.get(app)).map { it.taskId }
        uploaded.forEach {
            assertEquals(Photo.STATE_UPLOADED, it.uploadState)
            assertEquals(100, it.progress)
            assertTrue(it.remoteTaskId in remote)
        }
        // Two distinct ids show that each shot got its own remote task.
        assertEquals(2, uploaded.map { it.remoteTaskId }.distinct().size)
    }

    @Test
    fun recordedVideoIsSentAsFramesAndBecomesATaskWithItsOwnPointCloud() {
        val activity = launchMain().get()
        CameraFragmentTest.recordVideo(activity, 150_000)
        waitUntil { photos().size == 1 }
        val video = photos().single()
        // The recording as the platform's decoder would read it: 4.8 s, a frame every 100 ms.
        ShadowMediaMetadataRetriever.addMetadata(video.localPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4800")
        // Frame times are in microseconds, so i * 100_000 places 48 frames from 0 to 4.7 s, each
        // with a different red from 0 to 235.
        for (i in 0 until 48) {
            val frame = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(i * 5, 90, 200)) }
            ShadowMediaMetadataRetriever.addFrame(video.localPath, i * 100_000L, frame)
        }

        val taskId = runUpload(video.localId).remoteTaskId!!
        val deviceId = DeviceId.get(app)
        waitUntil { ApiClient.fetchTasks(deviceId).single { it.taskId == taskId }.status == "done" }
        // The video's task holds exactly one result, from dage, and it is done.
        assertEquals(listOf("dage" to "done"), ApiClient.fetchTaskResults(taskId).map { it.algo to it.status })
        val ply = File(stubData, "results/$taskId.ply").readBytes().toString(Charsets.US_ASCII)
        val points = Regex("element vertex (\\d+)").find(ply)!!.groupValues[1].toInt()
        // The point count must be a positive multiple of 48, the number of frames supplied.
        assertTrue(points > 0 && points % 48 == 0)
        // The frames extracted for the upload are deleted afterwards.
        assertFalse(File(app.filesDir, "vframes_${video.localId}").exists())
    }

    /**
     * The row is inserted first because the worker finds it by the local id in its input;
     * setRunAttemptCount lets a test start at any retry.
     */
    private fun run(photo: Photo, attempts: Int = 0): ListenableWorker.Result = runBlocking {
        dao.insert(photo)
        TestListenableWorkerBuilder<UploadWorker>(app)
            .setInputData(UploadWorker.input(photo.localId))
            .setRunAttemptCount(attempts)
            .build().doWork()
    }

    /**
     * !! fails the test at once if the row is missing.
     */
    private fun state(localId: String) = runBlocking { dao.getById(localId)!!.uploadState }

    @Test
    fun missingFileFailsAndARowWithATaskIdIsNotSentTwice() {
        // A path that does not exist gives failure rather than retry, and the row is marked
        // failed.
        assertEquals(ListenableWorker.Result.failure(), run(Photo("gone", null, "/nowhere/IMG.jpg", "pending", 0, 1)))
        assertEquals(Photo.STATE_FAILED, state("gone"))

        val image = TestSupport.jpeg(File(app.filesDir, "photos/IMG_1.jpg"), 7)
        val uploadsBefore = stubLog("requests.log").count { it.startsWith("POST /api/upload") }
        assertEquals(ListenableWorker.Result.success(), run(Photo("sent", "task-1", image.path, "uploaded", 100, 1)))
        // An unchanged upload count means the worker returned success without posting, because the
        // row already had a task id.
        assertEquals(uploadsBefore, stubLog("requests.log").count { it.startsWith("POST /api/upload") })
        assertEquals("task-1", runBlocking { dao.getById("sent")!!.remoteTaskId })
    }

    @Test
    fun errorsAreRetriedUntilMaxAttemptsThenTheRowFails() {
        // A video under 2 s can't be cut into frames: each run throws.
        val file = File(app.filesDir, "videos/VID_short.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000)) }
        // The file holds 200000 zero bytes; only the 1500 ms duration the shadow reports matters
        // here.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        val row = Photo("short", null, file.path, "pending", 0, 1, "video")

        // The first failing run asks to retry and leaves the row uploading.
        assertEquals(ListenableWorker.Result.retry(), run(row, attempts = 0))
        assertEquals(Photo.STATE_UPLOADING, state("short"))
        // At MAX_ATTEMPTS - 1 the run still retries; at MAX_ATTEMPTS it fails and the row is
        // marked failed.
        assertEquals(ListenableWorker.Result.retry(), run(row, attempts = UploadWorker.MAX_ATTEMPTS - 1))
        assertEquals(ListenableWorker.Result.failure(), run(row, attempts = UploadWorker.MAX_ATTEMPTS))
        assertEquals(Photo.STATE_FAILED, state("short"))
    }
}
