/*
 * Per-test settings; the runner uses these defaults when a test id has no entry.
 */
package com.example.nodus.core.engine

data class TestConfig(
    val timeoutMs: Long = 5000L,
    val parameters: Map<String, String> = emptyMap()
)
