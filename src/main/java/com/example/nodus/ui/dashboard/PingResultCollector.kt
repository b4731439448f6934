/*
 * Adapts a ping and DNS test progress stream to Compose state by storing each result that is
 * present.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.tests.PingAndDnsResult

import kotlinx.coroutines.flow.FlowCollector

class PingResultCollector(
    private val pingResult: MutableState<PingAndDnsResult?>
) : FlowCollector<TestProgress<PingAndDnsResult>> {
    override suspend fun emit(progress: TestProgress<PingAndDnsResult>) {
        // Progress emitted without a result is ignored, which leaves the last result visible.
        progress.result?.let { res ->
            pingResult.value = res
        }
    }
}
