/*
 * Checks whether a target host can be reached, as a cold flow of progress updates: first the link
 * state, then a DNS lookup, then four reachability probes whose results become one final result.
 * Each probe tries the system ping binary and, if that fails, a TCP connect to a few common ports.
 * The lookup and probes write to local variables inside IO-dispatcher blocks, and the flow reads
 * them afterwards. Each path ends with a single emission at 100 percent, with status ERROR or
 * SUCCESS.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.engine.TestStatus
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Gateway Ping & DNS Test
 * Löst den Zielhost per DNS auf und misst die Antwortzeiten per Ping (mit TCP-Fallback).
 */
class PingAndDnsTest : NetworkTest<PingAndDnsResult> {
    override val testId: String = "PING_AND_DNS"
    override val displayName: String = "Gateway Ping & DNS-Auflösung"
    override val description: String = "Testet DNS-Auflösung und ICMP Ping-Antwortzeiten"

    /**
     * Nothing runs until the flow is collected. Every emit sits outside the withContext blocks, so
     * all emissions happen in the collector's context, as the flow builder requires.
     */
    override suspend fun run(provider: NetworkFrameProvider, config: TestConfig): Flow<TestProgress<PingAndDnsResult>> = flow {
        // Exits early without a DNS attempt, so the final result has no resolved IP or latency
        // figures.
        if (!provider.isLinkUp()) {
            emit(TestProgress(TestStatus.ERROR, 100, "Link ist offline.", 
                PingAndDnsResult(
                    status = TestStatus.ERROR,
                    summary = "Kein Link für Ping/DNS verfügbar",
                    details = mapOf("error" to "Ethernet Link Down")
                )))
            return@flow
        }

        // Used when the parameter is absent.
        val targetHost = config.parameters["target"] ?: "google.com"

        emit(TestProgress(TestStatus.RUNNING, 10, "Löse Hostname '$targetHost' auf..."))

        var resolvedIp: String? = null
        // Stays 0 if the lookup throws, but that path exits before the value is used.
        var dnsTime = 0L

        // The lookup blocks, so it runs on the IO dispatcher. Any exception is swallowed and
        // leaves resolvedIp null.
        withContext(Dispatchers.IO) {
            val tStart = System.currentTimeMillis()
            try {
                val address = InetAddress.getByName(targetHost)
                dnsTime = System.currentTimeMillis() - tStart
                resolvedIp = address.hostAddress
            } catch (e: Exception) {
                // DNS resolution failed
            }
        }

        // A null value here can only mean the lookup threw.
        if (resolvedIp == null) {
            emit(TestProgress(
                status = TestStatus.ERROR,
                progressPercent = 100,
                currentMessage = "DNS-Auflösung fehlgeschlagen für $targetHost",
                result = PingAndDnsResult(
                    status = TestStatus.ERROR,
                    summary = "DNS-Auflösung fehlgeschlagen ($targetHost)",
                    details = mapOf("error" to "Hostname konnte nicht aufgelöst werden")
                )
            ))
            return@flow
        }

        emit(TestProgress(TestStatus.RUNNING, 50, "Sende Pings an $targetHost ($resolvedIp)..."))

        var successfulPings = 0
        // Drives both the loop count and the loss calculation below.
        val totalPings = 4
        val pingLatencies = mutableListOf<Long>()

        withContext(Dispatchers.IO) {
            for (i in 1..totalPings) {
                val tStart = System.currentTimeMillis()
                var success = false
                var pTime = 0L

                try {
                    // Native ping execution on Android
                    val process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 1 $resolvedIp")
                    val exitCode = process.waitFor()
                    val tEnd = System.currentTimeMillis()
                    
                    // A nonzero exit is treated like a missing binary and also triggers the
                    // fallback.
                    if (exitCode == 0) {
                        success = true
                        pTime = tEnd - tStart
                    }
                } catch (ignore: Exception) {
                }

                // Ports are tried in order with an 800 ms timeout each, and the first successful
                // connect ends the search. One probe can therefore take about 2.4 s on top of the
                // ping attempt.
                if (!success) {
                    // ping failed or not available; fallback to TCP socket connection test on well-known ports
                    val fallbackStart = System.currentTimeMillis()
                    val wellKnownPorts = intArrayOf(80, 443, 53)
                    for (port in wellKnownPorts) {
                        try {
                            val socket = Socket()
                            socket.connect(InetSocketAddress(resolvedIp, port), 800)
                            socket.close()
                            success = true
                            // Measured from fallbackStart, so this includes the time spent on
                            // ports that failed earlier.
                            pTime = System.currentTimeMillis() - fallbackStart
                            break
                        } catch (ignoreSocket: Exception) {
                            continue
                        }
                    }
                }

                // Failed probes add no latency, so min, max and average cover successful probes
                // only.
                if (success) {
                    successfulPings++
                    pingLatencies.add(pTime)
                }
            }
        }

        // Example: 3 of 4 probes succeed, so (1 * 100.0) / 4 = 25.0, which prints as "25.0%".
        val lossPercent = ((totalPings - successfulPings) * 100.0) / totalPings
        val minLat = pingLatencies.minOrNull() ?: 0L
        val maxLat = pingLatencies.maxOrNull() ?: 0L
        // The average is truncated, so latencies of 10 and 11 ms give 10.5, reported as 10.
        val avgLat = if (pingLatencies.isNotEmpty()) pingLatencies.average().toLong() else 0L

        // A single successful probe is enough for SUCCESS, even with 75 percent loss.
        val isSuccess = successfulPings > 0

        // The progress message and the result summary are built from the same text.
        emit(TestProgress(
            status = if (isSuccess) TestStatus.SUCCESS else TestStatus.ERROR,
            progressPercent = 100,
            currentMessage = if (isSuccess) "Ping $targetHost: Ø ${avgLat}ms (${lossPercent}% Loss)" else "Ping zu $targetHost fehlgeschlagen",
            result = PingAndDnsResult(
                status = if (isSuccess) TestStatus.SUCCESS else TestStatus.ERROR,
                summary = if (isSuccess) "Ping $targetHost: Ø ${avgLat}ms (${lossPercent}% Loss)" else "Ping zu $targetHost fehlgeschlagen",
                dnsResolvedIp = resolvedIp,
                dnsLookupTimeMs = dnsTime,
                packetsSent = totalPings,
                packetsReceived = successfulPings,
                packetLossPercent = lossPercent,
                minLatencyMs = minLat,
                maxLatencyMs = maxLat,
                avgLatencyMs = avgLat,
                details = mapOf(
                    "Ziel" to targetHost,
                    "Aufgelöste IP" to resolvedIp,
                    "DNS-Laufzeit" to "$dnsTime ms",
                    "Gesendet / Empfangen" to "$totalPings / $successfulPings",
                    "Paketverlust" to "$lossPercent %",
                    "Min Latenz" to "$minLat ms",
                    "Max Latenz" to "$maxLat ms",
                    "Ø Latenz" to "$avgLat ms"
                )
            )
        ))
    }
}
