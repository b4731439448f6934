package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

/**
 * Holds the state itself, so each call sees its current value.
 */
class RecordingStateReader(private val isRecordingPcap: MutableState<Boolean>) {
    // The frame is ignored; only the current recording state decides
    suspend operator fun invoke(frame: ByteArray): Boolean = isRecordingPcap.value
}
