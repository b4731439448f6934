/*
 * Runs one iPerf3 throughput test and copies each emitted state into Compose state holders.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.tools.IPerf3ClientEngine
import com.example.nodus.core.tools.IPerfState

suspend fun collectThroughputTest(
    engine: IPerf3ClientEngine,
    port: Int,
    duration: Int,
    serverIp: MutableState<String>,
    iPerfState: MutableState<IPerfState>,
    isRunning: MutableState<Boolean>
) {
    // serverIp is read once at the start, and the call suspends until the flow completes.
    engine.runThroughputTest(serverIp.value, port, duration).collect { state ->
        iPerfState.value = state
        // isRunning is only cleared here, never set to true.
        if (!state.isRunning) {
            isRunning.value = false
        }
    }
}
