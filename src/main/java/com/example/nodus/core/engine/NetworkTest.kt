package com.example.nodus.core.engine

import com.example.nodus.core.driver.NetworkFrameProvider
import kotlinx.coroutines.flow.Flow

interface NetworkTest<R : TestResult> {
    /**
     * Keys both the config lookup and the runner's result map, so a duplicate id overwrites the
     * earlier result.
     */
    val testId: String
    val displayName: String
    val description: String

    /**
     * Führt den Test aus und streamt Status-Updates und schließlich das Ergebnis per Flow zurück.
     */
    suspend fun run(
        provider: NetworkFrameProvider,
        config: TestConfig = TestConfig()
    ): Flow<TestProgress<R>>
}
