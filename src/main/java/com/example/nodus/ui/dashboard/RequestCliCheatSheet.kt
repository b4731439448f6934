/*
 * Asks the vendor CLI assistant for a cheat sheet built from the current scan and stores it in the
 * shared state.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.ScanResult
import com.example.nodus.core.ai.CliCheatSheet
import com.example.nodus.core.ai.VendorCliAssistant

suspend fun requestCliCheatSheet(
    assistant: VendorCliAssistant,
    scanResult: MutableState<ScanResult>,
    cliCheatSheet: MutableState<CliCheatSheet?>
) {
    val sheet = assistant.generateCheatSheet(scanResult.value)
    cliCheatSheet.value = sheet
}
