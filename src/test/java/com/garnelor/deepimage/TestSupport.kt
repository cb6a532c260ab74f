/*
 * Gives the Robolectric tests one place to drive the main looper, poll for work done on other
 * threads, and read the stub server's log files by line count. freshApp clears the cached
 * database, ViewModel factory and FileProvider paths and installs a test WorkManager, so it must
 * run before a test touches any of them. launchMain, runUpload and stubTask then act on that reset
 * state. The logs only grow, so callers take a line count before an action and compare against it
 * afterwards.
 */
package com.garnelor.deepimage

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.net.ApiClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Steps the tests share: the main looper, the stub server's data folder, and the app's singletons. */
object TestSupport {
    /** The stub server's data folder (stubs/with-server.sh); tests run in app/. */
    val stubData = File("../stubs/work/data")

    /**
     * Every helper goes through this one Robolectric application, so they all share its database,
     * preferences and WorkManager.
     */
    fun app(): Application = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks already due on the main looper without moving its clock, so delayed callbacks
     * stay queued.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that goes on other threads (network, Room, WorkManager). */
    fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // The deadline uses the wall clock because the awaited work runs on real threads, whose
        // time Robolectric does not control.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the looper clock by 20 ms, so delayed main-thread callbacks keep
            // firing while the wait goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // done is checked before the deadline, so a condition that turns true on the last pass
            // still returns normally.
            if (done()) return
            // check throws IllegalStateException, which fails the calling test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives the background threads real time between polls.
            Thread.sleep(10)
        }
    }

    /** Lines the stub server appended to one of its logs since [from] lines. */
    fun stubLog(name: String, from: Int = 0): List<String> =
        File(stubData, name).takeIf { it.exists() }?.readLines()?.drop(from).orEmpty()

    /**
     * Per test: the database singleton, the ViewModel factory and FileProvider's paths, which outlive a test in one
     * sandbox and would keep the previous test's files, are dropped; WorkManager runs on the test driver, and the download mirror points at the stub server.
     */
    fun freshApp(): Application {
        val app = app()
        // Clearing the static INSTANCE makes the next AppDatabase.get build a new database for
        // this test; if the field is renamed, getDeclaredField throws NoSuchFieldException.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Dropping the cached factory keeps ViewModels from being built against the previous
        // test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // SynchronousExecutor runs work on the calling thread, and this setup is what lets
        // getTestDriver in runUpload return non-null.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // commit writes synchronously, so the stub mirror base is stored before any activity reads
        // it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("mirror_base", "https://localhost/dl").commit()
        return app
    }

    fun launchMain(grantCamera: Boolean = true): ActivityController<MainActivity> {
        // The permission is granted before setup, so the activity sees it when it is created; with
        // false it stays denied.
        if (grantCamera) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        // setup drives create, start and resume, and idle then flushes whatever those steps
        // posted.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * runBlocking reads the table on the calling thread on every call, so this can serve as a
     * waitUntil condition.
     */
    fun photos(): List<Photo> = runBlocking { AppDatabase.get(app()).photoDao().getAll() }

    /**
     * The unique work name is upload_ followed by the local id; get blocks on the returned future.
     */
    fun worksFor(localId: String): List<WorkInfo> =
        WorkManager.getInstance(app()).getWorkInfosForUniqueWork("upload_$localId").get()

    fun workFor(localId: String): WorkInfo = worksFor(localId).single()

    /** Lets WorkManager run the upload of [localId] (its network constraint met) and waits for the task id. */
    fun runUpload(localId: String): Photo {
        // The camera enqueues the upload just after its row is written.
        waitUntil { worksFor(localId).isNotEmpty() }
        // The upload waits on its constraints, and marking them all met is what lets the worker
        // start.
        WorkManagerTestInitHelper.getTestDriver(app())!!.setAllConstraintsMet(workFor(localId).id)
        // Both conditions are needed: the row can leave pending before the work has finished, and
        // the returned row must show the final state.
        waitUntil { photos().single { it.localId == localId }.uploadState != Photo.STATE_PENDING && workFor(localId).state.isFinished }
        return photos().single { it.localId == localId }
    }

    /** Selects [tab] and swaps the fragments at once, before anything already queued on the main looper runs. */
    fun showTab(activity: MainActivity, tab: Int) {
        // Setting the selected item fires the navigation listener, and executePendingTransactions
        // commits its fragment transaction synchronously.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
        activity.supportFragmentManager.executePendingTransactions()
    }

    /**
     * Runs [leave], which sends [request] (as requests.log names it) and leaves the screen, and lets the reply arrive
     * after the view is gone: a crash would be reported to the stub by the app's own handler.
     */
    fun assertLateReplyDoesNotCrash(request: String, leave: () -> Unit) {
        // Counts before the action: with two matching lines already logged, the wait below ends at
        // three.
        val sent = stubLog("requests.log").count { it == request }
        val crashes = stubLog("crashes.log").size
        leave()
        waitUntil { stubLog("requests.log").count { it == request } == sent + 1 }
        // The pause gives the reply real time to arrive on its background thread; idle then runs
        // what it posted to the main looper after the view is gone.
        Thread.sleep(300)
        idle()
        // An unchanged crash count means the app's handler reported nothing.
        assertEquals(crashes, stubLog("crashes.log").size)
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    /** A real JPEG of [width] x [height] in shades of [seed], as the camera would write it. */
    fun jpeg(file: File, seed: Int, width: Int = 48, height: Int = 32): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) {
            // Red rises across x and green down y (0 to 249 and 0 to 247 for 48 x 32), and blue is
            // seed % 256, so different seeds give different files.
            bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, seed % 256))
        }
        file.parentFile?.mkdirs()
        // Writes a quality-90 JPEG; use closes the stream.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** Uploads a photo to the stub server for this device and waits until its reconstruction has finished. */
    fun stubTask(image: File): String {
        val deviceId = DeviceId.get(app())
        // Uploads straight through ApiClient with an empty progress callback, bypassing
        // UploadWorker and the database.
        val id = ApiClient.uploadImage(image, deviceId) {}
        // single throws if the task list lacks the id. The wait ends at any status other than
        // reconstructing, not only on success.
        waitUntil { ApiClient.fetchTasks(deviceId).single { it.taskId == id }.status != "reconstructing" }
        return id
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the result is used, with
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T
}
