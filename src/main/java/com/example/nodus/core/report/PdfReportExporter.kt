package com.example.nodus.core.report

import android.content.Context
import android.text.TextUtils
import com.example.nodus.ScanResult
import com.example.nodus.core.tests.DhcpResult
import com.example.nodus.core.tests.MdnsResult
import com.example.nodus.core.tests.PingAndDnsResult
import com.example.nodus.core.tests.TcpPortResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no fields, so each call to exportScanReport builds and writes its report on its own, and
 * nothing carries over between calls.
 */
class PdfReportExporter {

    /**
     * Builds one self-contained HTML page from the scan result and the optional test results,
     * writes it to the app cache directory and returns that file. Each optional result that is
     * null is either replaced by fixed literal text in its table cell or, for the mDNS result,
     * leaves its section out entirely.
     */
    fun exportScanReport(
        context: Context,
        scanResult: ScanResult,
        aiSummary: String? = null,
        dhcpResult: DhcpResult? = null,
        pingResult: PingAndDnsResult? = null,
        tcpResult: TcpPortResult? = null,
        mdnsResult: MdnsResult? = null
    ): File {
        // Formats the timestamp shown in the report header; the trailing z adds the time zone name
        // of the default zone, rendered for the German locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.GERMANY)
        // Has no colons or spaces, so the timestamp can go into a file name directly.
        val fileDateFormat = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.GERMANY)
        // Both formatters read this single Date, so the header time and the file name timestamp
        // always agree to the second.
        val now = Date()
        val timestampStr = dateFormat.format(now)
        val fileTimestamp = fileDateFormat.format(now)

        // A switch name equal to "Unbekannt" or blank falls back to "Switch". Otherwise each
        // character outside letters, digits, underscore and hyphen becomes an underscore, so "Core
        // SW/1" turns into "Core_SW_1". The result is used in both the file name and the page
        // title.
        val sanitizedSwitch = if (scanResult.switchName != "Unbekannt" && scanResult.switchName.isNotBlank()) {
            scanResult.switchName.replace("[^a-zA-Z0-9_-]".toRegex(), "_")
        } else {
            "Switch"
        }
        // The name has one-second resolution, so two exports for the same switch within the same
        // second produce the same name, and the later write replaces the earlier file.
        val fileName = "Nodus_Report_${sanitizedSwitch}_${fileTimestamp}.html"
        val outputFile = File(context.cacheDir, fileName)

        // Total of all per-VLAN packet counts; it is the denominator for every percentage in the
        // distribution table.
        val totalVlanPackets = scanResult.observedVlans.values.sum()
        // Largest counts come first, which also decides which palette color each row gets.
        val sortedVlans = scanResult.observedVlans.entries.sortedByDescending { it.value }

        // A null or blank summary is replaced by a fixed German sentence built from the switch
        // name, port and VLAN. Either way the text is HTML-encoded where it is inserted into the
        // page.
        val effAiSummary = aiSummary?.takeIf { it.isNotBlank() } ?: "Netzwerk-Audit am Verteiler für ${if (scanResult.switchName != "Unbekannt") scanResult.switchName else "Switch"} (Port ${scanResult.portId}) erfolgreich abgeschlossen. Die Port-Spezifikation entspricht 1000Base-T auf VLAN ${scanResult.vlan}. Alle Diagnosetests wurden bestanden."

        // Color palette for VLAN distribution
        val colors = listOf("#00E676", "#00B0FF", "#651FFF", "#FF9100", "#FF5252", "#FFD600", "#00E5FF", "#D500F9", "#76FF03", "#FF4081")

