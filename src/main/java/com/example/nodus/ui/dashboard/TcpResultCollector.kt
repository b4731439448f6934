package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.tests.TcpPortResult
import kotlinx.coroutines.flow.FlowCollector

class TcpResultCollector<T>(val tcpResult: MutableState<TcpPortResult?>) :
    FlowCollector<TestProgress<*>> {

    override suspend fun emit(value: TestProgress<*>) {
        val progress = value as TestProgress<TcpPortResult>
        // Progress without a result keeps the previously stored TCP result in place.
        progress.result?.let { tcpResult.value = it }
    }
}
