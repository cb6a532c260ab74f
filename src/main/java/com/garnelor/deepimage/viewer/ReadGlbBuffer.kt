package com.garnelor.deepimage.viewer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the whole GLB file into a direct little-endian buffer, flipped for reading.
 */
internal suspend fun ViewerActivity.readGlbBuffer(glbFile: File): ByteBuffer = withContext(Dispatchers.IO) {
    // GLB data is little-endian by the glTF spec, and its length must fit in an Int.
    val buffer = ByteBuffer.allocateDirect(glbFile.length().toInt()).order(ByteOrder.LITTLE_ENDIAN)
    FileInputStream(glbFile).use { readFullyTo(it, buffer) }
    // Flip so readers start at byte zero and stop at the bytes actually read.
    buffer.flip()
    buffer
}
