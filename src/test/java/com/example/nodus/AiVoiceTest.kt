/*
 * Runs the app's AI hub, report export and voice control end to end under Robolectric, feeding
 * recorded switch frames through UsbEthernetAdapterStub and checking the Compose screen that
 * results. Each UI test first calls startApp, optionally feeds frames, and then waits on text with
 * waitForText, which polls and advances the Compose test clock between checks. startWithSwitch and
 * aiHub are shared steps: the first brings the app to a state where the switch is fully
 * identified, and the second opens a feature from the hub. Two tests call VendorCliAssistant and
 * VoiceIntentParser directly, with no screen involved.
 */
package com.example.nodus

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.nodus.core.ai.VendorCliAssistant
import com.example.nodus.core.ai.VoiceIntent
import com.example.nodus.core.ai.VoiceIntentParser
import com.example.nodus.stubs.ShadowEcmDeviceConnection
import com.example.nodus.stubs.ShadowUsbPermissionDialog
import com.example.nodus.stubs.UsbEthernetAdapterStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The two shadows registered here apply to every test in the class, so the app's ECM connection
 * and USB permission dialog classes are replaced throughout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEcmDeviceConnection::class, ShadowUsbPermissionDialog::class])
class AiVoiceTest {
    /**
     * An empty compose rule launches nothing itself: each test starts MainActivity through
     * startApp, and the rule then finds nodes in whatever Compose hierarchy is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * By default all sample frames are fed. A caller can pass a subset, as the DHCP test does with
     * only the CDP frame.
     */
    private fun startWithSwitch(vararg frames: ByteArray = sampleFrames().toTypedArray()) {
        // startApp attaches the adapter with permission granted, so the frames fed next reach a
        // connected app.
        startApp()
        UsbEthernetAdapterStub.feed(*frames)
        rule.waitForText("cisco C9300-48P") // the CDP frame's model: the switch is fully known

    }

    /**
     * Opens the hub by its content description, then scrolls the feature entry into view before
     * clicking it, because the hub list can be longer than the screen.
     */
    private fun aiHub(feature: String) {
        rule.onNodeWithContentDescription("KI-Hub").performClick()
        rule.onNodeWithText(feature).performScrollTo().performClick()
        rule.waitForIdle() // lets the sheet close
    }

    /**
     * The Copilot diagnosis must report a DHCP timeout on VLAN 10 while the scan has no IP, then
     * report the port as fully working once the DHCP test has supplied an address.
     */
    @Test
    fun copilotFlagsTheMissingDhcpLeaseUntilDhcpAnswers() {
        // CDP only: LLDP's management address TLV would already count as an IP.
        startWithSwitch(sampleFrames()[2])
        aiHub("Copilot-Diagnose")
        rule.waitForText("DHCP Timeout auf VLAN 10")
        rule.onNodeWithText("Tools").performClick()
        rule.onNodeWithText("DHCP testen").performScrollTo().performClick()
        // The substring match is needed because the address sits inside a longer result line.
        rule.waitForText("IP: 172.25.7.31", substring = true)
        aiHub("Copilot-Diagnose")
        rule.waitForText("Port & Netzwerk voll funktionsfähig")
    }

    /**
     * Covers two cases: the cheat sheet built from a detected Cisco switch, and the generic one
     * built from an empty ScanResult.
     */
    @Test
    fun cheatSheetForTheCiscoSwitchAndAnUnknownOne() {
        startWithSwitch()
        aiHub("CLI-Spickzettel")
        rule.waitForText("Cisco Systems • cisco C9300-48P • Port GigabitEthernet1/0/24")
        rule.onNodeWithText("show interface GigabitEthernet1/0/24 status").assertExists()
        // An empty ScanResult has no vendor, model or port, so the assistant falls back to
        // "Standard / Generic Switch", "Generic Switch" and port GigabitEthernet1/0/1, with "show
        // interface status" as the first command.
        val generic = runBlocking { VendorCliAssistant(context).generateCheatSheet(ScanResult()) }
        assertEquals(listOf("Standard / Generic Switch", "Generic Switch", "GigabitEthernet1/0/1"),
            listOf(generic.vendorName, generic.switchModel, generic.targetPort))
        assertEquals("show interface status", generic.commands.first().command)
    }

    @Test
    fun customPromptLandsOnTheDashboard() {
        startApp()
        rule.onNodeWithContentDescription("KI-Hub").performClick()
        // hasSetTextAction matches the hub's prompt field, and onNode fails if more than one
        // editable field matches.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Welcher CLI-Befehl zeigt den Port?")
        rule.onNodeWithText("Senden").performScrollTo().performClick()
        rule.waitForText("Gemini Nano Copilot Antwort")
        rule.onNodeWithText("Erkannter Switch: Cisco Catalyst", substring = true).assertExists()
        // No frames were fed in this test, so the PCAP analysis has nothing captured and shows the
        // message that asks for a LAN adapter.
        aiHub("PCAP-Analyse")
        rule.waitForText("Keine Netzwerkpakete erfasst. Bitte verbinde einen USB-C LAN-Adapter mit einem aktiven Netzwerk.")
        rule.onNodeWithText("PCAP-Mitschnitt").assertExists()
    }

