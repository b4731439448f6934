/*
 * Draws the dashboard, topology and tools tabs, plus the shared card, button, text-field and text
 * helpers they use. Every tab reads DashboardModel states, so results written by the model's
 * coroutines recompose the screens, and buttons call model methods that launch the work. The
 * dashboard builds a list of card lambdas (switch, VLAN, then one per test) and lays them out two
 * per row. Card status comes from the auto-test report and from whether scanResult fields still
 * hold the "Unbekannt" placeholder.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.DeviceHub
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.NetworkPing
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.nodus.ScanResult
import com.example.nodus.core.ai.CopilotSeverity
import com.example.nodus.core.engine.TestResult
import com.example.nodus.core.engine.TestStatus
import com.example.nodus.core.tests.DhcpResult
import com.example.nodus.core.tests.IPv6Result
import com.example.nodus.core.tests.LldpCdpResult
import com.example.nodus.core.tests.MdnsResult
import com.example.nodus.core.tests.PingAndDnsResult
import com.example.nodus.core.tests.SubnetScannerResult
import com.example.nodus.core.tests.TcpPortResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keyed by test id; an id missing here falls back to the Lan icon.
 */
private val testIcons = mapOf(
    "LLDP_CDP_DISCOVERY" to Icons.Rounded.DeviceHub, "DHCP_DIAGNOSTICS" to Icons.Rounded.Dns,
    "PING_AND_DNS" to Icons.Rounded.NetworkPing, "TCP_PORT_TEST" to Icons.Rounded.Cable,
    "MDNS_BONJOUR_TEST" to Icons.Rounded.Cast, "IPV6_DISCOVERY" to Icons.Rounded.Language,
    "SUBNET_SCANNER" to Icons.Rounded.Lan
)

@Composable
fun DashboardTabContent(model: DashboardModel) {
    val en = model.isEnglishLocale.value
    val scan = model.scanResult.value
    val state = model.autoTest.value
    TabColumn {
        AccentButton(if (en) "Report" else "Bericht", model::exportReport)
        model.copilotDiagnosis.value?.let { diagnosis ->
            val color = when (diagnosis.severityLevel) {
                CopilotSeverity.OK -> Accent
                CopilotSeverity.WARNING -> Color(0xFFFF9100)
                CopilotSeverity.CRITICAL -> Color(0xFFFF5252)
            }
            ToolCard(diagnosis.headline, color) {
                BodyText(diagnosis.summary)
                BodyText(diagnosis.probableCause)
                diagnosis.recommendedSteps.forEach { BodyText("• $it") }
            }
        }
        // The line stays after a scan while a message remains, for example the stop message.
        if (state.isRunning || state.currentMessage.isNotBlank()) {
            BodyText("${state.currentMessage} (${state.currentProgress} %)")
        }
        // Cards are lambdas taking a Modifier so the row can give each one its weight; switch and
        // VLAN turn SUCCESS once their field differs from the placeholder.
        val cards = mutableListOf<@Composable (Modifier) -> Unit>(
            { m ->
                GridDiagnosticCard(
                    Icons.Rounded.Router, "Switch", if (scan.switchName != "Unbekannt") TestStatus.SUCCESS else TestStatus.IDLE,
                    scan.switchName, scan.switchModel, "Port ${scan.portId}", isEnglishLocale = en, modifier = m
                )
            },
            { m ->
                GridDiagnosticCard(
                    Icons.Rounded.Layers, "VLAN", if (scan.vlan != "Unbekannt") TestStatus.SUCCESS else TestStatus.IDLE,
                    "VLAN ${scan.vlan}", model.vlanManager.getVlan(scan.vlan)?.first ?: "--", isEnglishLocale = en, modifier = m
                )
            }
        )
        model.tests.forEach { test ->
            val result = state.report.results[test.testId]
            // A test counts as running only while it is the runner's current test.
            val running = state.isRunning && state.currentTestId == test.testId
            // With a result, metrics supplies the two lines; without one, "--" and the test
            // description are shown.
            val (main, sub) = result?.let { metrics(it, en) } ?: ("--" to test.description)
            cards += { m ->
                GridDiagnosticCard(
                    testIcons[test.testId] ?: Icons.Rounded.Lan, test.displayName,
                    result?.status ?: if (running) TestStatus.RUNNING else TestStatus.IDLE,
                    main, sub, isEnglishLocale = en, modifier = m
                )
            }
        }
        // Example: 2 fixed cards plus 7 tests give 9 cards, so four full rows and one single.
        cards.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { card -> card(Modifier.weight(1f)) }
                // An empty weighted column keeps a lone card at half width.
                if (row.size == 1) Column(Modifier.weight(1f)) {}
            }
        }
    }
}

/**
 * Main and sub metric of a test result, as the result classes hold them.
 */
