package com.garnelor.deepimage.viewer

import com.garnelor.deepimage.R
import java.io.File

/**
 * Downloads the GLB model of the task, showing progress in the loading label.
 */
internal suspend fun ViewerActivity.downloadGlbFile(taskId: String?): File =
    downloadGlb(taskId!!) { progress, speed ->
        runOnUiThread {
            // Negative progress isn't treated specially here. Only a missing speed hides the
            // numbers.
            tvLoading.text = if (speed != null) getString(R.string.loading_model_fmt, progress, speed) else getString(R.string.loading_model)
        }
    }
