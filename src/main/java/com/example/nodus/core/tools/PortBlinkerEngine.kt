package com.example.nodus.core.tools

import com.example.nodus.core.driver.NetworkFrameProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Port-Blinker Engine.
 * Alternates endlessly between pause and packet-burst phases.
 */
class PortBlinkerEngine(private val frameProvider: NetworkFrameProvider) {

    /**
     * Emits alternating pause and burst states, calling [onBurst] on every burst phase.
     * @param intervalMs The time between two phases (default 500ms)
     */
    fun startTrafficBlinking(
        intervalMs: Long = 500,
        onBurst: () -> Unit
    ): Flow<PortBlinkerState> = flow {
        var cycle = 0
        while (true) {
            // Cycle starts at 1, so the first emission is a pause and every even cycle is a burst.
            cycle++
            val isOn = cycle % 2 == 0

            if (isOn) {
                // Runs before emit, so collectors see a burst state only after onBurst returns.
                onBurst()
            }

            emit(
                PortBlinkerState(
                    isBlinking = true,
                    currentCycle = cycle,
                    isBurstActive = isOn,
                    statusMessage = if (isOn) "Port-Blinker aktiv • Paket-Burst (#$cycle)" else "Port-Blinker aktiv • Pause (#$cycle)"
                )
            )
            // The loop never ends by itself; cancelling the collector stops it here.
            delay(intervalMs)
        }
    }
}
