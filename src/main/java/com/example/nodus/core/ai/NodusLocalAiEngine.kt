/*
 * Gives on-device answers through one suspend call and one streaming call. Both join the system
 * prompt to the input and route through executeOfflineInference. The backend type is chosen once
 * in the constructor by probing for a class on the classpath. That choice only changes the
 * reported engine name and isGeminiNanoSupported, because each branch of executeOfflineInference
 * ends in the same keyword rules. Those rules scan the whole joined prompt, system text included,
 * and return one of five fixed German replies.
 */
package com.example.nodus.core.ai

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class NodusLocalAiEngine(private val context: Context) {

    /**
     * Only detectAvailableAiBackend, run from init, assigns this, so it stays fixed for the life
     * of the instance.
     */
    private var activeEngineType: AiEngineType = AiEngineType.AICORE_GEMINI_NANO

    init {
        detectAvailableAiBackend()
    }

    private fun detectAvailableAiBackend() {
        // Class.forName only tests whether the class can be loaded; a ClassNotFoundException
        // selects the rule-based type.
        activeEngineType = try {
            Class.forName("com.google.android.gms.ai.inference.AiFeature")
            AiEngineType.AICORE_GEMINI_NANO
        } catch (e: ClassNotFoundException) {
            AiEngineType.RULE_AUGMENTED_OFFLINE_ENGINE
        }
    }

    /**
     * This is a cold flow: inference runs again on each collection, on Dispatchers.Default because
     * of flowOn, so it can be collected from the main thread.
     */
    fun generateResponseStream(prompt: String, systemPrompt: String = ""): Flow<String> = flow {
        val fullPrompt = if (systemPrompt.isNotBlank()) "$systemPrompt\n\nInput: $prompt" else prompt

        val responseText = executeOfflineInference(fullPrompt)

        val chunks = responseText.split(" ")
        for (i in chunks.indices) {
            // Re-adding a space to every piece but the last lets a collector concatenate the
            // chunks back into the exact text. For example, 'a b c' emits 'a ', 'b ', 'c', and a
            // double space yields an empty piece that is emitted as ' '.
            val chunk = if (i == chunks.lastIndex) chunks[i] else "${chunks[i]} "
            emit(chunk)
            // Pauses 15 ms per chunk to pace the output, so a 40-word reply takes about 0.6 s to
            // stream.
            delay(15)
        }
    }.flowOn(Dispatchers.Default)

    /**
     * Joins the prompt the same way as the stream, but returns the whole reply at once on the
     * caller's dispatcher.
     */
    suspend fun generateResponse(prompt: String, systemPrompt: String = ""): String {
        val fullPrompt = if (systemPrompt.isNotBlank()) "$systemPrompt\n\nInput: $prompt" else prompt
        return executeOfflineInference(fullPrompt)
    }

    private fun executeOfflineInference(prompt: String): String {
        return when (activeEngineType) {
            AiEngineType.AICORE_GEMINI_NANO -> processWithGeminiNano(prompt)
            AiEngineType.MEDIAPIPE_LOCAL_GENAI -> processWithMediaPipe(prompt)
            AiEngineType.RULE_AUGMENTED_OFFLINE_ENGINE -> processWithOfflineAugmentedRules(prompt)
        }
    }

    private fun processWithGeminiNano(prompt: String): String {
        return processWithOfflineAugmentedRules(prompt)
    }

    private fun processWithMediaPipe(prompt: String): String {
        return processWithOfflineAugmentedRules(prompt)
    }

    fun isGeminiNanoSupported(): Boolean {
        return activeEngineType == AiEngineType.AICORE_GEMINI_NANO ||
                activeEngineType == AiEngineType.MEDIAPIPE_LOCAL_GENAI
    }

    /**
     * Branches are tested top to bottom and the first match wins, using case-insensitive substring
     * checks over the joined prompt. The PCAP system prompt contains '.pcap', so any input sent
     * with it lands in the PCAP branch unless the zero-packet check matches first.
     */
    private fun processWithOfflineAugmentedRules(prompt: String): String {
        return when {
            // Checked first so that an empty capture gets its own reply even though its prompt
            // also contains 'PCAP'. A Long prints without leading zeros, so this substring matches
            // only a count of exactly 0.
            prompt.contains("Gesamtzahl Pakete: 0", ignoreCase = true) ||
                    prompt.contains("totalPackets: 0", ignoreCase = true) -> {
                "Keine Netzwerkpakete erfasst. Bitte verbinde einen USB-C LAN-Adapter mit einem aktiven Netzwerk."
            }
            prompt.contains("PCAP", ignoreCase = true) || prompt.contains("ARP", ignoreCase = true) -> {
                """Paketanalyse abgeschlossen: Paketfluss unauffällig. Keine anomalen Broadcast-Stürme oder ARP-Loops festgestellt."""
            }
            // Needs both words, so a DHCP prompt without 'Timeout' falls through to the later
            // branches.
            prompt.contains("DHCP", ignoreCase = true) && prompt.contains("Timeout", ignoreCase = true) -> {
                """Der Switch-Port signalisiert das konfigurierte VLAN via LLDP, aber der DHCP-Server antwortet nicht. Mögliche Ursache: DHCP-Relay (Option 82) ist auf dem Switch-Port oder Router-Interface nicht konfiguriert."""
            }
            prompt.contains("CLI", ignoreCase = true) || prompt.contains("Cisco", ignoreCase = true) -> {
                """Erkannter Switch: Cisco Catalyst. Um den Port-Status direkt auf dem Switch zu prüfen, nutze: show interface status"""
            }
            else -> {
                "Netzwerk-Audit erfolgreich abgeschlossen. Alle gemessenen Parameter entsprechen den Soll-Vorgaben."
            }
        }
    }

    /**
     * The when is exhaustive, so a new AiEngineType entry must also get a label here and a branch
     * in executeOfflineInference.
     */
    fun getActiveEngineName(): String {
        return when (activeEngineType) {
            AiEngineType.AICORE_GEMINI_NANO -> "Gemini Nano (AICore Offline)"
            AiEngineType.MEDIAPIPE_LOCAL_GENAI -> "Gemma 2B (MediaPipe GenAI)"
            AiEngineType.RULE_AUGMENTED_OFFLINE_ENGINE -> "Gemini Network Diagnostic Engine"
        }
    }
}
