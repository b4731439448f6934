/*
 * Checks the scan path from raw frames to the screen. LldpParser decodes LLDP, CDP and tagged
 * frames into JSON or VLAN strings. PacketHandler folds those results into VLAN counts and a
 * ScanResult state. AutoTestRunner combines per-test statuses into one report. The last two tests
 * drive the UI through USB permission and connection, and through a full demo scan that is stored
 * in history.
 */
package com.example.nodus

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.nodus.core.driver.MockNetworkFrameProvider
import com.example.nodus.core.engine.AutoTestRunner
import com.example.nodus.core.engine.GenericTestResult
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.engine.TestStatus
import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.stubs.ShadowEcmDeviceConnection
import com.example.nodus.stubs.ShadowUsbPermissionDialog
import com.example.nodus.stubs.UsbEthernetAdapterStub
import com.example.nodus.usb.LldpParser
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The ECM connection and USB permission dialog shadows are registered for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEcmDeviceConnection::class, ShadowUsbPermissionDialog::class])
class ScanTest {
    /**
     * The rule launches nothing itself. The UI tests start MainActivity through startApp, while
     * the parser, handler and runner tests use no UI at all.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun parserReadsLldpTaggedLldpCdpTaggedAndTruncatedFrames() {
        val parser = LldpParser()
        // Takes the first four sample frames in file order: tagged LLDP, LLDP, CDP, and the first
        // VLAN-tagged frame.
        val (taggedLldp, lldp, cdp, tagged) = sampleFrames()
        val l = JSONObject(parser.parsePacket(lldp))
        assertEquals("LLDP", l.getString("type"))
        assertEquals("10", l.getString("vlan"))
        val tlvs = l.getJSONObject("tlvs")
        // The TLV keys are LLDP type numbers: 2 is the port ID, 4 the port description, 5 the
        // system name and 6 the system description. The management address is stored under
        // "mgmtIp".
        assertEquals(listOf("Gi1/0/24", "GigabitEthernet1/0/24", "core-sw-01", "Cisco IOS Software, Catalyst 9300", "10.10.10.2"),
            listOf("2", "4", "5", "6", "mgmtIp").map { tlvs.getString(it) })
        // The tagged LLDP frame reports VLAN 20, which comes from its 802.1Q tag.
        assertEquals("20", JSONObject(parser.parsePacket(taggedLldp)).getString("vlan"))
        val c = JSONObject(parser.parsePacket(cdp))
        // The CDP result uses the same numeric keys, so 5 holds the device name, 6 the model and 4
        // the port.
        assertEquals("CDP" to "10", c.getString("type") to c.getString("vlan"))
        assertEquals(listOf("core-sw-01", "cisco C9300-48P", "GigabitEthernet1/0/24", "10.10.10.2"),
            listOf("5", "6", "4", "mgmtIp").map { c.getJSONObject("tlvs").getString(it) })
        // A tagged frame that is neither LLDP nor CDP yields a bare "VLAN:<id>" string instead of
        // JSON.
        assertEquals("VLAN:10", parser.parsePacket(tagged))
        // Frames cut to 40 or 10 bytes must come back as JSON with an "error" key rather than
        // throwing.
        assertTrue(JSONObject(parser.parsePacket(lldp.copyOf(40))).has("error"))
        assertTrue(JSONObject(parser.parsePacket(lldp.copyOf(10))).has("error"))
    }

    @Test
    fun packetHandlerCountsVlansAndPrefersPortDescription() {
        val frames = sampleFrames()
        val observed = mutableMapOf<String, Int>()
        val state = mutableStateOf(ScanResult())
        val handler = PacketHandler(LldpParser(), observed, Ref.LongRef(), state)
        // After the LLDP frame alone, portId holds the port description (GigabitEthernet1/0/24)
        // and not the shorter port ID Gi1/0/24.
        handler.handlePacket(frames[1])
        assertEquals("GigabitEthernet1/0/24", state.value.portId)
        // Feeds every sample frame, so the LLDP frame is handled a second time.
        frames.forEach(handler::handlePacket)
        assertEquals(mapOf("10" to 5, "20" to 2, "30" to 1), observed)
        assertEquals("core-sw-01" to "10", state.value.switchName to state.value.vlan)
        // Raw VLAN sightings are published at most every 500 ms: the later ones wait for the next publish.
        assertEquals(mapOf("10" to 4, "20" to 1), state.value.observedVlans)
    }

    @Test
    fun autoTestReportsTheWorstStatusAndAThrowingTestAsError() = runBlocking {
        // Each fake emits a single progress step at 100 carrying its status. A null status makes
        // error() throw while the flow is being collected.
        fun fake(id: String, status: TestStatus?) = object : NetworkTest<GenericTestResult> {
            override val testId = id
            override val displayName = id
            override val description = id
            override suspend fun run(provider: NetworkFrameProvider, config: TestConfig) = flow {
                emit(TestProgress(status ?: error("Kabel gezogen"), 100, id, GenericTestResult(id, status, id)))
            }
        }
        val provider = MockNetworkFrameProvider()
        // SUCCESS, WARNING, SUCCESS gives WARNING overall.
        val warn = AutoTestRunner(provider, listOf(fake("a", TestStatus.SUCCESS), fake("b", TestStatus.WARNING), fake("c", TestStatus.SUCCESS)))
        warn.runAutoTest()
        assertEquals(TestStatus.WARNING, warn.executionState.value.report.overallStatus)
        // Test "b" throws, so the report is ERROR overall, is still marked complete, gives "b" the
        // exception message after "Fehler bei Testausführung: ", and still records "c" as SUCCESS.
        val err = AutoTestRunner(provider, listOf(fake("a", TestStatus.WARNING), fake("b", null), fake("c", TestStatus.SUCCESS)))
        err.runAutoTest()
        val report = err.executionState.value.report
        assertEquals(TestStatus.ERROR, report.overallStatus)
        assertTrue(report.isComplete)
        assertEquals("Fehler bei Testausführung: Kabel gezogen", report.results["b"]!!.summary)
        assertEquals(TestStatus.SUCCESS, report.results["c"]!!.status)
    }

    @Test
    fun adapterAsksPermissionConnectsAndShowsTheSwitch() {
        // With adapter = false the device is attached without permission, so the app waits for the
        // USB permission grant.
        startApp(adapter = false)
        rule.onNodeWithText("Warte auf USB-Berechtigung…").assertExists()
        // Grants permission for the first attached USB device, which is the one startApp attached.
        UsbEthernetAdapterStub.allowPermission(context, context.getSystemService(android.hardware.usb.UsbManager::class.java)!!.deviceList.values.first())
        rule.waitForText("Verbunden", substring = true, timeoutMs = 5_000)
        // A single LLDP frame is enough to fill in the switch name, the port and the management
        // entry.
        UsbEthernetAdapterStub.feed(sampleFrames()[1])
        rule.waitForText("core-sw-01", timeoutMs = 5_000)
        rule.onNodeWithText("Port GigabitEthernet1/0/24").assertExists()
        rule.onNodeWithText("Management").assertExists()
    }

    @Test
    fun demoScanRunsEveryTestAndSavesTheScan() {
        startApp(adapter = null)
        // Three taps on the title turn on demo mode, which shows the DEMO badge.
        rule.onNodeWithText("NODUS").performTouchInput { repeat(3) { click() } }
        rule.onNodeWithText("DEMO").assertExists()
        val start = System.currentTimeMillis()
        rule.onNodeWithText("SCAN").performClick()
        rule.onNodeWithText("STOPP").assertExists()
        // While the scan runs the button reads STOPP. The wait for SCAN to return allows up to 90
        // s because the scan runs every test.
        rule.waitForText("SCAN", timeoutMs = 90_000)
        println("scan took " + (System.currentTimeMillis() - start))
        listOf("172.25.7.31", "3 Hosts", "2001:db8:1::/64", "AutoTest abgeschlossen (100 %)").forEach { rule.onNodeWithText(it).assertExists() }
        // Exactly one scan is in history, so a finished demo scan is saved once.
        assertEquals(1, HistoryManager(context).getScans().size)
    }
}
