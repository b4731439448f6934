/*
 * Lists the actions a spoken command can map to: actions without parameters are singleton objects,
 * parameterised ones are data classes with default values, and Unknown carries the raw utterance.
 * Because the class is sealed, a when over VoiceIntent can be exhaustive.
 */
package com.example.nodus.core.ai

sealed class VoiceIntent {
    object RunAutoTest : VoiceIntent()
    object RunDhcpTest : VoiceIntent()
    object RunPingTest : VoiceIntent()
    object RunTcpPortTest : VoiceIntent()
    object ShowVlanChart : VoiceIntent()
    object ShowCliCheatSheet : VoiceIntent()
    object ExportPdfReport : VoiceIntent()
    data class StartIPerfTest(val targetIp: String = "10.0.0.1") : VoiceIntent()
    data class StartPcapRecord(val durationSeconds: Int = 10) : VoiceIntent()
    data class StartPortBlinker(val intervalMs: Long = 500) : VoiceIntent()
    object ExplainCapabilities : VoiceIntent()
    data class Unknown(val rawUtterance: String) : VoiceIntent()
}
