/*
 * Exercises the Tools tab against local resources: a TCP check on a loopback ServerSocket, the
 * port blinker counted through the adapter's sent-frame counter, and PCAP recording read back from
 * the cache file. It also covers iPerf, scan history, VLAN profile editing and topology VLAN
 * naming. Most tests start with openTools, which launches the app, waits for the adapter
 * connection and opens the tab. records() parses the classic pcap layout of a 24-byte file header
 * followed by 16-byte record headers.
 */
package com.example.nodus

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.nodus.stubs.ShadowEcmDeviceConnection
import com.example.nodus.stubs.ShadowUsbPermissionDialog
import com.example.nodus.stubs.UsbEthernetAdapterStub
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The ECM connection and USB permission dialog shadows apply to every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEcmDeviceConnection::class, ShadowUsbPermissionDialog::class])
class ToolsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Scrolls the node into view before clicking, because the Tools content is longer than the
     * screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waiting for "Verbunden" ensures the adapter is connected before any tool is used.
     */
    private fun openTools() {
        startApp()
        rule.waitForText("Verbunden", substring = true)
        rule.onNodeWithText("Tools").performClick()
    }

    @Test
    fun tcpTrackerShowsAnOpenAndAClosedPort() {
        openTools()
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        rule.onNode(hasText("Port")).performTextReplacement("${server.localPort}")
        click("Port prüfen")
        rule.waitForText("TCP 127.0.0.1:${server.localPort} ERFOLG", substring = true)
        // Once the server is closed, the same port is unreachable, so the second check must report
        // FEHLER.
        server.close()
        click("Port prüfen")
        rule.waitForText("TCP 127.0.0.1:${server.localPort} FEHLER (Unerreichbar)")
    }

    @Test
    fun portBlinkerSendsBurstsUntilStopped() {
        openTools()
        click("1 s")
        // Waits until at least 40 frames have gone out, allowing up to 5 s.
        rule.eventually(5_000) { UsbEthernetAdapterStub.sentOut.get() >= 40 }
        rule.waitForText("Port-Blinker aktiv • Paket-Burst (#2)")
        click("Stopp")
        // Records the count at stop time. Advancing the clock 3 s must leave it unchanged.
        val sent = UsbEthernetAdapterStub.sentOut.get()
        rule.mainClock.advanceTimeBy(3_000)
        assertEquals(sent, UsbEthernetAdapterStub.sentOut.get())
        rule.onNodeWithText("Stopp").assertDoesNotExist()
    }

    @Test
    fun pcapRecordsFedFramesOrTheFallbackFrameAndShares() {
        openTools()
        val frames = sampleFrames()
        val pcap = File(context.cacheDir, "nodus_capture.pcap")
        click("Aufnehmen")
        Thread.sleep(500) // the recorder subscribes to the adapter's frames on a background thread
        // Feeds the fourth and fifth sample frames, both of which must be recorded.
        UsbEthernetAdapterStub.feed(frames[3], frames[4])
        rule.waitForText("2 Frames")
        click("Aufnahme stoppen")
        // This frame arrives after the stop and must not be written.
        UsbEthernetAdapterStub.feed(frames[5])
        // The expected length is the 24-byte header plus one 16-byte record header and frame for
        // each of the two frames. This assumes both frames are the same size: with 64-byte frames
        // it would be 24 + 2 × 80 = 184.
        rule.eventually(5_000) { pcap.length() == 24L + 2 * (16 + frames[3].size) }
        // The arrays are compared as lists because arrays compare by identity.
        assertEquals(listOf(frames[3], frames[4]).map { it.toList() }, records(pcap).map { it.toList() })

        click("Aufnehmen")
        click("Aufnahme stoppen") // no further frame arrives: stopping alone ends the recording
        // Stopping with nothing captured still writes exactly one frame.
        rule.waitForText("1 Frames")
        val fallback = records(pcap).single()
        // Bytes 12 and 13 of an Ethernet frame are its EtherType, and 0x88CC is the LLDP
        // EtherType.
        assertArrayEquals(byteArrayOf(0x88.toByte(), 0xCC.toByte()), fallback.copyOfRange(12, 14))

        // Sharing must start an ACTION_CHOOSER intent.
        click("Teilen")
        val chooser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        click("KI-Analyse")
        rule.waitForText("Paketanalyse abgeschlossen", substring = true)
    }

    @Test
    fun iperfReportsThroughputUntilTheLastSecond() {
        openTools()
        rule.onNode(hasText("Server")).performTextReplacement("127.0.0.1")
        click("Speedtest starten")
        rule.waitForText("iPerf3 -> 127.0.0.1:5201 [5/5s]", substring = true)
        rule.onNodeWithText("Aktuell:", substring = true).assertExists()
        rule.onNodeWithText("Speedtest starten").assertIsEnabled()
    }

    /**
     * Checks the big-endian pcap magic number, then skips the rest of the 24-byte header. Each
     * record skips the 8 timestamp bytes, reads the captured length, discards the original length
     * and reads that many bytes. Reading ends when no bytes remain.
     */
    private fun records(pcap: File): List<ByteArray> = DataInputStream(pcap.inputStream()).use { input ->
        assertEquals(0xA1B2C3D4.toInt(), input.readInt())
        input.skipBytes(20)
        generateSequence {
            if (input.available() == 0) null
            else input.run { skipBytes(8); ByteArray(readInt()).also { readInt(); readFully(it) } }
        }.toList()
    }

    @Test
    fun historyListsReopensAndClears() {
        HistoryManager(context).saveScan("old-sw", "Gi1/0/1", "20", "{}", emptyMap())
        // Keeps the two saves at least 5 ms apart so that "new-sw" is clearly the later one.
        Thread.sleep(5)
        HistoryManager(context).saveScan("new-sw", "Gi1/0/2", "30", "{}", mapOf("30" to 4))
        openTools()
        // The first history entry must be the most recent scan.
        rule.onAllNodesWithText("• Port", substring = true)[0].assert(hasText("new-sw", substring = true))
        rule.onNodeWithText("old-sw", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("old-sw").assertExists()
        rule.onNodeWithText("VLAN 20").assertExists()
        rule.onNodeWithText("Tools").performClick()
        click("Historie löschen")
        rule.onNodeWithText("new-sw", substring = true).assertDoesNotExist()
        // Clearing must also empty the stored scans, not only the list on screen.
        assertEquals(0, HistoryManager(context).getScans().size)
    }

    @Test
    fun vlanProfilesAddEditAndDelete() {
        openTools()
        click("VLAN-Profile verwalten")
        rule.onNodeWithContentDescription("Profil hinzufügen").performClick()
        rule.onNode(hasText("Name")).performTextReplacement("Labor")
        rule.onNodeWithText("Hinzufügen").performClick()
        rule.onNodeWithText("Labor").performClick()
        rule.onNodeWithText("VLANs für Labor").assertExists()
        rule.onNodeWithContentDescription("VLAN hinzufügen").performClick()
        rule.onNode(hasText("VLAN ID")).performTextReplacement("42")
        rule.onNode(hasText("Name")).performTextReplacement("Drucker")
        rule.onNode(hasText("Beschreibung")).performTextReplacement("Etage 2")
        rule.onNodeWithText("Hinzufügen").performClick()
        rule.onNodeWithText("VLAN 42 – Drucker").assertExists()
        rule.onNode(hasContentDescription("Bearbeiten")).performClick()
        rule.onNode(hasText("Name")).performTextReplacement("Printer")
        rule.onNodeWithText("Speichern").performClick()
        rule.onNodeWithText("VLAN 42 – Printer").assertExists()
        rule.onNodeWithContentDescription("Löschen").performClick()
        rule.onNodeWithText("Keine VLANs gespeichert.").assertExists()

        // Several "Zurück" buttons may exist, so the one next to the "VLANs für Labor" title is
        // picked.
        rule.onNode(hasContentDescription("Zurück") and hasAnySibling(hasText("VLANs für Labor"))).performClick()
        // The second edit button belongs to the second profile, "Labor", which is renamed to
        // "Lager" here.
        rule.onAllNodes(hasContentDescription("Bearbeiten"))[1].performClick()
        rule.onNode(hasText("Name")).performTextReplacement("Lager")
        rule.onNodeWithText("Speichern").performClick()
        rule.onNodeWithText("Lager").assertExists()
        // Only "Lager" has a delete button: the default profile can't be deleted.
        rule.onNodeWithContentDescription("Löschen").performClick()
        rule.onNodeWithText("Lager").assertDoesNotExist()
        rule.onNodeWithText("Standard").assertExists()
        rule.onNodeWithContentDescription("Löschen").assertDoesNotExist()
    }

    @Test
    fun topologyNamesTheVlanFromTheActiveProfileFirst() {
        // Gives VLAN 10 a custom name in the active profile, which must override any other name
        // for that VLAN.
        VlanManager(context).saveCustomVlan("10", "Büro-Netz", "Eigenes Profil")
        startApp()
        sampleFrames().forEach { UsbEthernetAdapterStub.feed(it) }
        // Waits until the adapter has delivered every queued frame.
        rule.eventually(5_000) { UsbEthernetAdapterStub.incoming.isEmpty() }
        // Sleeps longer than the 500 ms publish interval, so the next frame causes a publish that
        // includes all earlier sightings.
        Thread.sleep(600)
        UsbEthernetAdapterStub.feed(sampleFrames()[6])
        rule.onNodeWithText("Topologie").performClick()
        // The counts are 4 + 2 + 2 = 8 packets, so VLAN 10 has 4/8 = 50 % and VLANs 20 and 30 have
        // 2/8 = 25 % each.
        rule.waitForText("VLAN 30 – Clients: 2 Pakete (25 %)")
        rule.onNodeWithText("↓ VLAN 10: Büro-Netz").assertExists()
        rule.onNodeWithText("VLAN 10 – Büro-Netz: 4 Pakete (50 %)").assertExists()
        rule.onNodeWithText("VLAN 20 – Voice: 2 Pakete (25 %)").assertExists()
    }
}
