/*
 * Builds a PDF from the current scan result together with an AI executive summary, then hands the
 * file to shareFile.
 */
package com.example.nodus.ui.dashboard

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.nodus.ScanResult
import com.example.nodus.core.ai.AiReportSummarizer
import com.example.nodus.core.report.PdfReportExporter

suspend fun shareScanReport(
    aiReportSummarizer: AiReportSummarizer,
    context: Context,
    scanResult: MutableState<ScanResult>
) {
    // The summary is generated first because the exporter takes it as input.
    val summary = aiReportSummarizer.generateExecutiveSummary(scanResult.value)
    val exporter = PdfReportExporter()
    val file = exporter.exportScanReport(context, scanResult.value, summary)
    shareFile(context, file)
}
