/*
 * Contract for a frame-level link: send frames, receive them as a flow, query status and speed.
 */
package com.example.nodus.core.driver

import kotlinx.coroutines.flow.Flow

interface NetworkFrameProvider {
    val linkSpeed: LinkSpeedInfo
    val receivedFrames: Flow<ByteArray>
    suspend fun sendFrame(frame: ByteArray): Boolean
    fun isLinkUp(): Boolean
}
