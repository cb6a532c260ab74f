package com.garnelor.deepimage.viewer

import java.io.File

/**
 * Parses the downloaded PLY file into a point cloud.
 */
internal suspend fun ViewerActivity.parseCloudFile(file: File): ViewerActivity.PointCloud =
    parsePly(file)