    @Test
    fun reportHoldsTheScanAndTheMdnsSectionOnlyWithAResult() {
        startWithSwitch()
        // Each call exports a report and returns its text. It checks that a chooser wraps an
        // ACTION_SEND intent, reads the single cache file named after switch core-sw-01, and then
        // empties the cache so that the next call again finds exactly one file.
        fun report(): String {
            rule.onNodeWithText("Dashboard").performClick()
            rule.onNodeWithText("Bericht").performClick()
            rule.waitForIdle()
            // nextStartedActivity takes the intent the app just started, which here is the share
            // chooser.
            val chooser = shadowOf(context as Application).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
            // single() fails if no report file or more than one was written.
            return context.cacheDir.listFiles { f: File -> f.name.startsWith("Nodus_Report_core-sw-01_") }!!.single().readText()
                .also { context.cacheDir.listFiles()!!.forEach(File::delete) }
        }
        val plain = report()
        // The report is HTML, as the <strong> markup around the VLAN shows.
        assertTrue(plain.contains("core-sw-01") && plain.contains("<strong>VLAN 10</strong>"))
        // The mDNS section is left out until an mDNS test has produced a result.
        assertFalse(plain.contains("mDNS & Bonjour"))
        rule.onNodeWithText("Tools").performClick()
        rule.onNodeWithText("mDNS testen").performScrollTo().performClick()
        // The mDNS test is given up to 20 s, longer than the default 10 s, before the second
        // report is taken.
        rule.waitForText("mDNS testen", timeoutMs = 20_000)
        assertTrue(report().contains("mDNS & Bonjour Multicast Filter-Test (UDP 5353)"))
    }

    /**
     * Each spoken phrase must start its job: ping, an unrecognised phrase, and a timed PCAP
     * recording.
     */
    @Test
    fun voiceCommandsStartTheirJobs() {
        startApp()
        // Without RECORD_AUDIO, the first tap only shows the microphone permission message.
        rule.onNodeWithContentDescription("Sprachbefehl").performClick()
        rule.waitForText("Mikrofon-Berechtigung erforderlich.")
        // Speech recognition needs both the permission and an installed service that declares the
        // RecognitionService interface, so both are added before the next tap.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.example.speech", "com.example.speech.RecognitionService")
        shadowOf(context.packageManager).addServiceIfNotPresent(service)
        shadowOf(context.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Taps the microphone and waits for idle so the app has created its recognizer. It then
        // delivers a results bundle whose recognition list holds just the given text.
        fun say(text: String) {
            rule.onNodeWithContentDescription("Sprachbefehl").performClick()
            rule.waitForIdle()
            val recognizer: ShadowSpeechRecognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        }
        say("Nodus ping")
        rule.waitForText("Ping & Latenz-Diagnose wird ausgeführt")
        rule.onNodeWithText("Tools").performClick()
        rule.waitForText("Ping zu 127.0.0.1 fehlgeschlagen")

        // An unmatched phrase is echoed back in full after "Befehl nicht erkannt:".
        say("Nodus mach Kaffee")
        rule.waitForText("Befehl nicht erkannt: Nodus mach Kaffee")

        // "zwanzig" sets a 20 s recording: at 19 s the stop button is still shown, and after 21 s
        // in total the record button is back.
        say("PCAP zwanzig")
        rule.waitForText("Aufnahme stoppen")
        rule.mainClock.advanceTimeBy(19_000)
        rule.onNodeWithText("Aufnahme stoppen").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForText("Aufnehmen")
    }

    /**
     * Calls the parser directly under runBlocking, with no UI involved.
     */
    @Test
    fun parserStripsTheWakeWordReadsNumberWordsAndTakesTheFirstMatch() = runBlocking {
        val parser = VoiceIntentParser(context)
        // The leading "Hey Nodus" is removed, leaving "ping".
        assertEquals(VoiceIntent.RunPingTest, parser.parseUtterance("Hey Nodus ping"))
        // German number words become seconds: fünfzehn gives 15 and dreißig gives 30.
        assertEquals(VoiceIntent.StartPcapRecord(15), parser.parseUtterance("pcap fünfzehn"))
        assertEquals(VoiceIntent.StartPcapRecord(30), parser.parseUtterance("pcap dreißig"))
        // With no number, and also for the word "Mitschnitt", the recording length defaults to 10
        // s.
        assertEquals(VoiceIntent.StartPcapRecord(10), parser.parseUtterance("pcap"))
        assertEquals(VoiceIntent.StartPcapRecord(10), parser.parseUtterance("Starte einen Mitschnitt"))
        assertEquals(VoiceIntent.StartIPerfTest("192.168.1.20"), parser.parseUtterance("iperf 192.168.1.20"))
        // "blinker speed" gives a StartPortBlinker with its default arguments.
        assertEquals(VoiceIntent.StartPortBlinker(), parser.parseUtterance("blinker speed"))
        // The phrase contains both "hilfe" and "blinker" and must resolve to ExplainCapabilities,
        // so the help match wins over the blinker match.
        assertEquals(VoiceIntent.ExplainCapabilities, parser.parseUtterance("hilfe zum blinker"))
    }
}
