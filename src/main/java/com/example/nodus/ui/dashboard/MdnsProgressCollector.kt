/*
 * Copies each non-null result from test progress into shared state, and progress without a result
 * keeps the last shown one.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState

import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.tests.MdnsResult

import kotlinx.coroutines.flow.FlowCollector

class MdnsProgressCollector(private val mdnsResult: MutableState<MdnsResult?>) : FlowCollector<TestProgress<MdnsResult>> {
    override suspend fun emit(value: TestProgress<MdnsResult>) {
        value.result?.let { mdnsResult.value = it }
    }
}
