/*
 * Builds the IPv6 discovery test as a cold flow of progress updates: a RUNNING step at 10 percent,
 * a 100 ms pause, then a SUCCESS step at 100 percent carrying an IPv6Result built from fixed
 * address strings.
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

class IPv6DiscoveryTest : NetworkTest<IPv6Result> {
    override val testId = "IPV6_DISCOVERY"
    override val displayName = "IPv6 Router Advertisement Analysis"
    override val description = "Analysiert IPv6-Router-Advertisements, Link-Local & SLAAC-Präfixe"

    override suspend fun run(
        provider: NetworkFrameProvider,
        config: TestConfig
    ): Flow<TestProgress<IPv6Result>> = flow {
        emit(TestProgress(TestStatus.RUNNING, 10, "Suche IPv6 Router Advertisements (RA)..."))
        // Suspends the collecting coroutine for 100 ms between the two emissions; nothing here
        // runs until the flow is collected.
        delay(100)

        // MOCK-Daten für IPv6 (Zeigt typische Strukturen)
        val linkLocal = "fe80::1095:6dff:fe7d:367"
        val prefix = "2001:db8:1::/64"
        val router = "fe80::1"

        val details = mapOf(
            "Link-Local IP" to linkLocal,
            "SLAAC Präfix" to prefix,
            "IPv6 Router" to router
        )

        val result = IPv6Result(
            status = TestStatus.SUCCESS,
            summary = "IPv6 Aktiv: $prefix via $router",
            linkLocalAddress = linkLocal,
            globalPrefix = prefix,
            routerAddress = router,
            details = details
        )

        // The summary doubles as the progress message, and the result object is attached only to
        // this final emission.
        emit(TestProgress(TestStatus.SUCCESS, 100, result.summary, result))
    }
}
