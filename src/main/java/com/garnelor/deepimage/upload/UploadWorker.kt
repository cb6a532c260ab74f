/*
 * Uploads one local photo or video, named by a local id in the work input, and records the remote
 * task id it gets back. doWork loads the Photo row and skips rows that already hold a task id.
 * Images are sent directly, while uploadVideoTask first turns a video into sampled JPEG frames.
 * Both paths write percent progress into the same row with STATE_UPLOADING. Exceptions lead to
 * retries until MAX_ATTEMPTS, after which the row is marked failed.
 */
package com.garnelor.deepimage.upload

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.garnelor.deepimage.DeviceId
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.net.ApiClient
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 上传单张照片或视频，成功后记录远端任务 ID。
 */
class UploadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing id or missing row ends the work with failure and no retry, since rerunning
        // cannot fix either.
        val localId = inputData.getString(KEY_LOCAL_ID) ?: return@withContext Result.failure()
        val dao = AppDatabase.get(applicationContext).photoDao()
        val photo = dao.getById(localId) ?: return@withContext Result.failure()

        // A stored task id means a previous run already uploaded, so a rerun finishes without
        // sending again.
        if (!photo.remoteTaskId.isNullOrBlank()) return@withContext Result.success()

        val file = File(photo.localPath)
        if (!file.exists()) {
            dao.updateState(localId, Photo.STATE_FAILED)
            return@withContext Result.failure()
        }

        // 进入上传阶段（总进度 state=uploading，percent 由各阶段更新）
        dao.updateProgress(localId, 0, Photo.STATE_UPLOADING)

        return@withContext try {
            val deviceId = DeviceId.get(applicationContext)
            val isVideo = photo.kind == "video"
            val taskId = if (isVideo) {
                uploadVideoTask(photo, deviceId, localId)
            } else {
                // 上传过程中回报进度
                ApiClient.uploadImage(file, deviceId) { pct ->
                    runBlocking { dao.updateProgress(localId, pct, Photo.STATE_UPLOADING) }
                }
            }
            dao.markUploaded(localId, taskId)
            Result.success(workDataOf(KEY_TASK_ID to taskId))
        } catch (e: Exception) {
            // runAttemptCount is 0 on the first run, so runs with counts 0 to 5 retry and the run
            // with count 6 marks the row failed.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else {
                dao.updateState(localId, Photo.STATE_FAILED)
                Result.failure()
            }
        }
    }

    /**
     * 视频路线：均匀抽取 48 帧（长边缩放到 720 的 JPG）后上传。
     * 视频过短或抽帧过少时抛错。
     */
    private fun uploadVideoTask(photo: Photo, deviceId: String, localId: String): String {
        val retriever = MediaMetadataRetriever()
        val outDir = File(applicationContext.filesDir, "vframes_${photo.localId}")
        try {
            retriever.setDataSource(photo.localPath)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Throwing here is caught in doWork, so a short video is retried like a network error.
            if (duration < 2000) throw IllegalStateException("视频太短(${duration}ms)")

            outDir.mkdirs()
            val total = 48
            // Example: 4800 ms gives step 100, so frames are requested at 0, 100, …, 4700 ms.
            val step = duration / total
            val frames = ArrayList<File>()
            for (i in 0 until total) {
                val tMs = (i * step).coerceAtMost(duration - 1)
                // The time is converted to microseconds, and a null frame is skipped, so fewer
                // than 48 files can result.
                val bmp = retriever.getFrameAtTime(tMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: continue
                // 长边缩放到 720
                val maxSide = 720
                // Example: 1920x1080 gives scale 0.375 and a 720x405 output.
                val scale = maxSide.toFloat() / maxOf(bmp.width, bmp.height).coerceAtLeast(1)
                val out = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                    (bmp.height * scale).toInt().coerceAtLeast(1), true)
                val f = File(outDir, "f%04d.jpg".format(i))
                FileOutputStream(f).use { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                // createScaledBitmap can return the source itself, and this check avoids recycling
                // it twice.
                if (out !== bmp) out.recycle()
                bmp.recycle()
                frames.add(f)
                // 抽帧进度写入数据库
                runBlocking {
                    // Progress is (i + 1) * 100 / 48, so i = 0 writes 2 and i = 47 writes 100.
                    // Skipped frames write nothing.
                    AppDatabase.get(applicationContext).photoDao()
                        .updateProgress(localId, (i + 1) * 100 / total, Photo.STATE_UPLOADING)
                }
            }
            if (frames.size < 8) {
                throw IllegalStateException("抽帧过少(${frames.size})")
            }
            return ApiClient.uploadVideoFrames(frames, deviceId)
        } finally {
            retriever.release()
            // The frame files are deleted only after uploadVideoFrames returns or throws.
            outDir.deleteRecursively()
        }
    }

    companion object {
        const val KEY_LOCAL_ID = "local_id"
        const val KEY_TASK_ID = "task_id"
        const val MAX_ATTEMPTS = 6   // 达到该次数后不再重试
        fun input(localId: String): Data = workDataOf(KEY_LOCAL_ID to localId)
    }
}
