/*
 * Builds a PDF report from the current scan and any finished test results, then hands the file to
 * shareFile. The scan is summarised first, and the summary, the scan and the four results go to
 * the exporter.
 */
package com.example.nodus.ui.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.nodus.ScanResult
import com.example.nodus.core.ai.AiReportSummarizer
import com.example.nodus.core.report.PdfReportExporter
import com.example.nodus.core.tests.DhcpResult
import com.example.nodus.core.tests.MdnsResult
import com.example.nodus.core.tests.PingAndDnsResult
import com.example.nodus.core.tests.TcpPortResult

suspend fun generateAndShareReport(
    reportSummarizer: AiReportSummarizer,
    context: Context,
    scanResult: MutableState<ScanResult>,
    dhcpResult: MutableState<DhcpResult?>,
    pingResult: MutableState<PingAndDnsResult?>,
    tcpResult: MutableState<TcpPortResult?>,
    mdnsResult: MutableState<MdnsResult?>
) {
    // The summary must exist before export, because the exporter takes it as an argument.
    val summary = reportSummarizer.generateExecutiveSummary(scanResult.value)
    val exporter = PdfReportExporter()
    // Test results that have not run are passed as null, and a new exporter is created for each
    // report.
    val pdfFile = exporter.exportScanReport(
        context,
        scanResult.value,
        summary,
        dhcpResult = dhcpResult.value,
        pingResult = pingResult.value,
        tcpResult = tcpResult.value,
        mdnsResult = mdnsResult.value
    )
    shareFile(context, pdfFile)
}
