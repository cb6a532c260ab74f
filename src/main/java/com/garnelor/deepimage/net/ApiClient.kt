/*
 * Wraps the backend's task endpoints in blocking calls: two GETs turn JSON arrays into RemoteTask
 * and AlgoResult lists, and two multipart POSTs upload a photo or an ordered set of video frames
 * and return the new task id. Every call builds its URL from BuildConfig.BASE_URL and goes through
 * the one shared OkHttpClient in execute. It returns a parsed JSONObject or throws. Photo uploads
 * stream through ProgressBody, so the caller sees percentages while the bytes go out.
 */
package com.garnelor.deepimage.net

import com.garnelor.deepimage.BuildConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/** 一个远端任务的总体状态与深度（点云）状态。 */
data class RemoteTask(val taskId: String, val status: String, val depthStatus: String)

/** 任务里一个算法的结果状态："done" / "running" / "queued" / "failed"。 */
data class AlgoResult(val algo: String, val status: String)

/**
 * 后端任务接口（BuildConfig.BASE_URL）。阻塞调用，需在 IO 线程执行；失败（网络、非 2xx、坏 JSON）抛异常，由调用方处理。
 */
object ApiClient {
    private val JPEG = "image/jpeg".toMediaType()

    /**
     * One client is shared by all calls. A stalled write may last up to 120 s before it fails,
     * twice the 60 s read limit.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    fun fetchTasks(deviceId: String): List<RemoteTask> {
        val json = get("/api/tasks?device_id=$deviceId")
        val tasks = json.getJSONArray("tasks")
        return (0 until tasks.length()).map { i ->
            val t = tasks.getJSONObject(i)
            // getString throws when task_id or status is missing, and that fails the whole list.
            // depth_status is optional and becomes an empty string.
            RemoteTask(t.getString("task_id"), t.getString("status"), t.optString("depth_status", ""))
        }
    }

    fun fetchTaskResults(taskId: String): List<AlgoResult> {
        val results = get("/api/tasks/$taskId/results").getJSONArray("results")
        return (0 until results.length()).map { i ->
            val r = results.getJSONObject(i)
            AlgoResult(r.getString("algo"), r.getString("status"))
        }
    }

    /** 上传单张照片，返回新任务 id；[onProgress] 随字节发出报告 0..100。 */
    fun uploadImage(file: File, deviceId: String, onProgress: (Int) -> Unit): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("device_id", deviceId)
            .addFormDataPart("image", file.name, ProgressBody(file, JPEG, onProgress))
            .build()
        return post("/api/upload", body)
    }

    /** 上传视频抽出的帧（按顺序），返回新任务 id。 */
    fun uploadVideoFrames(frames: List<File>, deviceId: String): String {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("device_id", deviceId)
        // Parts keep the order they are added, so the server receives every frame under the same
        // field name in list order. An empty list sends only device_id.
        frames.forEach { builder.addFormDataPart("frame", it.name, it.asRequestBody(JPEG)) }
        return post("/api/upload_video", builder.build())
    }

    private fun get(path: String): JSONObject =
        execute(Request.Builder().url(BuildConfig.BASE_URL + path).get().build())

    private fun post(path: String, body: RequestBody): String =
        execute(Request.Builder().url(BuildConfig.BASE_URL + path).post(body).build()).getString("task_id")

    /**
     * The body is read before the status check, and use closes the response on every path. A
     * non-2xx answer throws an IOException such as "HTTP 500", and a body that is not a JSON
     * object throws from JSONObject.
     */
    private fun execute(request: Request): JSONObject =
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JSONObject(text)
        }

    /** 文件请求体：写出时按已发字节数报告百分比。 */
    private class ProgressBody(
        private val file: File,
        private val type: MediaType,
        private val onProgress: (Int) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            // The total is clamped to 1 so the percentage never divides by zero. An empty file
            // ends at the first read, so no progress is reported for it.
            val total = file.length().coerceAtLeast(1)
            var sent = 0L
            var last = -1
            file.source().use { source ->
                while (true) {
                    val n = source.read(sink.buffer, 16 * 1024L)
                    if (n < 0) break
                    // Each chunk is emitted before it is counted, so the percentage follows the
                    // bytes handed on. For example, a 102,400-byte file reports 16 after the first
                    // 16 KiB chunk (16384 * 100 / 102400).
                    sink.emit()
                    sent += n
                    val pct = (sent * 100 / total).toInt()
                    // Only a changed percentage is reported, so the callback fires at most once
                    // per distinct value.
                    if (pct != last) { last = pct; onProgress(pct) }
                }
            }
        }
    }
}
