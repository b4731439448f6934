/*
 * Writes each DHCP test progress result into the Compose state that the caller passed in.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.tests.DhcpResult
import kotlinx.coroutines.flow.FlowCollector

class DhcpResultCollector(
    private val dhcpResultState: MutableState<DhcpResult?>
) : FlowCollector<TestProgress<DhcpResult>> {
    override suspend fun emit(progress: TestProgress<DhcpResult>) {
        // Progress updates with a null result are skipped, so the state keeps the last non-null
        // result instead of being reset.
        progress.result?.let { res ->
            dhcpResultState.value = res
        }
    }
}
