package com.garnelor.deepimage.viewer

import com.garnelor.deepimage.R
import java.io.File

/**
 * Downloads the PLY result of the task, showing connection and progress state in the loading label.
 */
internal suspend fun ViewerActivity.downloadPlyFile(taskId: String?): File =
    downloadResult(taskId!!, ViewerActivity.MODE_PLY) { progress, speed ->
        runOnUiThread {
            tvLoading.text = when {
                // Negative progress shows the connecting label first. Numbers appear only once
                // both progress and speed are known.
                speed == null || progress < 0 -> if (progress < 0) getString(R.string.connecting_model) else getString(R.string.loading_model)
                else -> getString(R.string.loading_model_fmt, progress, speed)
            }
        }
    }
