/*
 * Exercises the photos tab against a stub server. stubTask uploads an image and returns its task
 * id, photoRow writes a JPEG and inserts a matching row, and openPhotos launches the activity,
 * switches tabs and waits for the grid. The tests check that local rows merge with server statuses
 * into badges and colors, and that a failed sync keeps earlier statuses. They also check that
 * tapping a row opens the results sheet and then ViewerActivity with the right extras, and that
 * the ply label opens the point cloud. The helpers read rows through view holders, so the tall
 * screen config keeps every row laid out.
 */
package com.garnelor.deepimage

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnelor.deepimage.TestSupport.assertLateReplyDoesNotCrash
import com.garnelor.deepimage.TestSupport.click
import com.garnelor.deepimage.TestSupport.freshApp
import com.garnelor.deepimage.TestSupport.jpeg
import com.garnelor.deepimage.TestSupport.launchMain
import com.garnelor.deepimage.TestSupport.showTab
import com.garnelor.deepimage.TestSupport.stubLog
import com.garnelor.deepimage.TestSupport.stubTask
import com.garnelor.deepimage.TestSupport.waitUntil
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.viewer.ViewerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp") // tall enough that every row of the grid is laid out
class PhotosFragmentTest {
    private val app = freshApp()
    private val dao = AppDatabase.get(app).photoDao()
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Writes the image under filesDir/photos, then inserts the row synchronously with runBlocking.
     * It returns the Photo so tests can compare its localPath.
     */
    private fun photoRow(id: String, taskId: String?, state: String, createdAt: Long, progress: Int = 0): Photo {
        val file = jpeg(File(app.filesDir, "photos/IMG_$id.jpg"), createdAt.toInt())
        return Photo(id, taskId, file.path, state, progress, createdAt).also { runBlocking { dao.insert(it) } }
    }

