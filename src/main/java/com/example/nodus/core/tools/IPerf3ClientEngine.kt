package com.example.nodus.core.tools

import com.example.nodus.core.driver.NetworkFrameProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Simulated iPerf3 client.
 * By default, tests the target server on port 5201.
 */
class IPerf3ClientEngine(private val frameProvider: NetworkFrameProvider) {

    /**
     * Executes a simulated throughput test, emitting one state per second with the current Mbps.
     */
    fun runThroughputTest(
        serverIp: String,
        port: Int = 5201,
        durationSeconds: Int = 5
    ): Flow<IPerfState> = flow {
        // Zero or negative durationSeconds gives an empty range, so nothing is emitted.
        for (sec in 1..durationSeconds) {
            // Waiting first delays the first state by one second.
            delay(1000)
            // Simulated speed between 920 and 960 Mbps
            val currentSpeed = (920..960).random().toDouble()
            // Bytes per second at the current speed, scaled by elapsed seconds
            val transferred = (125000 * currentSpeed).toLong() * sec
            
            // At 940 Mbps in second 3, transferred is 125000 × 940 × 3 = 352,500,000 bytes;
            // isRunning is false only on the final state.
            emit(
                IPerfState(
                    isRunning = sec < durationSeconds,
                    currentMbps = currentSpeed,
                    averageMbps = currentSpeed,
                    bytesTransferred = transferred,
                    jitterMs = 0.12,
                    statusMessage = "iPerf3 -> $serverIp:$port [$sec/$durationSeconds" + "s]: $currentSpeed Mbps"
                )
            )
        }
    }
}
