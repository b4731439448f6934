package com.example.nodus.core.tools

import java.io.File

/**
 * Pcap session progress state.
 */
data class PcapRecordingState(
    val isRecording: Boolean,
    val packetCount: Int,
    val bytesWritten: Long,
    val pcapFile: File?
)
