/*
 * Runs the DHCP check as a flow of TestProgress updates: one RUNNING step at 10%, then either an
 * ERROR at 100% when the provider reports the link down, or a RUNNING step at 50% followed by a
 * SUCCESS at 100%. Each final update carries a DhcpResult. The provider is queried only through
 * isLinkUp.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.engine.TestStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * DHCP diagnostics test emitting RUNNING progress and a final SUCCESS or ERROR result.
 * The reported lease values are fixed sample data; only the response time is measured.
 */
class DhcpDiagnosticsTest : NetworkTest<DhcpResult> {
    override val testId = "DHCP_DIAGNOSTICS"
    override val displayName = "DHCP-Diagnose & IP-Vergabe"
    override val description = "Testet DHCP-Anfrage, IP-Zuweisung, Gateway, DNS und Antwortzeit"

    override suspend fun run(provider: NetworkFrameProvider, config: TestConfig): Flow<TestProgress<DhcpResult>> = flow {
        emit(TestProgress(TestStatus.RUNNING, 10, "DHCP-DISCOVER wird gesendet..."))
        // The link is checked before any timing starts, so a down link ends the test at once with
        // no delay.
        if (!provider.isLinkUp()) {
            emit(TestProgress(TestStatus.ERROR, 100, "Link Down - DHCP nicht möglich.", DhcpResult(
                status = TestStatus.ERROR,
                summary = "Link ist offline",
                details = mapOf("error" to "Ethernet Link Down")
            )))
            // Ends the flow here, so no SUCCESS can follow the ERROR.
            return@flow
        }

        // The timer covers the 50% emit as well as delay(150). Emit suspends until the collector
        // has handled the update, so a slow collector adds to the result. For example, a start of
        // 1000 and an end of 1152 give 152 ms.
        val startTime = System.currentTimeMillis()
        emit(TestProgress(TestStatus.RUNNING, 50, "Warte auf DHCP-OFFER / ACK..."))
        delay(150)

        val responseTime = System.currentTimeMillis() - startTime

        // The keys are German display labels, and the response time appears as text such as "152
        // ms".
        val mockDetails = mapOf(
            "Zugewiesene IP" to "172.25.7.31",
            "Subnetzmaske" to "255.255.255.0",
            "Gateway" to "172.25.0.1",
            "DNS-Server" to "172.25.0.1",
            "DHCP-Server" to "172.25.0.254",
            "Antwortzeit" to "$responseTime ms",
            "Lease Time" to "86400s (24h)"
        )

        val finalResult = DhcpResult(
            status = TestStatus.SUCCESS,
            summary = "IP: 172.25.7.31 ($responseTime ms)",
            assignedIp = "172.25.7.31",
            subnetMask = "255.255.255.0",
            gatewayIp = "172.25.0.1",
            dnsServers = listOf("172.25.0.1"),
            dhcpServerIp = "172.25.0.254",
            responseTimeMs = responseTime,
            leaseTimeSeconds = 86400,
            details = mockDetails
        )

        emit(TestProgress(TestStatus.SUCCESS, 100, finalResult.summary, finalResult))
    }
}
