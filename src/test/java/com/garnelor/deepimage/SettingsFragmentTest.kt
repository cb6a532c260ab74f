/*
 * Tests the settings tab's update check, APK download and download-source choice against a stub
 * server. The server's updates folder holds deepimage-<version>.apk files with .txt release notes.
 * check taps the button and waits until it is enabled again, and lastDownload reads back the
 * request handed to the platform DownloadManager. The tests send DownloadManager's completion
 * broadcast by hand. They cover offering a newer release, a tab change during the check or the
 * download, up-to-date and failing answers, numeric version comparison, HTTPS-only downloads, and
 * a source choice kept in the "settings" preferences across restarts.
 */
package com.garnelor.deepimage

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garnelor.deepimage.TestSupport.assertLateReplyDoesNotCrash
import com.garnelor.deepimage.TestSupport.click
import com.garnelor.deepimage.TestSupport.freshApp
import com.garnelor.deepimage.TestSupport.launchMain
import com.garnelor.deepimage.TestSupport.stubData
import com.garnelor.deepimage.TestSupport.showTab
import com.garnelor.deepimage.TestSupport.waitUntil
import com.garnelor.deepimage.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = freshApp()
    /**
     * The stub server's updates folder. clearReleases empties it after every test, so releases
     * never carry over from one test to the next.
     */
    private val updates = File(stubData, "updates")
    private lateinit var controller: ActivityController<MainActivity>

    /** Publishes a release on the stub server, as its updates folder holds them. */
    private fun release(version: String, notes: String = "") {
        // The apk is 64 bytes of a counting pattern. The notes file stays empty unless notes are
        // given.
        File(updates, "deepimage-$version.apk").writeBytes(ByteArray(64) { it.toByte() })
        File(updates, "deepimage-$version.txt").writeText(notes)
    }

    @After
    fun clearReleases() {
        updates.listFiles()?.forEach { it.delete() }
    }

    private fun openSettings(): MainActivity {
        controller = launchMain()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_settings
        TestSupport.idle()
        return controller.get()
    }

    private val downloadManager get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** The download the app handed to the platform's DownloadManager (each test makes one). */
    private fun lastDownload(): ShadowDownloadManager.ShadowRequest {
        // Takes the first row of an unfiltered query, so it relies on the test having made exactly
        // one download.
        val id = downloadManager.query(DownloadManager.Query()).use {
            it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID))
        }
        return Shadow.extract(shadowOf(downloadManager).getRequest(id))
    }

    private fun status(a: MainActivity) = a.findViewById<TextView>(R.id.tvUpdateStatus).text.toString()

    private fun check(a: MainActivity) {
        click(a.findViewById(R.id.btnCheckUpdate))
        // The button is enabled again when the check ends, so the wait marks the check as
        // finished.
        waitUntil { a.findViewById<Button>(R.id.btnCheckUpdate).isEnabled }
    }

    @Test
    fun newerReleaseIsOfferedDownloadedOverHttpsAndHandedToTheInstaller() {
        release("0.6.0")
        release("0.7.0", "更快的点云")
        val a = openSettings()
        // The local version reads 0.6.1 with "manual" as the second value. That makes 0.6.0 older
        // and 0.7.0 the release offered.
        assertEquals(app.getString(R.string.version_fmt, "0.6.1", "manual"), a.findViewById<TextView>(R.id.tvVersion).text.toString())

        check(a)
        assertEquals(app.getString(R.string.update_found), status(a))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.update_msg, "0.7.0", "更快的点云"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))

        assertEquals(1, shadowOf(downloadManager).requestCount)
        val download = lastDownload()
        // Only one request is made, and it fetches the newest apk over HTTPS.
        assertEquals("https://updates.example/updates/deepimage-0.7.0.apk", download.uri.toString())
        assertEquals(app.getString(R.string.downloading), status(a))

        // The platform finishes the download and says so.
        download.status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast carries the download id, so the app can match it to its own request before
        // it starts the installer.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id))
        TestSupport.idle()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives DownloadManager's URI for the file, typed as an Android package
        // archive.
        assertEquals(downloadManager.getUriForDownloadedFile(download.id), install.data)
    }

    @Test
    fun leavingSettingsWhileTheCheckOrTheDownloadRunsNeitherCrashesNorDropsTheInstall() {
        release("0.7.0")
        val a = openSettings()
        // The version reply arrives after the tab switch. The helper checks that handling it does
        // not crash.
        assertLateReplyDoesNotCrash("GET /api/version") {
            a.findViewById<View>(R.id.btnCheckUpdate).performClick()
            showTab(a, R.id.nav_photos)
        }

        // The update's download finishes after the user has left settings.
        showTab(a, R.id.nav_settings)
        check(a)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        val download = lastDownload()
        // Leaving for the camera tab replaces the settings fragment before the download finishes,
        // yet the installer must still start.
        showTab(a, R.id.nav_camera)
        download.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id))
        TestSupport.idle()
        assertEquals("application/vnd.android.package-archive", shadowOf(a).nextStartedActivity.type)
        // Once the broadcast is handled, no receiver for download completion may stay registered
        // on the application.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    @Test
    fun sameVersionIsUpToDateAndAFailingServerIsReported() {
        release("0.6.1")
        val a = openSettings()
        check(a)
        assertEquals(app.getString(R.string.update_to_date), status(a))

        // With no releases published, the version endpoint answers 404, which shows through
        // update_check_failed as "HTTP 404".
        clearReleases() // the server answers 404
        check(a)
        assertEquals(app.getString(R.string.update_check_failed, "HTTP 404"), status(a))
    }

    @Test
    fun versionsCompareByNumberAndOnlyHttpsIsDownloaded() {
        val a = openSettings()
        val fragment = a.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        // isNewer is reached by reflection as a declared method, with access forced on.
        val isNewer = SettingsFragment::class.java.getDeclaredMethod("isNewer", String::class.java, String::class.java)
            .apply { isAccessible = true }
        fun newer(remote: String, local: String) = isNewer.invoke(fragment, remote, local) as Boolean
        // Components compare as numbers, so 10 beats 9. A longer version with an equal prefix is
        // newer, while 0.6 counts as equal to 0.6.0.
        assertTrue(newer("0.6.10", "0.6.9"))
        assertTrue(newer("0.6.1.1", "0.6.1"))
        assertTrue(newer("1.0", "0.9.9"))
        assertFalse(newer("0.6.1", "0.6.1"))
        assertFalse(newer("0.6", "0.6.0"))
        assertFalse(newer("0.5.9", "0.6.1"))

        val download = SettingsFragment::class.java.getDeclaredMethod("downloadAndInstall", String::class.java)
            .apply { isAccessible = true }
        val downloads = shadowOf(downloadManager)
        // A plain http URL is refused with "unsupported download URL", and no request reaches
        // DownloadManager.
        download.invoke(fragment, "http://updates.example/updates/deepimage-9.apk")
        assertEquals(app.getString(R.string.update_check_failed, "unsupported download URL"), status(a))
        assertEquals(0, downloads.requestCount)
        // A relative path is resolved against the update server's HTTPS base.
        download.invoke(fragment, "updates/deepimage-9.apk")
        assertEquals("https://updates.example/updates/deepimage-9.apk", lastDownload().uri.toString())
    }

    @Test
    fun downloadSourceChoiceIsStoredLabelledAndKeptAcrossRestart() {
        var a = openSettings()
        val labels = mapOf("cn" to R.string.dl_source_cn, "sg" to R.string.dl_source_sg, "auto" to R.string.dl_source_auto)
        assertEquals(app.getString(R.string.dl_source_auto), a.findViewById<TextView>(R.id.tvDlSource).text.toString())
        // Each pair is the stored key and its list position: auto is 0, cn is 1 and sg is 2. The
        // final cn is the choice that must survive the restart.
        listOf("cn" to 1, "sg" to 2, "auto" to 0, "cn" to 1).forEach { (key, index) ->
            click(a.findViewById(R.id.btnDlSource))
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index))
            TestSupport.idle()
            assertEquals(key, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dl_source", null))
            assertEquals(app.getString(labels.getValue(key)), a.findViewById<TextView>(R.id.tvDlSource).text.toString())
        }
        // Destroying the activity and opening a fresh one proves that the choice comes back from
        // the preferences, not from the old view.
        controller.pause().stop().destroy()
        a = openSettings()
        assertEquals(app.getString(R.string.dl_source_cn), a.findViewById<TextView>(R.id.tvDlSource).text.toString())
    }
}
