/*
 * Checks the crash reporter wired into DeepImageApp. The default uncaught-exception handler writes
 * a crash file and keeps at most five. It posts the newest to the stub server's /api/crash and
 * deletes it once the server accepts it. A second test restarts the app by calling onCreate again;
 * the leftover files must be posted, the accepted one deleted and the empty one kept. Both tests
 * read the stub server's logs through stubLog.
 */
package com.garnelor.deepimage

import com.garnelor.deepimage.TestSupport.stubLog
import com.garnelor.deepimage.TestSupport.waitUntil
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val app = TestSupport.app() as DeepImageApp
    private val crashes = File(app.filesDir, "crashes")

    @Test
    fun uncaughtExceptionIsSavedKeepingTheNewestFivePostedAndThenDeleted() {
        // The start's own upload of pending files would otherwise send (and delete) the files written here.
        waitUntil { Thread.getAllStackTraces().keys.none { it.name == "crash-upload" } }
        crashes.mkdirs()
        // Six older files are numbered 1 to 6. With the new report there are seven, so keeping
        // five removes numbers 1 and 2.
        val old = (1..6).map { File(crashes, "crash-100000000000$it.txt").apply { writeText("old $it") } }
        val marker = "boom-${UUID.randomUUID()}"
        val crash = ArithmeticException("$marker $DETAIL")
        // Calls the installed handler directly on the test thread rather than letting a thread
        // die.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        // Its own file made the two oldest go; the server accepted it, so it is gone too and the next start won't resend it.
        assertEquals(old.drop(2).map { it.name }, crashes.list()!!.sorted())
        val posted = stubLog("crashes.log").first { it.contains(marker) }
        assertTrue(posted.contains("java.lang.ArithmeticException: $marker") && posted.length > 2_000)
        assertTrue(posted.contains("\"tag\":\"uncaught\""))
    }

    @Test
    fun crashFilesLeftFromEarlierRunsAreSentAtStartAndDeletedWhenAccepted() {
        crashes.mkdirs()
        val marker = "pending-${UUID.randomUUID()}"
        val sent = File(crashes, "crash-1000000000001.txt").apply { writeText(report(marker)) }
        val refused = File(crashes, "crash-1000000000002.txt").apply { writeText("") } // no stack: refused
        val posts = stubLog("requests.log").count { it == "POST /api/crash" }
        app.onCreate() // the next start
        // The count starts from the POSTs already logged, so only this start's two requests can
        // satisfy the wait.
        waitUntil { stubLog("requests.log").count { it == "POST /api/crash" } == posts + 2 }
        waitUntil { !sent.exists() }
        assertTrue(stubLog("crashes.log").any { it.contains(marker) })
        assertTrue(refused.exists())
    }

    /** A report as the app writes it: its header lines and the full 18 frames, over 2,000 characters. */
    private fun report(marker: String) = buildString {
        append("thread=main\nmodel=robolectric android=15\njava.lang.ArithmeticException: $marker $DETAIL\n")
        // The frames come from the test's own stack, so the content is real stack-trace text.
        // Eighteen of them, with the header, take the report past 2,000 characters.
        Throwable().stackTrace.take(18).forEach { append("    at $it\n") }
    }.also { assertTrue(it.length > 2_000) }

    private companion object {
        /** A message of the length real ones reach, so that each report passes 2,000 characters. */
        val DETAIL = "while computing the scale of frame 12 of 48: divide by zero; ".repeat(5)
    }
}