private fun metrics(result: TestResult, en: Boolean): Pair<String, String> = when (result) {
    is LldpCdpResult -> (result.switchName ?: "--") to "Port ${result.portId ?: "--"} • VLAN ${result.vlanId ?: "--"}"
    is DhcpResult -> (result.assignedIp ?: "--") to "GW ${result.gatewayIp ?: "--"} • ${result.responseTimeMs} ms"
    is PingAndDnsResult -> "Ø ${result.avgLatencyMs} ms" to "${result.dnsResolvedIp ?: "--"} • ${result.packetLossPercent} % Loss"
    is TcpPortResult -> (if (result.isPortOpen) (if (en) "OPEN" else "OFFEN") else if (en) "CLOSED" else "GESCHLOSSEN") to
        "${result.targetHost}:${result.targetPort} • Ø ${result.responseTimeMs} ms"
    is MdnsResult -> (if (result.isMulticastFiltered) (if (en) "FILTERED" else "GEFILTERT") else if (en) "UNFILTERED" else "UNGEFILTERT") to
        "${result.capturedMdnsPacketsCount} ${if (en) "packets" else "Pakete"} • ${result.discoveredServices.size} ${if (en) "services" else "Dienste"}"
    is IPv6Result -> (result.globalPrefix ?: "--") to "Router ${result.routerAddress ?: "--"}"
    is SubnetScannerResult -> "${result.hosts.size} Hosts" to result.hosts.joinToString(", ") { it.ip }
    else -> result.summary to ""
}

@Composable
fun TopologyTabContent(model: DashboardModel) {
    val en = model.isEnglishLocale.value
    val scan = model.scanResult.value
    TabColumn {
        ToolCard(if (en) "Port topology" else "Port-Topologie") {
            BodyText(if (en) "This device (Nodus)" else "Dieses Gerät (Nodus)")
            BodyText("↓ Switch: ${scan.switchName} (${scan.switchModel})")
            BodyText("↓ Port: ${scan.portId}")
            // The first element of getVlan's result is shown as the VLAN name, and "--" when the
            // lookup returns null.
            BodyText("↓ VLAN ${scan.vlan}: ${model.vlanManager.getVlan(scan.vlan)?.first ?: "--"}")
        }
        ToolCard(if (en) "VLAN distribution" else "VLAN-Verteilung") {
            VlanDistribution(scan, model, en)
        }
        // Shown only after a cheat sheet was requested.
        model.cliCheatSheet.value?.let { sheet ->
            ToolCard(if (en) "CLI cheat sheet" else "CLI-Spickzettel") {
                BodyText("${sheet.vendorName} • ${sheet.switchModel} • Port ${sheet.targetPort}")
                sheet.commands.forEach {
                    Text(it.command, color = Accent, fontWeight = FontWeight.Bold)
                    BodyText(it.description)
                }
            }
        }
    }
}

@Composable
private fun VlanDistribution(scan: ScanResult, model: DashboardModel, en: Boolean) {
    // Total of the frame counts across all observed VLANs.
    val total = scan.observedVlans.values.sum()
    // With no frames the message shows and the loop below draws nothing.
    if (total == 0) {
        BodyText(if (en) "No tagged frames seen yet." else "Noch keine getaggten Frames erfasst.")
    }
    // Sorted by count; example: {"10":30,"20":10} gives total 40, so VLAN 10 at 75 % and VLAN 20
    // at 25 %.
    scan.observedVlans.entries.sortedByDescending { it.value }.forEach { (vlan, count) ->
        val name = model.vlanManager.getVlan(vlan)?.first?.let { " – $it" } ?: ""
        // Integer division truncates: 1 of 3 shows 33 %.
        BodyText("VLAN $vlan$name: $count ${if (en) "packets" else "Pakete"} (${count * 100 / total} %)")
        LinearProgressIndicator(progress = { count.toFloat() / total }, modifier = Modifier.fillMaxWidth(), color = Accent)
    }
}