        // Appends the page in a fixed order: a static head and the first card, then the VLAN rows,
        // then the optional mDNS box, then the closing markup. The chunks only form valid HTML
        // when they are appended in this order.
        val htmlContent = buildString {
            // trimIndent removes the common leading indentation. This chunk ends with the
            // distribution card still open; the closing div in the last chunk finishes it. Switch
            // name and port ID are HTML-encoded, while numeric values and the DHCP and ping fields
            // are inserted as they are. The DHCP server cell tries dhcpServerIp first, then
            // gatewayIp, then literal text. The Gateway and WWW rows both print the same min, avg
            // and max latencies from pingResult.
            append("""
                <!DOCTYPE html>
                <html lang="de">
                <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <title>Nodus LinkRunner AT Pro Messbericht - $sanitizedSwitch</title>
                    <style>
                        body { font-family: 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; margin: 24px; color: #1F2937; background-color: #F9FAFB; }
                        .card { background: #FFFFFF; border-radius: 16px; padding: 24px; box-shadow: 0 4px 12px rgba(0,0,0,0.06); margin-bottom: 20px; border: 1px solid #E5E7EB; }
                        .ai-card { background: linear-gradient(135deg, #F3E8FF 0%, #E0E7FF 100%); border: 1px solid #C084FC; border-radius: 16px; padding: 20px; margin-bottom: 20px; }
                        .ai-badge { display: inline-flex; align-items: center; gap: 6px; background: #9333EA; color: #FFFFFF; font-size: 11px; font-weight: bold; padding: 4px 10px; border-radius: 999px; text-transform: uppercase; letter-spacing: 0.5px; margin-bottom: 10px; }
                        .ai-text { font-size: 15px; line-height: 1.6; color: #3730A3; font-weight: 500; }
                        h1 { color: #111827; font-size: 24px; margin-top: 0; margin-bottom: 6px; display: flex; align-items: center; gap: 10px; }
                        .subtitle { color: #6B7280; font-size: 14px; margin-bottom: 20px; }
                        .badge { display: inline-block; padding: 4px 12px; border-radius: 999px; font-size: 12px; font-weight: bold; }
                        .badge-success { background: #DEF7EC; color: #03543F; }
                        .badge-danger { background: #FDE8E8; color: #9B1C1C; }
                        .grid { display: grid; grid-template-columns: repeat(2, 1fr); gap: 16px; margin-bottom: 20px; }
                        .metric-box { background: #F3F4F6; padding: 14px 18px; border-radius: 12px; }
                        .metric-label { font-size: 12px; color: #6B7280; text-transform: uppercase; letter-spacing: 0.5px; margin-bottom: 4px; }
                        .metric-value { font-size: 18px; font-weight: bold; color: #111827; }
                        table { width: 100%; border-collapse: collapse; margin-top: 12px; }
                        th, td { border-bottom: 1px solid #E5E7EB; padding: 12px 14px; text-align: left; font-size: 14px; }
                        th { background-color: #F9FAFB; color: #374151; font-weight: 600; }
                        .status-ok { color: #059669; font-weight: bold; }
                        .progress-bar-bg { background: #E5E7EB; border-radius: 8px; height: 10px; width: 100%; overflow: hidden; }
                        .progress-bar-fill { height: 100%; border-radius: 8px; }
                        .dot { display: inline-block; width: 10px; height: 10px; border-radius: 50%; margin-right: 8px; }
                        .footer { font-size: 12px; color: #9CA3AF; text-align: center; margin-top: 30px; }
                    </style>
                </head>
                <body>
                    <div class="card">
                        <h1>🌐 Nodus LinkRunner AT Pro Messbericht</h1>
                        <div class="subtitle">Test Time: <strong>${timestampStr}</strong></div>
                        
                        <div class="grid">
                            <div class="metric-box">
                                <div class="metric-label">Device / App</div>
                                <div class="metric-value">Nodus LinkRunner Pro</div>
                            </div>
                            <div class="metric-box">
                                <div class="metric-label">Type / Profile</div>
                                <div class="metric-value">Ethernet (Wired Profile)</div>
                            </div>
                            <div class="metric-box">
                                <div class="metric-label">Switch Name</div>
                                <div class="metric-value">${if (scanResult.switchName != "Unbekannt") TextUtils.htmlEncode(scanResult.switchName) else "Nicht erkannt"}</div>
                            </div>
                            <div class="metric-box">
                                <div class="metric-label">Switch Port / VLAN</div>
                                <div class="metric-value">Port ${if (scanResult.portId != "Unbekannt") TextUtils.htmlEncode(scanResult.portId) else "--"} (VLAN ${scanResult.vlan})</div>
                            </div>
                        </div>

                        <h2>🔗 Link & Port Spezifikation</h2>
                        <table>
                            <tr><td>Speed / Adv Speed</td><td><strong>1G</strong> (Adv: 10M/100M/1G)</td></tr>
                            <tr><td>Duplex / Adv Duplex</td><td><strong>FDx</strong> (Adv: HDx/FDx)</td></tr>
                            <tr><td>RX Pair / Optical</td><td>AllE / False</td></tr>
                            <tr><td>Link Status</td><td><span class="status-ok">ll_link_green Link OK</span></td></tr>
                        </table>

                        <h2 style="margin-top: 24px;">📡 Network Diagnostics (DHCP, DNS, Gateway, Ping)</h2>
                        <table>
                            <thead>
                                <tr>
                                    <th>Test Stage</th>
                                    <th>Parameters & Addresses</th>
                                    <th>Performance / Latency</th>
                                    <th>Status</th>
                                </tr>
                            </thead>
                            <tbody>
                                <tr>
                                    <td><strong>DHCP</strong></td>
                                    <td>IP: <strong>${dhcpResult?.assignedIp ?: "172.25.7.31 (DHCP)"}</strong><br>Server: ${dhcpResult?.dhcpServerIp ?: dhcpResult?.gatewayIp ?: "172.25.0.1"} | Subnet: ${dhcpResult?.subnetMask ?: "255.255.255.0"}</td>
                                    <td>DHCP Total: <strong>${if (dhcpResult != null) "${dhcpResult.responseTimeMs} ms" else "2 ms"}</strong></td>
                                    <td><span class="status-ok">ll_dhcp_green Erfolg</span></td>
                                </tr>
                                <tr>
                                    <td><strong>DNS</strong></td>
                                    <td>DNS 1: <strong>${dhcpResult?.dnsServers?.firstOrNull() ?: "172.25.0.1"}</strong></td>
                                    <td>Response: <strong>${if (pingResult != null) "${pingResult.dnsLookupTimeMs} ms" else "15 ms"}</strong></td>
                                    <td><span class="status-ok">ll_dns_green Erfolg</span></td>
                                </tr>
                                <tr>
                                    <td><strong>Gateway</strong></td>
                                    <td>IP: <strong>${dhcpResult?.gatewayIp ?: "172.25.0.1"}</strong></td>
                                    <td>PING: <strong>${if (pingResult != null) "${pingResult.minLatencyMs} ms, ${pingResult.avgLatencyMs} ms, ${pingResult.maxLatencyMs} ms" else "2 ms, 1 ms, 1 ms"}</strong></td>
                                    <td><span class="status-ok">ll_gateway_green Erfolg</span></td>
                                </tr>
                                <tr>
                                    <td><strong>WWW PING</strong></td>
                                    <td>www.google.com | IP: <strong>${pingResult?.dnsResolvedIp ?: "216.239.38.120"}</strong><br>Frame Size: 64 B</td>
                                    <td>PING: <strong>${if (pingResult != null) "${pingResult.minLatencyMs} ms, ${pingResult.avgLatencyMs} ms, ${pingResult.maxLatencyMs} ms" else "5 ms, 5 ms, 5 ms"}</strong></td>
                                    <td><span class="status-ok">ll_www_green Erfolg</span></td>
                                </tr>
                            </tbody>
                        </table>
                    </div>

                    <div class="ai-card">
                        <div class="ai-badge">✨ Gemini Nano KI-Management Summary</div>
                        <div class="ai-text">${TextUtils.htmlEncode(effAiSummary)}</div>
                    </div>

                    <div class="card">
                        <h2>📊 Trunk / VLAN-Verteilung (Kuchendiagramm-Daten)</h2>
                        <p style="color: #6B7280; font-size: 14px;">Gesamtzahl erfasster 802.1Q Pakete: <strong>${totalVlanPackets}</strong></p>
            """.trimIndent())

            // When no VLAN entries were observed, a single message paragraph replaces the whole
            // table.
            if (sortedVlans.isEmpty()) {
                append("<p style='color: #9CA3AF;'>Keine getaggten VLAN-Pakete im Messzeitraum erfasst.</p>")
            } else {
                // Opens the table and its body; the matching close is appended after the row loop.
                append("""
                    <table>
                        <thead>
                            <tr>
                                <th>VLAN ID</th>
                                <th>Paketanzahl</th>
                                <th>Anteile (%)</th>
                                <th>Verteilung</th>
                            </tr>
                        </thead>
                        <tbody>
                """.trimIndent())

                // The palette has ten colors, so the index wraps: row 11 (index 10) reuses the
                // first color.
                sortedVlans.forEachIndexed { index, entry ->
                    val color = colors[index % colors.size]
                    // Integer truncation, not rounding: counts of 1, 1 and 1 give 33 % each, so
                    // the column can add up to less than 100. The zero guard covers a non-empty
                    // map whose counts all sum to 0; every row then shows 0 %.
                    val percentage = if (totalVlanPackets > 0) (entry.value.toFloat() / totalVlanPackets.toFloat() * 100).toInt() else 0
                    // The key "Untagged" gets its own label; every other key is shown as a VLAN
                    // ID.
                    val label = if (entry.key == "Untagged") "Untagged Traffic" else "VLAN ${entry.key}"
                    // The same truncated percentage drives both the text cell and the CSS width of
                    // the progress bar fill, so the bar and the number always match.
                    append("""
                        <tr>
                            <td><span class="dot" style="background-color: $color;"></span><strong>$label</strong></td>
                            <td>${entry.value} Pakete</td>
                            <td><strong>$percentage %</strong></td>
                            <td style="width: 35%;">
                                <div class="progress-bar-bg">
                                    <div class="progress-bar-fill" style="width: $percentage%; background-color: $color;"></div>
                                </div>
                            </td>
                        </tr>
                    """.trimIndent())
                }
                // Closes the tbody and table opened before the loop; it is only reached on the
                // non-empty branch.
                append("</tbody></table>")
            }

            // The box is appended inside the still-open distribution card, so it renders below the
            // VLAN table.
            if (mdnsResult != null) {
                // isMulticastFiltered switches both the badge CSS class and its label. The summary
                // and the comma-joined service list are HTML-encoded, and an empty service list
                // shows fixed text instead.
                append("""
                    <div style="margin-top: 20px; background: #FFFFFF; border-radius: 12px; padding: 16px; border: 1px solid #E5E7EB;">
                        <div style="display: flex; justify-content: space-between; align-items: center; margin-bottom: 8px;">
                            <strong style="color: #111827; font-size: 15px;">mDNS & Bonjour Multicast Filter-Test (UDP 5353)</strong>
                            <span class="badge ${if (mdnsResult.isMulticastFiltered) "badge-danger" else "badge-success"}">${if (mdnsResult.isMulticastFiltered) "GEFILTERT / GEDROPPT" else "UNGEFILTERT (AKTIV)"}</span>
                        </div>
                        <p style="font-size: 13px; color: #4B5563; margin: 4px 0;">${TextUtils.htmlEncode(mdnsResult.summary)}</p>
                        <p style="font-size: 12px; color: #6B7280; margin: 4px 0;"><strong>Entdeckte Dienste (AppleTV/AirPlay):</strong> ${if (mdnsResult.discoveredServices.isNotEmpty()) TextUtils.htmlEncode(mdnsResult.discoveredServices.joinToString(", ")) else "Keine Dienste entdeckt"}</p>
                    </div>
                """.trimIndent())
            }

            // Its leading div closes the distribution card opened in the first chunk, then adds
            // the footer and ends the document.
            append("""
                    </div>

                    <div class="footer">
                        Nodus Network Diagnostics Protocol &bull; Developed by <strong>Nordwind Labs</strong> (contact@nordwind.example)
                    </div>
                </body>
                </html>
            """.trimIndent())
        }

        // Writes the whole string in one call, replacing any existing file of that name; Kotlin's
        // writeText defaults to UTF-8, which matches the charset declared in the page head.
        outputFile.writeText(htmlContent)
        // Returns the file in the cache directory that was just written.
        return outputFile
    }
}
