/*
 * Describes one row of the photos table, keyed by a caller-supplied localId; uploadState holds
 * text, with the STATE_ constants naming the upload stages.
 */
package com.garnelor.deepimage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "photos")
data class Photo(
    @PrimaryKey val localId: String,
    val remoteTaskId: String?,
    val localPath: String,
    val uploadState: String,
    val progress: Int,
    val createdAt: Long,
    val kind: String = "photo"
) {
    companion object {
        const val STATE_PENDING = "pending"
        const val STATE_UPLOADING = "uploading"
        const val STATE_UPLOADED = "uploaded"
        const val STATE_FAILED = "failed"
    }
}
