/*
 * Shows a bottom sheet that starts the DashboardModel's AI actions and sends a free-text prompt,
 * with labels chosen by the model's locale flag. Each button first calls onDismiss and then its
 * action; the model methods launch coroutines and return at once, so the sheet closes while the
 * work runs. The prompt text lives in remembered state inside the sheet.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lists the offline AI features and starts each; every choice closes the sheet.
 */
@Composable
fun AiHubSheet(model: DashboardModel, onDismiss: () -> Unit, onVoice: () -> Unit) {
    // Read from Compose state, so switching language recomposes the labels.
    val en = model.isEnglishLocale.value
    // Survives recomposition but starts empty again whenever the sheet re-enters composition.
    val prompt = remember { mutableStateOf("") }
    // skipPartiallyExpanded opens the sheet at full height without a half-open step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = CardColor,
        scrimColor = Color.Black.copy(alpha = 0.6f)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(if (en) "AI hub" else "KI-Hub", style = MaterialTheme.typography.titleLarge.copy(color = Color.White, fontWeight = FontWeight.Bold))
            // The engine name is queried on every recomposition of the sheet.
            BodyText("Engine: ${model.aiEngine.getActiveEngineName()}")
            // Label-action pairs; the first four are bound model methods and the last is the
            // caller's voice callback, and any value an action returns is ignored.
            listOf(
                (if (en) "Copilot diagnosis" else "Copilot-Diagnose") to model::requestCopilot,
                (if (en) "CLI cheat sheet" else "CLI-Spickzettel") to model::requestCheatSheet,
                (if (en) "PCAP analysis" else "PCAP-Analyse") to model::requestPcapAiAnalysis,
                (if (en) "Export report" else "Bericht exportieren") to model::exportReport,
                (if (en) "Voice command" else "Sprachbefehl") to onVoice
            ).forEach { (label, action) ->
                AccentButton(label, {
                    // The sheet is closed before the action starts.
                    onDismiss()
                    action()
                })
            }
            ToolTextField(prompt.value, { prompt.value = it }, if (en) "Ask the AI" else "Frage an die KI")
            // Enabled only for non-blank text, so askAi is never reached from here with an empty
            // prompt.
            AccentButton(if (en) "Send" else "Senden", {
                onDismiss()
                model.askAi(prompt.value)
            }, prompt.value.isNotBlank())
        }
    }
}
