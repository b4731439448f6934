/*
 * Collects TCP test progress and copies each finished result into the shared state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.tests.TcpPortResult
import kotlinx.coroutines.flow.FlowCollector

class TcpResultCollector(
    private val tcpResult: MutableState<TcpPortResult?>
) : FlowCollector<TestProgress<TcpPortResult>> {
    override suspend fun emit(progress: TestProgress<TcpPortResult>) {
        // Events without a result are ignored, so the state keeps its last value while a test
        // runs.
        progress.result?.let { res ->
            tcpResult.value = res
        }
    }
}
