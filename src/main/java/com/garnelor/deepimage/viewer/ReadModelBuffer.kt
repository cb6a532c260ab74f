package com.garnelor.deepimage.viewer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the whole file into a direct little-endian buffer, flipped for reading.
 */
internal suspend fun ViewerActivity.readModelBuffer(file: File): ByteBuffer = withContext(Dispatchers.IO) {
    // Capacity is the file length when called, so that length must fit in an Int.
    val buffer = ByteBuffer.allocateDirect(file.length().toInt()).order(ByteOrder.LITTLE_ENDIAN)
    FileInputStream(file).use { readFullyTo(it, buffer) }
    // Flip resets position to zero and caps the limit at the bytes read.
    buffer.flip()
    buffer
}