@Composable
fun ToolsTabContent(model: DashboardModel) {
    val en = model.isEnglishLocale.value
    TabColumn {
        ToolCard("TCP Port Tracker") {
            ToolTextField(model.tcpTargetHost.value, { model.tcpTargetHost.value = it }, "Host")
            ToolTextField(model.tcpTargetPort.value, { model.tcpTargetPort.value = it }, "Port")
            // Checks the host and port typed in the two fields above.
            AccentButton(if (en) "Check port" else "Port prüfen", model::runTcpTracker)
            model.tcpResult.value?.let { tcp ->
                BodyText(tcp.summary)
                BodyText((if (en) "Latencies: " else "Latenzen: ") + tcp.historyMs.joinToString(" / ") { "$it ms" })
            }
        }
        ToolCard(if (en) "DHCP diagnostics" else "DHCP-Diagnose") {
            AccentButton(if (en) "Run DHCP test" else "DHCP testen", model::runDhcp)
            model.dhcpResult.value?.let { dhcp ->
                BodyText(dhcp.summary)
                dhcp.details.forEach { (k, v) -> BodyText("$k: $v") }
            }
        }
        ToolCard("Ping & DNS") {
            AccentButton(if (en) "Run ping" else "Ping starten", model::runPing)
            model.pingResult.value?.let { ping ->
                BodyText(ping.summary)
                BodyText("DNS: ${ping.dnsResolvedIp ?: "--"} (${ping.dnsLookupTimeMs} ms)")
            }
        }
        ToolCard("mDNS / Bonjour") {
            val running = model.isMdnsTestRunning.value
            // Disabled while a test runs, with the label showing that state.
            AccentButton(if (running) (if (en) "Running…" else "Läuft…") else if (en) "Run mDNS test" else "mDNS testen", model::runMdns, !running)
            model.mdnsResult.value?.let { mdns ->
                BodyText(mdns.summary)
                BodyText((if (en) "Services: " else "Dienste: ") + mdns.discoveredServices.ifEmpty { listOf("--") }.joinToString(", "))
                BodyText(mdns.probableCause)
            }
        }
        ToolCard("Port-Blinker") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Intervals are in milliseconds; labels use a decimal comma.
                listOf(500L to "0,5 s", 1000L to "1 s", 2000L to "2 s").forEach { (interval, label) ->
                    AccentButton(label, { model.startBlinker(interval) })
                }
            }
            // Stop controls appear only while a blinker job exists.
            if (model.blinkerJob.value != null) {
                AccentButton("Stopp", model::stopBlinker)
                BodyText(model.blinkerMessage.value)
            }
        }
        ToolCard("iPerf3") {
            ToolTextField(model.iperfServer.value, { model.iperfServer.value = it }, "Server")
            AccentButton(if (en) "Start speed test" else "Speedtest starten", model::startIperf, !model.isIperfRunning.value)
            val iperf = model.iperfState.value
            // Hidden until the engine sets a status, since the initial message is blank.
            if (iperf.statusMessage.isNotBlank()) {
                BodyText((if (en) "Current: " else "Aktuell: ") + "${iperf.currentMbps} Mbit/s • Ø ${iperf.averageMbps} Mbit/s")
                BodyText(iperf.statusMessage)
            }
        }
        ToolCard(if (en) "PCAP recording" else "PCAP-Mitschnitt") {
            // Exactly one of record or stop is shown, following the recording flag.
            if (model.isRecordingPcap.value) {
                AccentButton(if (en) "Stop recording" else "Aufnahme stoppen", model::stopPcap)
            } else {
                AccentButton(if (en) "Record" else "Aufnehmen", model::startPcap)
            }
            BodyText("${model.pcapCount.value} Frames")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AccentButton(if (en) "Share" else "Teilen", model::sharePcap)
                AccentButton(if (en) "AI analysis" else "KI-Analyse", model::analysePcap)
            }
            model.pcapAiSummary.value?.let { BodyText(it) }
        }
        ToolCard(if (en) "Scan history" else "Mess-Historie") {
            // German date pattern regardless of the locale flag; the formatter is created on each
            // recomposition.
            val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
            model.history.value.forEach { saved ->
                Text(
                    "${format.format(Date(saved.timestamp))} • ${saved.switchName} • Port ${saved.portDesc} • VLAN ${saved.vlan}",
                    color = Color.White,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Loads the saved entry into the live scan state; the model and IP are not
                        // stored, so they return to the placeholder, and the view jumps to the
                        // dashboard.
                        model.scanResult.value = ScanResult(
                            switchName = saved.switchName, portId = saved.portDesc, vlan = saved.vlan,
                            observedVlans = saved.observedVlans, rawData = saved.rawJson
                        )
                        model.selectedTab.value = DashboardTab.DASHBOARD
                    }.padding(vertical = 6.dp)
                )
            }
            AccentButton(if (en) "Clear history" else "Historie löschen", {
                // The history is cleared in storage first and then reloaded into state so the list
                // empties.
                model.historyManager.clearHistory()
                model.history.value = model.historyManager.getScans()
            })
        }
        ToolCard(if (en) "VLAN profiles" else "VLAN-Profile") {
            // Only sets the flag; the management view that reads it is drawn elsewhere.
            AccentButton(if (en) "Manage VLAN profiles" else "VLAN-Profile verwalten", { model.showVlanManagement.value = true })
        }
    }
}

@Composable
private fun TabColumn(content: @Composable ColumnScope.() -> Unit) {
    // Scrollable column with shared padding and spacing for every tab.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
internal fun ToolCard(title: String, borderColor: Color = BorderColor, content: @Composable ColumnScope.() -> Unit) {
    // Dark card with a border colour that callers can override, as the dashboard does by severity.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = CardColor),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun AccentButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Disabled buttons keep a faded accent rather than the theme's grey.
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Accent, contentColor = Color.Black,
            disabledContainerColor = Accent.copy(alpha = 0.25f), disabledContentColor = Color.LightGray
        )
    ) {
        Text(label)
    }
}

/**
 * Light text on the dark cards, whichever colour scheme the system gives.
 */
@Composable
internal fun ToolTextField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Single line keeps host and port fields from wrapping.
    OutlinedTextField(
        value, onValueChange,
        label = { Text(label) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedLabelColor = Accent, unfocusedLabelColor = Color.Gray, focusedBorderColor = Accent
        )
    )
}

@Composable
internal fun BodyText(text: String) {
    // Shared light grey body text for the dark cards.
    Text(text, color = Color.LightGray)
}
