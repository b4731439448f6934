/*
 * In-memory NetworkFrameProvider that records sent frames in a list and delivers frames pushed
 * through injectFrame to receivedFrames collectors, while setLinkStatus controls what sendFrame,
 * isLinkUp and linkSpeed report.
 */
package com.example.nodus.core.driver

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class MockNetworkFrameProvider(
    private var isUp: Boolean = true,
    private var speedInfo: LinkSpeedInfo = LinkSpeedInfo(isUp = true, speedMbps = 1000, isFullDuplex = true)
) : NetworkFrameProvider {

    /**
     * No replay, so frames injected before anyone collects are dropped; the 64-slot buffer lets
     * emit continue while collectors lag.
     */
    private val _receivedFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val receivedFrames: Flow<ByteArray> = _receivedFrames.asSharedFlow()

    private val _sentFrames = mutableListOf<ByteArray>()
    val sentFrames: List<ByteArray> get() = _sentFrames

    override suspend fun sendFrame(frame: ByteArray): Boolean {
        // A down link refuses the frame without recording it.
        if (!isUp) return false
        _sentFrames.add(frame)
        return true
    }

    override fun isLinkUp(): Boolean = isUp

    override val linkSpeed: LinkSpeedInfo get() = speedInfo

    fun setLinkStatus(up: Boolean, speedMbps: Int = 1000, fullDuplex: Boolean = true) {
        isUp = up
        // Building speedInfo from up keeps linkSpeed.isUp equal to isLinkUp after this call.
        speedInfo = LinkSpeedInfo(up, speedMbps, fullDuplex)
    }

    suspend fun injectFrame(frame: ByteArray) {
        _receivedFrames.emit(frame)
    }
}
