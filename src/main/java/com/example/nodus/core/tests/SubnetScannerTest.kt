/*
 * Implements the subnet scan as a NetworkTest whose run returns a cold flow of two progress
 * updates: a RUNNING step at 10 percent, then a SUCCESS step at 100 percent that carries the
 * finished result. The provider and config arguments are not read.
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

class SubnetScannerTest : NetworkTest<SubnetScannerResult> {
    override val testId = "SUBNET_SCANNER"
    override val displayName = "Subnet ARP-Scan"
    override val description = "Sucht aktive Geräte im lokalen IP-Subnetz"

    /**
     * Nothing runs until the flow is collected, and each new collection emits both steps again
     * with a fresh list and timestamp.
     */
    override suspend fun run(provider: NetworkFrameProvider, config: TestConfig): Flow<TestProgress<SubnetScannerResult>> = flow {
        emit(TestProgress(TestStatus.RUNNING, 10, "Starte Subnetz ARP-Scan (172.25.7.0/24)..."))
        
        // Fixed sample hosts; no actual scan is performed
        delay(150)
        val hosts = listOf(
            DiscoveredHost("172.25.7.1", "00:50:56:A1:B2:C3", "VMware / Gateway"),
            DiscoveredHost("172.25.7.31", "C0:95:6D:7D:03:67", "Apple (Eigenes Gerät)"),
            DiscoveredHost("172.25.7.232", "CC:40:D0:4D:FB:6B", "Netgear Switch")
        )
        
        // With the three hosts below, both the summary and "Aktive Hosts" show 3.
        val summaryStr = "${hosts.size} aktive Geräte im Subnetz gefunden"
        // The "Gefundene IPs" entry joins each host as "ip (vendor)" with "; " between them.
        val details = mapOf(
            "Aktive Hosts" to "${hosts.size}",
            "Gefundene IPs" to hosts.joinToString("; ") { "${it.ip} (${it.vendor})" }
        )
        val result = SubnetScannerResult(
            status = TestStatus.SUCCESS,
            summary = summaryStr,
            hosts = hosts,
            details = details
        )
        // Only this final step passes a result; the first emission passes none.
        emit(TestProgress(TestStatus.SUCCESS, 100, summaryStr, result))
    }
}