    /** Opens the photos tab and waits until the list shows [rows] rows whose badges satisfy [ready]. */
    private fun openPhotos(rows: Int, ready: (List<String>) -> Boolean = { true }): Pair<MainActivity, RecyclerView> {
        controller = launchMain()
        val activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_photos
        TestSupport.idle()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // The wait checks the badges as well as the row count, because callers use ready to wait
        // for the statuses they expect, not just for rows.
        waitUntil { recycler.childCount == rows && ready(badges(recycler)) }
        return activity to recycler
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
     * turns that into a test failure.
     */
    private fun row(recycler: RecyclerView, i: Int): View = recycler.findViewHolderForAdapterPosition(i)!!.itemView
    private fun badges(recycler: RecyclerView) =
        (0 until recycler.childCount).map { row(recycler, it).findViewById<TextView>(R.id.txt_badge).text.toString() }
    private fun badgeColor(recycler: RecyclerView, i: Int) = row(recycler, i).findViewById<TextView>(R.id.txt_badge).currentTextColor

    @Test
    fun listMergesRowsWithTheStubsStatusesAndShowsBadgesTimeAndPlyLabel() {
        val done = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 1))
        val failed = stubTask(File(app.cacheDir, "bad.jpg").apply { writeText("not an image") })
        // With no rows yet, the empty hint must show. Rows inserted afterwards must reach the open
        // list without reopening it.
        val (activity, recycler) = openPhotos(0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_hint).visibility)

        photoRow("d", done, "uploaded", 5_000)
        photoRow("f", failed, "uploaded", 4_000)
        photoRow("u", null, "uploading", 3_000, progress = 40)
        photoRow("p", null, "pending", 2_000)
        photoRow("x", null, "failed", 1_000)
        waitUntil { recycler.childCount == 5 && badges(recycler)[0] == "完成" }

        // Rows sort newest createdAt first. An uploaded row takes the server's status, done or
        // failed. Local states show as uploading with the percentage, pending, or failed.
        assertEquals(listOf("完成", "失败", "上传中 40%", "待上传", "失败"), badges(recycler))
        val colors = listOf(R.color.badge_done, R.color.badge_failed, R.color.badge_uploading, R.color.badge_pending, R.color.badge_failed)
        colors.forEachIndexed { i, c -> assertEquals(app.getColor(c), badgeColor(recycler, i)) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_hint).visibility)
        // Only the done row offers the point-cloud label.
        assertEquals(View.VISIBLE, row(recycler, 0).findViewById<View>(R.id.btn_ply).visibility)
        assertEquals(View.GONE, row(recycler, 1).findViewById<View>(R.id.btn_ply).visibility)
        // The time is formatted in the default locale from createdAt, read as milliseconds.
        val time = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(5_000))
        assertEquals(time, row(recycler, 0).findViewById<TextView>(R.id.txt_time).text.toString())
    }

    @Test
    fun failedFetchKeepsTheStatusesItHad() {
        val done = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 2))
        photoRow("d", done, "uploaded", 5_000)
        val (activity, recycler) = openPhotos(1) { it == listOf("完成") }

        // The next sync (on resume) fails: the server refuses a request without a device id.
        app.getSharedPreferences("deepimage_prefs", Context.MODE_PRIVATE).edit().putString("device_id", "").commit()
        val before = stubLog("requests.log").size
        controller.pause().resume()
        waitUntil { stubLog("requests.log", before).any { it == "GET /api/tasks?device_id=" } }
        // Once refreshing stops, the fetch has failed, and the badge must still read done.
        waitUntil { !activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
        assertEquals(listOf("完成"), badges(recycler))
    }

    @Test
    fun tappingAPhotoOpensItsResultsSheetAndADoneRowOpensTheViewer() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 3))
        val photo = photoRow("d", taskId, "uploaded", 3_000)
        photoRow("u", null, "pending", 2_000)
        photoRow("g", "unknown-task", "uploaded", 1_000)
        val (activity, recycler) = openPhotos(3) { it[0] == "完成" }

        click(row(recycler, 0))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet hint shows the first eight characters of the task id.
        assertEquals(taskId.take(8), sheet.findViewById<TextView>(R.id.sheet_hint).text.toString())
        val list = sheet.findViewById<LinearLayout>(R.id.sheet_algo_list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Depth Anything V2", "MiDaS DPT-Hybrid", "ZoeDepth", "TRELLIS 3D 重建"), rows.map { text(it, R.id.algo_name) })
        assertTrue(rows.all { text(it, R.id.algo_status) == "查看 →" })

        click(rows[3])
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        // Each algorithm maps to its own result path: the 3D entry to the task's .glb and the
        // first depth entry to the task's _dav2.ply.
        assertEquals("/api/results/$taskId.glb", viewer.getStringExtra("result_url"))
        assertEquals("TRELLIS 3D 重建", viewer.getStringExtra("title"))
        assertEquals(photo.localPath, viewer.getStringExtra("photo_path"))
        // Opening the viewer closes the sheet, yet its rows still answer clicks afterwards, as the
        // next lines show.
        assertTrue(!sheet.isShowing)
        click(rows[0])
        assertEquals("/api/results/${taskId}_dav2.ply", shadowOf(activity).nextStartedActivity.getStringExtra("result_url"))

        click(row(recycler, 1)) // not uploaded yet
        assertEquals(app.getString(R.string.reconstruction_not_ready), ShadowToast.getTextOfLatestToast())
        click(row(recycler, 2)) // the server doesn't know this task
        // The error arrives asynchronously, so the test waits for the toast instead of reading it
        // once.
        waitUntil { ShadowToast.getTextOfLatestToast().toString().startsWith("加载失败") }

        // Leaving the tab before the results arrive.
        assertLateReplyDoesNotCrash("GET /api/tasks/$taskId/results") {
            // The block taps the row and then leaves the tab. The helper checks that handling the
            // results reply for this task afterwards does not crash.
            row(recycler, 0).performClick()
            showTab(activity, R.id.nav_settings)
        }
    }

    @Test
    fun plyLabelOpensTheTasksPointCloudInTheViewer() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 4))
        photoRow("d", taskId, "uploaded", 3_000)
        val (activity, recycler) = openPhotos(1) { it == listOf("完成") }

        click(row(recycler, 0).findViewById(R.id.btn_ply))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        // The ply label passes the task id and mode "ply" but no result_url, unlike the sheet's
        // entries.
        assertEquals(taskId, viewer.getStringExtra("task_id"))
        assertEquals("ply", viewer.getStringExtra("mode"))
        assertNull(viewer.getStringExtra("result_url"))
    }
}
