package com.garnelor.deepimage.viewer

import com.garnelor.deepimage.R
import java.io.File

/**
 * Downloads the result at [resultPath], showing connection and progress state in the loading label.
 */
internal suspend fun ViewerActivity.downloadResultFile(resultPath: String, ext: String): File =
    downloadByPath(resultPath, ext) { progress, speed ->
        runOnUiThread {
            tvLoading.text = when {
                // Negative progress means still connecting. A missing speed with real progress
                // falls back to the plain loading label.
                speed == null || progress < 0 -> if (progress < 0) getString(R.string.connecting_model) else getString(R.string.loading_model)
                else -> getString(R.string.loading_model_fmt, progress, speed)
            }
        }
    }
