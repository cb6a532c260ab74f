/*
 * Loads a model for the viewer either from a given result path or by task id, and picks
 * point-cloud or buffer handling by isPlyMode. Downloading, parsing and buffer reading run on the
 * IO dispatcher, while scene loading and the loading-state updates run back on the caller's
 * context. Every path ends by hiding the loading indicator and scheduling a diagnostic shot.
 */
package com.garnelor.deepimage.viewer

import com.garnelor.deepimage.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewerActivity.loadModel(resultPath: String?, taskId: String) {
    try {
        if (resultPath != null) {
            // Takes the text after the last dot of the final path segment, so "out/model.glb"
            // gives "glb"; with no dot, the whole segment is passed.
            val ext = resultPath.substringAfterLast('/').substringAfterLast('.')
            val modelFile = withContext(Dispatchers.IO) { downloadResultFile(resultPath, ext) }
            runOnUiThread { tvLoading.setText(R.string.parsing_model) }
            if (isPlyMode) {
                val cloud = withContext(Dispatchers.IO) { parseCloudFile(modelFile) }
                loadPointCloudIntoScene(cloud)
                showLoading(false)
                applyModelTransform()
                scheduleDiagnosticShot()
            } else {
                val buffer = withContext(Dispatchers.IO) { readModelBuffer(modelFile) }
                patchMetallicIfNeeded(buffer)
                loadAssetIntoScene(buffer)
                showLoading(false)
                applyModelTransform()
                scheduleDiagnosticShot()
            }
        } else if (isPlyMode) {
            val plyFile = withContext(Dispatchers.IO) { downloadPlyFile(taskId) }
            runOnUiThread { tvLoading.setText(R.string.parsing_model) }
            val cloud = withContext(Dispatchers.IO) { parseCloudFile(plyFile) }
            loadPointCloudIntoScene(cloud)
            showLoading(false)
            // Unlike the other three paths, this task-id point-cloud path does not call
            // applyModelTransform.
            scheduleDiagnosticShot()
        } else {
            val file = withContext(Dispatchers.IO) { downloadGlbFile(taskId) }
            runOnUiThread { tvLoading.setText(R.string.parsing_model) }
            val buffer = withContext(Dispatchers.IO) { readModelBuffer(file) }
            patchMetallicIfNeeded(buffer)
            loadAssetIntoScene(buffer)
            showLoading(false)
            applyModelTransform()
            scheduleDiagnosticShot()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showLoading(false)
        showError("加载失败：${e.message ?: "未知错误"}")
    }
}
