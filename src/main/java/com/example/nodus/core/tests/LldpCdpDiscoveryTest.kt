/*
 * Listens to frames from the provider for a time window, turns each frame into JSON through the
 * parser, and builds a result from any frame that names a switch or a port. Progress is emitted
 * twice: a start message at 10 percent, then the final result at 100 percent. If no frame matched
 * within the window, the final result is a warning.
 */
package com.example.nodus.core.tests

import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.engine.TestStatus
import com.example.nodus.usb.LldpParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class LldpCdpDiscoveryTest : NetworkTest<LldpCdpResult> {
    override val testId = "LLDP_CDP_DISCOVERY"
    override val displayName = "Switch-Erkennung (LLDP / CDP)"
    override val description = "Erkennt Nächstgelegenen Switch, Port, VLAN und Management-IP"

    /**
     * Created on first use, so the parser is only built once a frame actually arrives.
     */
    private val parser: LldpParser by lazy { LldpParser() }

    override suspend fun run(provider: NetworkFrameProvider, config: TestConfig): Flow<TestProgress<LldpCdpResult>> = flow {
        emit(TestProgress(TestStatus.RUNNING, 10, "Warte auf LLDP/CDP Pakete vom Switch (bis zu 30s)..."))
        
        var capturedResult: LldpCdpResult? = null
        // The window never drops below 30 seconds: a configured 5000 ms becomes 30000 ms, while
        // 60000 ms stays as it is.
        val timeoutMs = config.timeoutMs.coerceAtLeast(30000L)
        
        // Frames are collected until the timeout; a later matching frame replaces an earlier result
        withTimeoutOrNull(timeoutMs) {
            var progress = 0
            // Collection ends only when the frame flow completes or the timeout cancels it, so
            // even after a match the test keeps listening for the rest of the window.
            provider.receivedFrames.collect { frame ->
                try {
                    val jsonStr = parser.parsePacket(frame)
                    // Output that is not a JSON object, or that contains an "error" key text
                    // anywhere, is skipped without touching the current result.
                    if (jsonStr.startsWith("{") && !jsonStr.contains("\"error\"")) {
                        val json = JSONObject(jsonStr)
                        // Missing fields fall back to defaults, so the protocol reads as LLDP and
                        // the VLAN as unknown unless the parser supplies them.
                        val type = json.optString("type", "LLDP")
                        val vlan = json.optString("vlan", "Unbekannt")
                        
                        val tlvs = json.optJSONObject("tlvs")
                        val chassis = tlvs?.let { if (it.has("5")) it.getString("5") else null }
                        val port = tlvs?.let { if (it.has("4")) it.getString("4") else null }
                        val sysDesc = tlvs?.let { if (it.has("6")) it.getString("6") else null }
                        val mgmtIp = tlvs?.let { if (it.has("mgmtIp")) it.getString("mgmtIp") else null }
                        
                        // Frames carrying neither a chassis nor a port value are ignored, even if
                        // they have a description or a management IP.
                        if (chassis != null || port != null) {
                            val details = mutableMapOf<String, String>()
                            if (chassis != null) details["Switch Name"] = chassis
                            if (port != null) details["Port ID"] = port
                            if (sysDesc != null) details["Modell"] = sysDesc
                            if (mgmtIp != null) details["Management IP"] = mgmtIp
                            details["VLAN ID"] = vlan
                            details["Protokoll"] = type
                            val summary = "Switch: ${chassis ?: "Unbekannt"}, Port: ${port ?: "Unbekannt"}"
                            capturedResult = LldpCdpResult(
                                status = TestStatus.SUCCESS,
                                summary = summary,
                                switchName = chassis,
                                portId = port,
                                managementIp = mgmtIp,
                                model = sysDesc,
                                vlanId = vlan,
                                protocolType = type,
                                details = details
                            )
                            // Returning here ends only the handling of this frame; later frames
                            // are still collected.
                            return@collect
                        }
                    }
                } catch (ignored: Exception) { }
            }
        }

        // A null here means no frame passed the checks before the window closed.
        val result = capturedResult ?: LldpCdpResult(
            status = TestStatus.WARNING,
            summary = "Keine LLDP/CDP-Pakete empfangen (Timeout)",
            details = mapOf("info" to "Kein LLDP/CDP Frame im Zeitfenster empfangen.")
        )

        emit(TestProgress(result.status, 100, result.summary, result))
    }
}
