/*
 * Runs every registered network test in list order against one frame provider, and publishes live
 * progress and a final report through a state flow. Each test's progress flow is collected until
 * it ends. Any result it emits is stored by test id and folded into a worst-of status, where ERROR
 * outranks WARNING and WARNING outranks SUCCESS. A test that throws is recorded as an ERROR
 * result, and the loop moves on to the next test. Cancellation is rethrown.
 */
package com.example.nodus.core.engine

import com.example.nodus.core.driver.NetworkFrameProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AutoTestRunner(
    private val frameProvider: NetworkFrameProvider,
    private val registeredTests: List<NetworkTest<*>> = emptyList()
) {
    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _executionState = MutableStateFlow(AutoTestExecutionState())
    val executionState: StateFlow<AutoTestExecutionState> = _executionState.asStateFlow()

    suspend fun runAutoTest(configs: Map<String, TestConfig> = emptyMap()) {
        val startTime = System.currentTimeMillis()
        val resultsMap = mutableMapOf<String, TestResult>()
        
        // Replaces the whole state, so the report, message and test id left by an earlier run are
        // cleared.
        _executionState.value = AutoTestExecutionState(
            isRunning = true,
            report = AutoTestReport(
                startTimeMs = startTime,
                overallStatus = TestStatus.RUNNING
            )
        )

        // Stays SUCCESS when no test runs or every result is SUCCESS; statuses other than ERROR
        // and WARNING leave it unchanged.
        var worstStatus = TestStatus.SUCCESS

        for ((index, test) in registeredTests.withIndex()) {
            val config = configs[test.testId] ?: TestConfig()
            
            // A test's starting progress is its share of the whole run. With 4 tests, the third
            // (index 2) starts at 200 / 4 = 50 percent. An empty list never enters the loop, so
            // there is no division by zero.
            _executionState.value = _executionState.value.copy(
                currentTestId = test.testId,
                currentProgress = (index * 100) / registeredTests.size,
                currentMessage = "Gestartet: ${test.displayName}"
            )

            try {
                // Sammeln der Flow-Updates bis zum endgültigen Resultat
                test.run(frameProvider, config).collect { progress ->
                    _executionState.value = _executionState.value.copy(
                        currentProgress = (index * 100 + progress.progressPercent) / registeredTests.size,
                        currentMessage = "${test.displayName}: ${progress.currentMessage}"
                    )
                    
                    // A later result from the same test overwrites the earlier one in the map, but
                    // the worst status already recorded is kept.
                    if (progress.result != null) {
                        resultsMap[test.testId] = progress.result
                        if (progress.result.status == TestStatus.ERROR) {
                            worstStatus = TestStatus.ERROR
                        } else if (progress.result.status == TestStatus.WARNING && worstStatus != TestStatus.ERROR) {
                            worstStatus = TestStatus.WARNING
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine stops the whole run instead of being
                // recorded as a test error.
                throw e
            } catch (e: Exception) {
                // Fehler im Test abfangen ohne die gesamte Schleife abzubrechen
                val errorResult = GenericTestResult(
                    testId = test.testId,
                    status = TestStatus.ERROR,
                    summary = "Fehler bei Testausführung: ${e.message}",
                    details = mapOf("error" to e.stackTraceToString())
                )
                // Replaces any result the test emitted before it threw.
                resultsMap[test.testId] = errorResult
                worstStatus = TestStatus.ERROR
            }
        }

        val endTime = System.currentTimeMillis()
        // Built fresh, with progress forced to 100 and the report marked complete.
        _executionState.value = AutoTestExecutionState(
            isRunning = false,
            currentTestId = null,
            currentProgress = 100,
            currentMessage = "AutoTest abgeschlossen",
            report = AutoTestReport(
                startTimeMs = startTime,
                endTimeMs = endTime,
                isComplete = true,
                results = resultsMap,
                overallStatus = worstStatus
            )
        )
    }
}
