/*
 * Pairs a stored Photo with the status text and flags shown in its row.
 */
package com.garnelor.deepimage.photos

import com.garnelor.deepimage.db.Photo

data class PhotoUiItem(
    val photo: Photo,
    val remoteStatus: String?,
    val depthStatus: String,
    val badge: String,
    val isDone: Boolean
)
