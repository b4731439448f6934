/*
 * Summarises the current scan and exports the scan and summary to a PDF file, then hands that file
 * to shareFile.
 */
package com.example.nodus.ui.dashboard

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.nodus.ScanResult
import com.example.nodus.core.ai.AiReportSummarizer
import com.example.nodus.core.report.PdfReportExporter

class ScanReportShare(
    private val reportSummarizer: AiReportSummarizer,
    private val context: Context,
    private val scanResult: MutableState<ScanResult>
) {
    suspend operator fun invoke() {
        val summary = reportSummarizer.generateExecutiveSummary(scanResult.value)
        // scanResult.value is read again after the suspending summary call, so it may differ from
        // the scan that was summarised.
        val file = PdfReportExporter().exportScanReport(context, scanResult.value, summary)
        shareFile(context, file)
    }
}
