/*
 * Checks ViewerActivity against the stub server. It covers PLY clouds and GLB models loaded by URL
 * or by task id, cache checks with HEAD, ETag and Range, the choice and order of download hosts,
 * the error panel and retry, the touch-driven orbit camera, the GLB metallic patch and the PLY
 * parser. Most tests make a remote task with stubTask, open the activity with string extras and
 * wait for loading to end. They then compare private fields, read by reflection, with values
 * computed here from the same file. Stub logs are shared across tests, so each check marks a line
 * count first and reads only what follows.
 */
package com.garnelor.deepimage

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.garnelor.deepimage.TestSupport.click
import com.garnelor.deepimage.TestSupport.field
import com.garnelor.deepimage.TestSupport.freshApp
import com.garnelor.deepimage.TestSupport.jpeg
import com.garnelor.deepimage.TestSupport.stubData
import com.garnelor.deepimage.TestSupport.stubLog
import com.garnelor.deepimage.TestSupport.stubTask
import com.garnelor.deepimage.TestSupport.waitUntil
import com.garnelor.deepimage.viewer.ViewerActivity
import com.google.android.filament.gltfio.FilamentAsset
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {
    private val app = freshApp()

    init {
        // The viewer asks for a frame from every frame; frames then come as the clock advances, not on each idle.
        ShadowChoreographer.setPaused(true)
    }

    private fun open(vararg extras: Pair<String, String>): ViewerActivity {
        // Only string extras are passed; with none, the viewer gets no id at all.
        val intent = Intent(app, ViewerActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
        // setup runs the lifecycle up to resumed but does not wait for the background download.
        return Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
    }

    /** Opens the viewer and waits until loading ends, in the scene or on the error panel. */
    private fun load(vararg extras: Pair<String, String>): ViewerActivity =
        open(*extras).also { a -> waitUntil { a.findViewById<View>(R.id.tvLoading).visibility == View.GONE } }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    private fun visible(a: ViewerActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Point count, centre and bounding radius of a binary PLY as the format defines them. */
    private fun plyStats(file: File): Triple<Int, FloatArray, Float> {
        val bytes = file.readBytes()
        val text = String(bytes, Charsets.US_ASCII)
        // The vertex count comes from the header; !! fails if that line is missing.
        val n = Regex("element vertex (\\d+)").find(text)!!.groupValues[1].toInt()
        // Binary little-endian, matching the header format these tests write and serve.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Decoding as US-ASCII maps each byte to one character, so the character index after
        // end_header is also the byte offset of the body.
        val start = text.indexOf("end_header\n") + "end_header\n".length
        // Starting min at MAX_VALUE and max at -MAX_VALUE lets the first point set both.
        val min = FloatArray(3) { Float.MAX_VALUE }
        val max = FloatArray(3) { -Float.MAX_VALUE }
        for (i in 0 until n) for (k in 0 until 3) {
            // Each vertex takes 15 bytes, three 4-byte floats and then three colour bytes; for
            // example, vertex 2's y sits at start + 30 + 4.
            val v = buf.getFloat(start + i * 15 + k * 4)
            min[k] = minOf(min[k], v); max[k] = maxOf(max[k], v)
        }
        val half = FloatArray(3) { (max[it] - min[it]) / 2 }
        // The radius is the length of the box's half-diagonal: corners (0,0,0) and (2,2,1) give
        // half extents (1,1,0.5), a radius of 1.5 and a centre of (1,1,0.5).
        val radius = Math.hypot(Math.hypot(half[0].toDouble(), half[1].toDouble()), half[2].toDouble()).toFloat()
        return Triple(n, FloatArray(3) { (min[it] + max[it]) / 2 }, radius)
    }

    private fun assertShowsCloud(a: ViewerActivity, file: File) {
        assertTrue(!visible(a, R.id.errorPanel))
        val (count, center, radius) = plyStats(file)
        // The viewer's centre and radius must match this box to within 1e-5.
        assertArrayEquals(center, field(a, "plyCenter"), 1e-5f)
        assertEquals(radius, field<Float>(a, "plyRadius"), 1e-5f)
        assertArrayEquals(center, field(a, "orbitTarget"), 1e-5f) // the orbit camera looks at the cloud
        // The camera sits at 2.5 times the radius, for example 3.75 for a radius of 1.5.
        assertEquals(radius * 2.5f, field<Float>(a, "orbitRadius"), 1e-4f)
        // The beacon must report exactly the point count read from the file.
        waitUntil { stubLog("beacons.log").any { it == "ply-loaded points=$count" } }
    }

    /**
     * commit stores the source synchronously, so the next viewer or URL lookup reads it.
     */
    private fun setSource(source: String) =
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("dl_source", source).commit()

    @Test
    fun depthResultIsDownloadedParsedAndShownWithThePhoto() {
        val photo = jpeg(File(app.filesDir, "photos/IMG_v.jpg"), 9)
        val taskId = stubTask(photo)
        // The URL, title and photo path arrive as extras; the photo path gives the viewer its
        // reference image.
        val a = load("result_url" to "/api/results/${taskId}_dav2.ply", "title" to "Depth Anything V2", "photo_path" to photo.path)
        assertShowsCloud(a, File(stubData, "results/${taskId}_dav2.ply"))

        // Tapping the thumbnail opens the full photo, and tapping that closes it again.
        click(a.findViewById(R.id.ivPhotoRef))
        assertTrue(visible(a, R.id.ivPhotoFull))
        click(a.findViewById(R.id.ivPhotoFull))
        assertTrue(!visible(a, R.id.ivPhotoFull))

        // One diagnostic screenshot, 3 s after loading.
        waitUntil { File(stubData, "screenshots").list()!!.any { it.startsWith("viewer-") } }
    }

    @Test
    fun trellisModelIsPatchedLoadedAndTheCameraFitted() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 10))
        // Earlier beacons are skipped, so only the lines from this load count.
        val before = stubLog("beacons.log").size
        val a = load("result_url" to "/api/results/$taskId.glb", "title" to "TRELLIS 3D 重建")
        assertTrue(!visible(a, R.id.errorPanel))
        // The loaded model is read from the activity's private asset field.
        val asset = field<FilamentAsset>(a, "asset")
        assertEquals(1, asset.entities.size)
        val box = asset.boundingBox
        // The orbit target is the model's box centre and the distance is 2.5 times its
        // half-diagonal, compared in double.
        assertArrayEquals(box.center, field(a, "orbitTarget"), 1e-5f)
        val half = box.halfExtent.map { it.toDouble() }
        val diag = Math.hypot(Math.hypot(half[0], half[1]), half[2])
        assertEquals(diag * 2.5, field<Float>(a, "orbitRadius").toDouble(), 1e-4)
        // Both the metallic patch and the load beacon must come from this load.
        waitUntil {
            stubLog("beacons.log", before).let { log ->
                "patch-metallic-applied" in log && log.any { it.startsWith("asset-loaded entities=1 ") }
            }
        }
    }

    @Test
    fun plyModeByTaskIdLoadsTheTasksOwnCloud() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 11))
        // With task_id and mode ply, the viewer asks for the task's own cloud.
        val a = load("task_id" to taskId, "mode" to "ply")
        assertShowsCloud(a, File(stubData, "results/$taskId.ply"))
        // The /dl prefix shows the request went through the mirror base set in freshApp.
        assertTrue(stubLog("requests.log").contains("GET /dl/api/results/$taskId.ply"))
    }

    @Test
    fun cacheIsCheckedWithHeadAndAChangedEtagOrPartialFileIsFetchedAgain() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 12))
        val name = "${taskId}_midas.ply"
        val server = File(stubData, "results/$name")
        // The cached copy is named model_ plus the result name, and its ETag is kept beside it in
        // a .etag file.
        val cache = File(app.cacheDir, "model_$name")
        // Keeps only the lines for this result name, starting from the given mark.
        fun requests(from: Int) = stubLog("requests.log", from).filter { it.contains(name) }
        // The first load downloads the whole file, byte for byte, into the cache.
        load("result_url" to "/api/results/$name")
        assertArrayEquals(server.readBytes(), cache.readBytes())

        var mark = stubLog("requests.log").size
        assertShowsCloud(load("result_url" to "/api/results/$name"), server)
        // A second load with an intact cache sends only HEAD and no GET.
        assertEquals(listOf("HEAD /dl/api/results/$name"), requests(mark))

        // A stale ETag in the side file fails the HEAD check, so the file is fetched again.
        File(app.cacheDir, "model_$name.etag").writeText("\"old\"|1")
        mark = stubLog("requests.log").size
        load("result_url" to "/api/results/$name")
        assertEquals(listOf("HEAD /dl/api/results/$name", "GET /dl/api/results/$name"), requests(mark))

        // Half a file resumes with a Range request.
        val half = server.length() / 2
        // For a 1000-byte file the cache keeps 500 bytes, and the request asks for bytes=500-.
        cache.writeBytes(server.readBytes().copyOf(half.toInt()))
        mark = stubLog("requests.log").size
        assertShowsCloud(load("result_url" to "/api/results/$name"), server)
        // The resumed GET is the last request, and the joined file must equal the server's.
        assertEquals("GET /dl/api/results/$name Range=bytes=$half-", requests(mark).last())
        assertArrayEquals(server.readBytes(), cache.readBytes())

        // A cached file longer than the server's gets 416, fails the check and is fetched whole.
        cache.writeBytes(ByteArray(server.length().toInt() + 10))
        mark = stubLog("requests.log").size
        assertShowsCloud(load("result_url" to "/api/results/$name"), server)
        // The cache is 10 bytes longer than the server copy, so the Range starts past its end.
        // drop(1) skips the leading HEAD, leaving the refused Range GET followed by the full GET.
        assertEquals(listOf("GET /dl/api/results/$name Range=bytes=${server.length() + 10}-", "GET /dl/api/results/$name"),
            requests(mark).drop(1))
    }

    @Test
    fun downloadSourceDecidesWhichHostsAreTriedAndInWhatOrder() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 13))
        // With sg the mirror is skipped, so the requests carry no /dl prefix.
        setSource("sg")
        val mark = stubLog("requests.log").size
        assertShowsCloud(load("task_id" to taskId, "mode" to "ply"), File(stubData, "results/$taskId.ply"))
        assertEquals(listOf("HEAD /api/results/$taskId.ply", "GET /api/results/$taskId.ply"),
            stubLog("requests.log", mark).filter { it.contains("$taskId.ply") })

        val a = open()
        // mirrorUrlsForPath is private, so it is called by reflection on a blank viewer.
        val urls = ViewerActivity::class.java.getDeclaredMethod("mirrorUrlsForPath", String::class.java).apply { isAccessible = true }
        val mirror = "https://localhost/dl/api/results/x.ply"
        val official = "https://models.example/api/results/x.ply"
        // cn uses only the mirror, sg only the official host, and auto tries the mirror first; the
        // source name serves as the assertion message.
        mapOf("cn" to listOf(mirror), "sg" to listOf(official), "auto" to listOf(mirror, official)).forEach { (source, order) ->
            setSource(source)
            assertEquals(source, order, urls.invoke(a, "/api/results/x.ply"))
        }
        // Without the setting, the built-in mirror is reached over HTTPS as well.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("mirror_base").commit()
        assertTrue((urls.invoke(a, "/api/results/x.ply") as List<*>).all { (it as String).startsWith("https://") })
    }

    @Test
    fun noIdShowsTheErrorPanelAndAFailedLoadCanBeRetried() {
        // With no extras, the error panel shows at once with an empty message.
        val blank = open()
        assertTrue(visible(blank, R.id.errorPanel))
        assertEquals("", blank.findViewById<TextView>(R.id.tvError).text.toString())

        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 14))
        val served = File(stubData, "results/odd-$taskId.ply")
        // An ASCII-format cloud, which the parser rejects, so the load ends on the error panel.
        served.writeText("ply\nformat ascii 1.0\nelement vertex 2\nproperty float x\nend_header\n" + " ".repeat(40))
        val a = load("result_url" to "/api/results/odd-$taskId.ply")
        assertTrue(visible(a, R.id.errorPanel))
        // The error text must start with a fixed prefix.
        assertTrue(a.findViewById<TextView>(R.id.tvError).text.startsWith("加载失败"))

        // Serving a valid cloud under the same name and pressing retry must end with the cloud
        // shown.
        File(stubData, "results/$taskId.ply").copyTo(served, overwrite = true)
        click(a.findViewById(R.id.btnRetry))
        waitUntil { a.findViewById<View>(R.id.tvLoading).visibility == View.GONE }
        assertShowsCloud(a, served)
    }

    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids follow the order of the given points, starting at 0.
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, and the event goes straight to the view rather
        // than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun dragRotatesPinchZoomsAndDoubleTapResetsTheOrbit() {
        val taskId = stubTask(jpeg(File(app.cacheDir, "a.jpg"), 15))
        val a = load("task_id" to taskId, "mode" to "ply")
        val surface = a.findViewById<SurfaceView>(R.id.surfaceView)
        val home = field<Float>(a, "orbitRadius")
        // A drag of 50 px right and 20 px down. The expected values imply 0.01 rad per pixel on
        // both axes, with pitch starting at 0.35.
        touch(surface, MotionEvent.ACTION_DOWN, 100f to 100f)
        touch(surface, MotionEvent.ACTION_MOVE, 150f to 120f)
        assertEquals(0.5f, field<Float>(a, "orbitYaw"), 1e-5f)
        assertEquals(0.35f + 0.2f, field<Float>(a, "orbitPitch"), 1e-5f)

        // The second finger goes down at index 1, 100 px from the first.
        touch(surface, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f to 120f, 250f to 120f)
        // The span grows from 100 to 220 px, so the radius is divided by 2.2 unless orbitMinDist
        // is larger. The midpoint moves from (200,120) to (200,140), which moves the target away
        // from home.
        touch(surface, MotionEvent.ACTION_MOVE, 90f to 140f, 310f to 140f) // fingers spread and move: closer, panned
        assertEquals(maxOf(home / (220f / 100f), field<Float>(a, "orbitMinDist")), field<Float>(a, "orbitRadius"), 1e-4f)
        assertNotEquals(0f, field<FloatArray>(a, "orbitTarget").zip(field<FloatArray>(a, "homeTarget")).sumOf { (x, y) -> Math.abs(x - y).toDouble() }.toFloat())
        touch(surface, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90f to 140f, 310f to 140f)
        touch(surface, MotionEvent.ACTION_UP, 90f to 140f)

        // This down counts as a double tap and restores yaw, radius and target exactly to their
        // home values.
        touch(surface, MotionEvent.ACTION_DOWN, 90f to 140f) // a second tap within 300 ms
        assertEquals(0f, field<Float>(a, "orbitYaw"), 0f)
        assertEquals(home, field<Float>(a, "orbitRadius"), 0f)
        assertArrayEquals(field<FloatArray>(a, "homeTarget"), field(a, "orbitTarget"), 0f)
    }

    private fun glb(json: String): ByteBuffer {
        // Pads the JSON with spaces to a multiple of 4 bytes; 61 bytes gain 3.
        val js = json.toByteArray().let { it + ByteArray((4 - it.size % 4) % 4) { ' '.code.toByte() } }
        // The total is the 12-byte header, 8 bytes of JSON chunk header, the JSON itself, and a
        // BIN chunk of 8 header bytes plus 8 data bytes.
        val total = 20 + js.size + 16
        // flip sets the limit to total, so the 64 spare bytes of capacity are not part of the
        // content.
        return ByteBuffer.allocateDirect(total + 64).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Writes the header, then the JSON chunk's length and type, then the padded JSON.
            putInt(0x46546C67); putInt(2); putInt(total); putInt(js.size); putInt(0x4E4F534A); put(js)
            // Adds a BIN chunk of length 8 holding eight zero bytes.
            putInt(8); putInt(0x004E4942); putLong(0); flip()
        }
    }

    private fun metallic(buf: ByteBuffer): Any {
        // The JSON chunk's length sits at offset 12 and its text starts at 20; the position is
        // reset so later reads start at 0.
        val json = ByteArray(buf.getInt(12)).also { buf.position(20); buf.get(it); buf.position(0) }
        // Returns the first material's metallicFactor, or absent when the key is missing.
        return JSONObject(String(json)).getJSONArray("materials").getJSONObject(0).getJSONObject("pbrMetallicRoughness")
            .opt("metallicFactor") ?: "absent"
    }

    /**
     * Reads through a duplicate so the buffer's own position does not move.
     */
    private fun bytes(buf: ByteBuffer) = ByteArray(buf.remaining()).also { buf.duplicate().get(it) }

    @Test
    fun metallicIsPatchedOnlyWhereAMaterialIsMetallic() {
        val a = open()
        val metal = glb("""{"materials":[{"pbrMetallicRoughness":{"metallicFactor":0.8}}]}""")
        // A metallicFactor of 0.8 is rewritten to 0.
        a.patchMetallicIfNeeded(metal)
        assertEquals(0.0, (metallic(metal) as Number).toDouble(), 0.0)

        val defaulted = glb("""{"materials":[{"pbrMetallicRoughness":{"roughnessFactor":0.5}}]}""")
        // Without a metallicFactor, glTF defaults it to 1, and the patch writes 0 explicitly.
        a.patchMetallicIfNeeded(defaulted)
        assertEquals(0.0, (metallic(defaulted) as Number).toDouble(), 0.0)

        val matte = glb("""{"materials":[{"pbrMetallicRoughness":{"metallicFactor":0.02}}]}""")
        val matteBytes = bytes(matte)
        // A metallicFactor of 0.02 is left unchanged, byte for byte.
        a.patchMetallicIfNeeded(matte)
        assertArrayEquals(matteBytes, bytes(matte))

        val notGlb = ByteBuffer.wrap(ByteArray(40) { 7 })
        // A buffer that is not GLB is left untouched.
        a.patchMetallicIfNeeded(notGlb)
        assertArrayEquals(ByteArray(40) { 7 }, bytes(notGlb))
    }

    @Test
    fun plyParserRejectsWhatItCannotRead() {
        val a = open()
        // Binary little-endian with float x, y, z and uchar red, green, blue, so each point takes
        // 15 bytes.
        val header = "format binary_little_endian 1.0\nproperty float x\nproperty float y\nproperty float z\n" +
            "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n"
        // The body is the given number of zero bytes after the header text.
        fun file(text: String, body: Int = 0) =
            File.createTempFile("cloud", ".ply", app.cacheDir).apply { writeBytes(text.toByteArray() + ByteArray(body)) }
        // Each case must throw IOException, with its temp file's name as the failure message.
        listOf(
            file("solid cube\n" + header, 15),                                       // not a PLY
            file("ply\nformat ascii 1.0\nelement vertex 1\nend_header\n0 0 0 1 1 1\n"), // not binary
            file("ply\nelement vertex 0\n$header"),                                  // no points
            file("ply\nelement vertex 3\n$header", 15 * 3 - 1),                      // body cut short
        ).forEach { assertThrows(it.name, IOException::class.java) { a.parsePly(it) } }
        // Exactly 15 * 3 body bytes parse to 3 points, where one byte fewer threw above.
        assertEquals(3, a.parsePly(file("ply\nelement vertex 3\n$header", 15 * 3)).count)
    }
}
