/*
 * Copies each emitted blinker state's status message into the Compose string state that the caller
 * passed in, replacing the previous message.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.tools.PortBlinkerState
import kotlinx.coroutines.flow.FlowCollector

class BlinkerStateCollector(
    private val blinkerStateMessageState: MutableState<String>
) : FlowCollector<PortBlinkerState> {
    override suspend fun emit(state: PortBlinkerState) {
        blinkerStateMessageState.value = state.statusMessage
    }
}
