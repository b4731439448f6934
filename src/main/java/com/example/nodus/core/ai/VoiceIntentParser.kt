package com.example.nodus.core.ai

import android.content.Context
import kotlinx.coroutines.CancellationException

/**
 * The context is used only to build the default engine; a caller that passes its own aiEngine
 * makes it unused.
 */
class VoiceIntentParser(
    context: Context,
    private val aiEngine: NodusLocalAiEngine = NodusLocalAiEngine(context)
) {
    /**
     * Parses spoken text into a structured Nodus VoiceIntent.
     * Strips optional 'Nodus' wake-word prefixes, tries keyword rules first
     * and falls back to LLM classification when no rule matches.
     */
    suspend fun parseUtterance(spokenText: String): VoiceIntent {
        // All keyword checks below are lowercase substrings, so lowercasing here makes matching
        // case-insensitive.
        val rawTextLower = spokenText.trim().lowercase()

        // 1. Clean Wake-Word Prefix
        // Supports: 'nodus', 'hey nodus', 'hi nodus', 'ok nodus', 'hallo nodus'
        val wakeWordPrefixes = listOf("hey nodus", "hi nodus", "ok nodus", "hallo nodus", "nodus")
        var cleanedText = rawTextLower
        // Only the first matching prefix is removed, then the rest is trimmed, e.g. "Hey Nodus
        // ping" becomes "ping".
        for (prefix in wakeWordPrefixes) {
            if (cleanedText.startsWith(prefix)) {
                cleanedText = cleanedText.removePrefix(prefix).trim()
                break
            }
        }

        // 2. Keyword Matching
        return when {
            // Help & Capabilities
            cleanedText.contains("was kannst du") || cleanedText.contains("welche befehle") ||
            cleanedText.contains("hilfe") || cleanedText.contains("funktionen") ||
            cleanedText.contains("befehle") || cleanedText.contains("anleitung") ||
            cleanedText.contains("what can you do") || cleanedText.contains("help") ||
            cleanedText.contains("capabilities") || cleanedText.contains("commands") -> {
                VoiceIntent.ExplainCapabilities
            }

            // Port Blinker
            cleanedText.contains("blinker") || cleanedText.contains("blink") ||
            cleanedText.contains("leuchte") || cleanedText.contains("port finden") ||
            cleanedText.contains("port suchen") || cleanedText.contains("port zeigen") ||
            cleanedText.contains("verbindung testen") || cleanedText.contains("link test") ||
            cleanedText.contains("find port") || cleanedText.contains("light") -> {
                VoiceIntent.StartPortBlinker()
            }

            // iPerf Speed Checks
            cleanedText.contains("iperf") || cleanedText.contains("durchsatz") ||
            cleanedText.contains("speedtest") || cleanedText.contains("geschwindigkeit") ||
            cleanedText.contains("bandbreite") || cleanedText.contains("speed") ||
            cleanedText.contains("throughput") || cleanedText.contains("bandwidth") -> {
                val ip = extractIpAddress(cleanedText) ?: "10.0.0.1"
                VoiceIntent.StartIPerfTest(ip)
            }

            // PCAP Mitschnitt
            cleanedText.contains("pcap") || cleanedText.contains("mitschnitt") ||
            cleanedText.contains("record") || cleanedText.contains("aufzeichnen") ||
            cleanedText.contains("wireshark") || cleanedText.contains("pakete") ||
            cleanedText.contains("capture") || cleanedText.contains("packets") -> {
                // The duration comes from the first standalone number or a number word, e.g. "pcap
                // 30" gives 30 and "mitschnitt zwanzig" gives 20; otherwise 10.
                val duration = extractNumber(cleanedText) ?: 10
                VoiceIntent.StartPcapRecord(duration)
            }

            // PDF Reports
            cleanedText.contains("bericht") || cleanedText.contains("pdf") ||
            cleanedText.contains("export") || cleanedText.contains("protokoll") ||
            cleanedText.contains("report") || cleanedText.contains("zusammenfassung") ||
            cleanedText.contains("summary") -> {
                VoiceIntent.ExportPdfReport
            }

            // VLAN Analysis
            cleanedText.contains("vlan") || cleanedText.contains("vlans") ||
            cleanedText.contains("trunk") || cleanedText.contains("kuchendiagramm") ||
            cleanedText.contains("tagged vlan") -> {
                VoiceIntent.ShowVlanChart
            }

            // Ping / Latency
            cleanedText.contains("ping") || cleanedText.contains("latenz") ||
            cleanedText.contains("antwortzeit") || cleanedText.contains("icmp") ||
            cleanedText.contains("latency") -> {
                VoiceIntent.RunPingTest
            }

            // DHCP IP Lease
            cleanedText.contains("dhcp") || cleanedText.contains("ip adresse") ||
            cleanedText.contains("lease") || cleanedText.contains("ip address") -> {
                VoiceIntent.RunDhcpTest
            }

            // TCP Port Test
            cleanedText.contains("tcp") || cleanedText.contains("port tracker") ||
            cleanedText.contains("http") || cleanedText.contains("https") ||
            cleanedText.contains("ports") -> {
                VoiceIntent.RunTcpPortTest
            }

            // CLI Cheat Sheet
            cleanedText.contains("cli") || cleanedText.contains("spickzettel") ||
            cleanedText.contains("kommandos") || cleanedText.contains("cisco") ||
            cleanedText.contains("aruba") || cleanedText.contains("mikrotik") ||
            cleanedText.contains("cheat sheet") -> {
                VoiceIntent.ShowCliCheatSheet
            }

            // Auto network diagnosis
            cleanedText.contains("autotest") || cleanedText.contains("scan") ||
            cleanedText.contains("scannen") || cleanedText.contains("test starten") ||
            cleanedText.contains("messung") || cleanedText.contains("prüfen") ||
            cleanedText.contains("analyse") || cleanedText.contains("diagnose") -> {
                VoiceIntent.RunAutoTest
            }

            // 3. Model Inference Fallback for complex phrases
            else -> {
                // The model is reached only when no keyword group matched, and it receives the
                // cleaned text, not the raw utterance.
                try {
                    val instruction = NetworkPromptTemplates.SYSTEM_PROMPT_VOICE_PARSER
                    val response = aiEngine.generateResponse(cleanedText, instruction)
                    parseLlmIntentResponse(response, cleanedText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other failure of the model call yields Unknown carrying the original
                    // spoken text, untrimmed and with its wake word.
                    VoiceIntent.Unknown(spokenText)
                }
            }
        }
    }

    private fun parseLlmIntentResponse(response: String, originalText: String): VoiceIntent {
        val upperResp = response.uppercase()
        return when {
            upperResp.contains("BLINKER") -> VoiceIntent.StartPortBlinker()
            upperResp.contains("IPERF") -> VoiceIntent.StartIPerfTest(extractIpAddress(originalText) ?: "10.0.0.1")
            upperResp.contains("PCAP") -> VoiceIntent.StartPcapRecord(extractNumber(originalText) ?: 10)
            upperResp.contains("REPORT") || upperResp.contains("PDF") -> VoiceIntent.ExportPdfReport
            upperResp.contains("VLAN") -> VoiceIntent.ShowVlanChart
            upperResp.contains("PING") -> VoiceIntent.RunPingTest
            upperResp.contains("DHCP") -> VoiceIntent.RunDhcpTest
            upperResp.contains("CLI") -> VoiceIntent.ShowCliCheatSheet
            upperResp.contains("HELP") || upperResp.contains("CAPABILITIES") -> VoiceIntent.ExplainCapabilities
            upperResp.contains("AUTO_TEST") || upperResp.contains("SCAN") -> VoiceIntent.RunAutoTest
            else -> VoiceIntent.Unknown(originalText)
        }
    }

    private fun extractNumber(text: String): Int? {
        // Word boundaries keep digits inside words such as "1er" from matching here, so those fall
        // through to the word table.
        val regex = Regex("\\b(\\d+)\\b")
        val numMatch = regex.find(text)?.value?.toIntOrNull()
        // toIntOrNull returns null for a digit run too large for Int, and the word table is tried
        // instead.
        if (numMatch != null) return numMatch
        
        val txt = text.lowercase()
        // Compound number words are checked first so "fünfzehn" is not read as "fünf"
        return when {
            txt.contains("fünfzehn") || txt.contains("fifteen") -> 15
            txt.contains("zwanzig") || txt.contains("twenty") -> 20
            txt.contains("dreißig") || txt.contains("thirty") -> 30
            // The articles "eine", "einen", "einem" are no number: "starte einen Mitschnitt" keeps
            // the default.
            txt.contains("1er") || txt.contains("eins") || txt.contains("one") -> 1
            txt.contains("zwei") || txt.contains("2er") || txt.contains("two") -> 2
            txt.contains("drei") || txt.contains("3er") || txt.contains("three") -> 3
            txt.contains("vier") || txt.contains("4er") || txt.contains("four") -> 4
            txt.contains("fünf") || txt.contains("5er") || txt.contains("five") -> 5
            txt.contains("sechs") || txt.contains("6er") || txt.contains("six") -> 6
            txt.contains("sieben") || txt.contains("7er") || txt.contains("seven") -> 7
            txt.contains("acht") || txt.contains("8er") || txt.contains("eight") -> 8
            txt.contains("neun") || txt.contains("9er") || txt.contains("nine") -> 9
            txt.contains("zehn") || txt.contains("10er") || txt.contains("ten") -> 10
            else -> null
        }
    }

    private fun extractIpAddress(text: String): String? {
        val ipRegex = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
        return ipRegex.find(text)?.value
    }
}
