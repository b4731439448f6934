/*
 * Holds an immutable snapshot of an update download's progress, resulting file and error message.
 */
package com.example.nodus.core.update

import java.io.File

/**
 * With all defaults the state is idle: not downloading, with zero bytes, no file and no error.
 */
data class DownloadProgressState(
    val isDownloading: Boolean = false,
    val progressPercent: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadedFile: File? = null,
    val errorMessage: String? = null
)
