/*
 * Installs a crash handler that saves a text report under the crashes directory, tries to POST it,
 * then hands the exception to the handler that was in place before. Unsent reports stay on disk
 * and are retried by reportPending on the next start. A file is deleted only after a 2xx reply.
 */
package com.garnelor.deepimage

import android.app.Application
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 应用级单例（manifest 注册）。职责：**进程级未捕获异常兜底上报**。
 *
 * 用 `Thread.setDefaultUncaughtExceptionHandler` 兜住主线程与后台线程的未捕获异常：
 *
 * 1. **立即落盘**（[filesDir]/crashes/crash-<epoch>.txt）——这步不依赖网络；POST 失败时下次启动的
 *    [reportPending] 会重试，保留数上限 [KEEP] 防膨胀；
 * 2. **尽力 POST** 到 `/api/crash`（device_id / tag="uncaught" / stack）——短超时、静默失败。
 *
 * **不改正常流程**：先记录再交还原 handler（默认行为照常），不吞异常。
 *
 * [reportPending] 在**后台线程**跑；[reportCrash] 的落盘与上报都在崩溃线程上同步执行。
 */
class DeepImageApp : Application() {

    /**
     * Read when the object is built, before onCreate replaces it, so the new handler can still
     * delegate. If it is null, the delegation is skipped.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            reportCrash(thread.name, throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }
        reportPending()
    }

    /** 拼堆栈文本 → 落盘（必做）→ POST 尝试（成功删盘，失败留盘，下次启动补报）。 */
    private fun reportCrash(threadName: String, throwable: Throwable) {
        val nl = System.lineSeparator()
        val stack: String = buildString {
            append("thread=").append(threadName).append(nl)
            append("model=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE}").append(nl)
            append("${throwable::class.java.name}: ${throwable.message}").append(nl)
            // Only the first 18 frames are kept. Causes and suppressed exceptions are not written.
            throwable.stackTrace.take(18).forEach { append("    at $it").append(nl) }
        }
        var saved: File? = null
        try {
            val dir = File(filesDir, CRASH_DIR).apply { mkdirs() }
            // Holding the file in saved lets a successful post delete exactly this report. If
            // writing fails, saved stays null and nothing is deleted.
            saved = File(dir, "crash-${System.currentTimeMillis()}.txt").apply { writeText(stack) }
            // 保留最近 KEEP 个，删最旧（文件名时间戳，字典序=时间序）
            dir.listFiles()?.sortedByDescending { it.name }?.drop(KEEP)?.forEach { it.delete() }
        } catch (_: Exception) {
        }
        // The report is posted even when saving failed. postCrash returns false instead of
        // throwing, so the original handler is still reached.
        if (postCrash(stack)) saved?.delete()
    }

    /** 启动时扫盘补报历史崩溃：POST 成功才删文件（失败留盘等下次）。后台线程执行，失败全吞。 */
    private fun reportPending() {
        thread(name = "crash-upload") {
            try {
                val dir = File(filesDir, CRASH_DIR)
                // Files are posted oldest name first. An exception stops the scan for the
                // remaining files.
                dir.listFiles()?.sortedBy { it.name }?.forEach { file ->
                    if (postCrash(file.readText())) file.delete()
                }
            } catch (_: Exception) {
            }
        }
    }

    /** POST 一条崩溃堆栈。2xx → true；超时/非 2xx/异常 → false（失败静默，由调用方决定留不留盘）。 */
    private fun postCrash(stack: String): Boolean = try {
        val body = JSONObject()
            .put("device_id", DeviceId.get(this))
            .put("tag", "uncaught")
            .put("stack", stack)
        val conn = (URL("https://deepimage.example".trimEnd('/') + "/api/crash").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 3_000
            readTimeout = 3_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the reply. For example, 204 gives
        // true and 500 gives false.
        val code = conn.responseCode
        code in 200..299
    } catch (_: Exception) {
        false
    }

    companion object {
        private const val CRASH_DIR = "crashes"
        /**
         * With KEEP = 5, writing a sixth file deletes the oldest name, which leaves five.
         */
        private const val KEEP = 5
    }
}
