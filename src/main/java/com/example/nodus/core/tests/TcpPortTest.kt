/*
 * Checks whether a TCP port on a host accepts connections and measures how long each connect
 * takes, as a flow of progress reports. If the link is down it emits one ERROR report and stops.
 * Otherwise it emits a RUNNING report, makes three connect attempts off the main thread, folds the
 * timings into min, max and average, and emits one final report carrying the full result.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.engine.TestStatus
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * TCP Connectivity and Port Check Test.
 * Attempts to open a TCP socket to the target host and port.
 */
class TcpPortTest : NetworkTest<TcpPortResult> {
    override val testId: String = "TCP_PORT_TEST"
    override val displayName: String = "TCP-Verbindungstest"
    override val description: String = "Prüft TCP-Port Verfügbarkeit & Antwortzeit (z.B. Port 80/443)"

    override suspend fun run(
        provider: NetworkFrameProvider,
        config: TestConfig
    ): Flow<TestProgress<TcpPortResult>> = flow {
        // The link check comes before any socket work, so a collector gets exactly one item,
        // already at 100 percent.
        if (!provider.isLinkUp()) {
            emit(TestProgress(
                status = TestStatus.ERROR,
                progressPercent = 100,
                currentMessage = "Link ist offline.",
                result = TcpPortResult(
                    status = TestStatus.ERROR,
                    summary = "Kein Link für TCP-Portcheck verfügbar",
                    details = mapOf("error" to "Ethernet Link Down")
                )
            ))
            return@flow
        }

        val host = config.parameters["host"] ?: "8.8.8.8"
        // A missing port or one that is not a number, such as "abc", falls back to 443.
        val port = config.parameters["port"]?.toIntOrNull() ?: 443

        emit(TestProgress(
            status = TestStatus.RUNNING,
            progressPercent = 10,
            currentMessage = "Verbinde mit $host:$port (TCP)..."
        ))

        val totalSamples = 3
        var successfulChecks = 0
        val latencies = mutableListOf<Long>()
        // Successful attempts only, so a 0 ms connect to a near host still counts.
        val validLatencies = mutableListOf<Long>()

        // Only the blocking connects run on the IO dispatcher; every emit stays outside it,
        // because a flow builder must not emit from another coroutine context.
        withContext(Dispatchers.IO) {
            for (i in 1..totalSamples) {
                // Each attempt uses a new Socket, since a socket cannot be connected again once
                // closed.
                val socket = Socket()
                val startTimeMs = System.currentTimeMillis()
                try {
                    // The 1000 ms timeout bounds each connect attempt.
                    socket.connect(InetSocketAddress(host, port), 1000) // 1s timeout
                    val endTimeMs = System.currentTimeMillis()
                    latencies.add(endTimeMs - startTimeMs)
                    validLatencies.add(endTimeMs - startTimeMs)
                    successfulChecks++
                } catch (e: Exception) {
                    // Failure (Connection refused / Timeout)
                    latencies.add(0L)
                } finally {
                    // Errors from close are swallowed so that they cannot stop the remaining
                    // attempts.
                    try { socket.close() } catch (e: Exception) {}
                }
            }
        }

        // One success out of three is enough to mark the port open, so 1 / 3 still gives SUCCESS.
        val isOpen = successfulChecks > 0
        // Failed attempts are stored as 0 in the history and left out here. For example, a history
        // of [12, 0, 18] with one failure gives min 12, max 18 and average 15.
        val avgLatency = if (validLatencies.isNotEmpty()) validLatencies.average().toLong() else 0L
        val minLatency = validLatencies.minOrNull() ?: 0L
        val maxLatency = validLatencies.maxOrNull() ?: 0L

        val details = mapOf(
            "Ziel" to "$host:$port",
            "Port-Status" to (if (isOpen) "OFFEN (Erfolg)" else "GESCHLOSSEN / TIMEOUT"),
            "Erfolgreiche Versuche" to "$successfulChecks / $totalSamples",
            "Min Latenz" to "$minLatency ms",
            "Max Latenz" to "$maxLatency ms",
            "Ø Latenz" to "$avgLatency ms"
        )

        // responseTimeMs holds the average of the successful attempts only, while historyMs keeps
        // one entry per attempt, including the zeros.
        val result = TcpPortResult(
            status = if (isOpen) TestStatus.SUCCESS else TestStatus.ERROR,
            summary = if (isOpen) "TCP $host:$port ERFOLG (Ø ${avgLatency}ms)" else "TCP $host:$port FEHLER (Unerreichbar)",
            targetHost = host,
            targetPort = port,
            isPortOpen = isOpen,
            responseTimeMs = avgLatency,
            samplesSent = totalSamples,
            samplesReceived = successfulChecks,
            historyMs = latencies,
            details = details
        )

        // The final report copies the status and summary from the result and is always at 100
        // percent.
        emit(TestProgress(
            status = result.status,
            progressPercent = 100,
            currentMessage = result.summary,
            result = result
        ))
    }
}
