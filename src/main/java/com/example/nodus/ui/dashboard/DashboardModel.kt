/*
 * Holds the Compose states the dashboard tabs and sheets read, and launches the work behind
 * buttons, the SCAN and voice commands in the given scope. Frames come from UsbService, or from a
 * mock provider for a scan in demo mode; tests and engines write their results into these states
 * and the UI recomposes. Running jobs are kept in scanJob and blinkerJob so the same entry points
 * can cancel them and the UI can show stop controls. Scan history lives in HistoryManager and is
 * mirrored into history after each save or clear.
 */
package com.example.nodus.ui.dashboard

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.example.nodus.HistoryManager
import com.example.nodus.NodusSettings
import com.example.nodus.PacketHandler
import com.example.nodus.ScanResult
import com.example.nodus.VlanManager
import com.example.nodus.core.ai.AiReportSummarizer
import com.example.nodus.core.ai.CliCheatSheet
import com.example.nodus.core.ai.CopilotDiagnosis
import com.example.nodus.core.ai.NetworkDiagnosticsCopilot
import com.example.nodus.core.ai.NodusLocalAiEngine
import com.example.nodus.core.ai.PcapAiAnalyzer
import com.example.nodus.core.ai.VendorCliAssistant
import com.example.nodus.core.ai.VoiceIntent
import com.example.nodus.core.driver.MockNetworkFrameProvider
import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.AutoTestExecutionState
import com.example.nodus.core.engine.AutoTestRunner
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.tests.DhcpDiagnosticsTest
import com.example.nodus.core.tests.DhcpResult
import com.example.nodus.core.tests.IPv6DiscoveryTest
import com.example.nodus.core.tests.LldpCdpDiscoveryTest
import com.example.nodus.core.tests.MdnsBonjourDiagnosticsTest
import com.example.nodus.core.tests.MdnsResult
import com.example.nodus.core.tests.PingAndDnsResult
import com.example.nodus.core.tests.PingAndDnsTest
import com.example.nodus.core.tests.SubnetScannerTest
import com.example.nodus.core.tests.TcpPortResult
import com.example.nodus.core.tests.TcpPortTest
import com.example.nodus.core.tools.IPerf3ClientEngine
import com.example.nodus.core.tools.IPerfState
import com.example.nodus.core.tools.PortBlinkerEngine
import com.example.nodus.core.update.AppUpdateInfo
import com.example.nodus.core.update.UpdateManager
import com.example.nodus.core.voice.RackVoiceController
import com.example.nodus.usb.LldpParser
import com.example.nodus.usb.UsbService
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The dashboard's states and the jobs its buttons, the SCAN and the voice commands start. Each job
 * goes through the given runner, collector or engine.
 */
class DashboardModel(val context: Context, val usbService: UsbService, val scope: CoroutineScope) {
    /**
     * Read at construction for the tracker fields' start values; the ping and TCP settings are
     * read again at each scan start.
     */
    val settings = NodusSettings(context)
    /**
     * false selects the German labels.
     */
    val isEnglishLocale = mutableStateOf(false)
    val selectedTab = mutableStateOf(DashboardTab.DASHBOARD)
    val isDemoMode = mutableStateOf(false)
    val taps = mutableStateOf(0)
    /**
     * One mock instance is reused for every demo scan.
     */
    private val mockProvider = MockNetworkFrameProvider()

    // Live switch data, filled from the adapter's frames.
    val scanResult = mutableStateOf(ScanResult())
    /**
     * PacketHandler receives scanResult itself, not a copy of its value.
     */
    val packetHandler = PacketHandler(LldpParser(), mutableMapOf(), Ref.LongRef(), scanResult)

    // SCAN: every network test, run one after another by AutoTestRunner.
    val tests: List<NetworkTest<*>> = listOf(
        LldpCdpDiscoveryTest(), DhcpDiagnosticsTest(), PingAndDnsTest(), TcpPortTest(),
        MdnsBonjourDiagnosticsTest(context), IPv6DiscoveryTest(), SubnetScannerTest()
    )
    /**
     * Replaced by each state the runner publishes; its report feeds the grid cards.
     */
    val autoTest = mutableStateOf(AutoTestExecutionState())
    /**
     * Non-null marks a running scan; toggleScan and the RunAutoTest voice intent test it.
     */
    val scanJob = mutableStateOf<Job?>(null)
    val historyManager = HistoryManager(context)
    /**
     * Loaded once here, then reloaded after each save and clear.
     */
    val history = mutableStateOf(historyManager.getScans())
    val vlanManager = VlanManager(context)
    val showVlanManagement = mutableStateOf(false)

    // Single diagnostics
    val dhcpResult = mutableStateOf<DhcpResult?>(null)
    val pingResult = mutableStateOf<PingAndDnsResult?>(null)
    val tcpResult = mutableStateOf<TcpPortResult?>(null)
    val mdnsResult = mutableStateOf<MdnsResult?>(null)
    val isMdnsTestRunning = mutableStateOf(false)
    /**
     * Editable copies used by the tracker; edits are not written back to the settings.
     */
    val tcpTargetHost = mutableStateOf(settings.tcpHost)
    val tcpTargetPort = mutableStateOf(settings.tcpPort)

    // Tools
    val blinkerMessage = mutableStateOf("")
    val blinkerJob = mutableStateOf<Job?>(null)
    val iperfServer = mutableStateOf("10.0.0.1")
    val iperfState = mutableStateOf(IPerfState(false, 0.0, 0.0, 0L, statusMessage = ""))
    val isIperfRunning = mutableStateOf(false)
    val isRecordingPcap = mutableStateOf(false)
    val pcapCount = mutableStateOf(0)
    val pcapAiSummary = mutableStateOf<String?>(null)

    // AI, voice, updates
    val aiEngine = NodusLocalAiEngine(context)
    val pcapAiAnalyzer = PcapAiAnalyzer(context, aiEngine)
    val copilotDiagnosis = mutableStateOf<CopilotDiagnosis?>(null)
    val cliCheatSheet = mutableStateOf<CliCheatSheet?>(null)
    val voiceController = mutableStateOf<RackVoiceController?>(null)
    val updateManager = UpdateManager(context)
    val appUpdateInfo = mutableStateOf<AppUpdateInfo?>(null)
    val showUpdateSheet = mutableStateOf(false)

    /**
     * SCAN runs on the adapter, or on MockNetworkFrameProvider in demo mode; STOPP cancels it. A
     * finished scan hands its results to the report states and is saved to the history.
     */
    fun toggleScan() {
        // A second call while a scan runs cancels it, keeps its partial state marked as stopped,
        // and returns without starting a new one.
        scanJob.value?.let {
            it.cancel()
            scanJob.value = null
            autoTest.value = autoTest.value.copy(isRunning = false, currentMessage = if (isEnglishLocale.value) "Stopped" else "Abgebrochen")
            return
        }
        // Chosen at each start, so toggling demo mode affects only the next scan.
        val provider: NetworkFrameProvider = if (isDemoMode.value) mockProvider else usbService
        val runner = AutoTestRunner(provider, tests)
        scanJob.value = scope.launch {
            // A child coroutine mirrors runner states into autoTest while the tests run.
            val progress = launch { runner.executionState.collect { autoTest.value = it } }
            // Only the ping and TCP tests get parameters; the other tests get no config entry.
            runner.runAutoTest(mapOf(
                "PING_AND_DNS" to TestConfig(parameters = mapOf("target" to settings.pingTarget)),
                "TCP_PORT_TEST" to TestConfig(parameters = mapOf("host" to settings.tcpHost, "port" to settings.tcpPort))
            ))
            // After the mirror is cancelled, the final state is copied once so the last update is
            // not lost.
            progress.cancel()
            autoTest.value = runner.executionState.value
            // Results are keyed by test id; a missing or differently typed result leaves the
            // earlier single-diagnostic state untouched.
            val results = autoTest.value.report.results
            (results["DHCP_DIAGNOSTICS"] as? DhcpResult)?.let { dhcpResult.value = it }
            (results["PING_AND_DNS"] as? PingAndDnsResult)?.let { pingResult.value = it }
            (results["TCP_PORT_TEST"] as? TcpPortResult)?.let { tcpResult.value = it }
            (results["MDNS_BONJOUR_TEST"] as? MdnsResult)?.let { mdnsResult.value = it }
            val scan = scanResult.value
            // Saves whatever scanResult holds at the end of the scan; portId goes into the
            // history's portDesc field.
            historyManager.saveScan(scan.switchName, scan.portId, scan.vlan, scan.rawData, scan.observedVlans)
            history.value = historyManager.getScans()
            // Cleared last, so the stop control stays until the history is saved.
            scanJob.value = null
        }
    }

    /**
     * Single diagnostics always use the USB adapter, even in demo mode.
     */
    fun runDhcp() = scope.launch { runDhcpDiagnostics(usbService, dhcpResult) }
    fun runPing() = scope.launch { runPingAndDns(usbService, pingResult, settings) }
    fun runTcp() = scope.launch { runTcpPort(usbService, tcpResult, settings) }
    /**
     * Uses the host and port typed in the tools tab rather than the settings.
     */
    fun runTcpTracker() = scope.launch { TcpPortScan(usbService, tcpTargetHost, tcpTargetPort, tcpResult)() }
    fun runMdns() = scope.launch {
        MdnsDiagnosticsRunner(MdnsBonjourDiagnosticsTest(context), usbService, isMdnsTestRunning, mdnsResult)()
    }

    fun startBlinker(intervalMs: Long) {
        // Stopping first keeps at most one blinker job from this method.
        stopBlinker()
        blinkerJob.value = scope.launch {
            // The engine gets a lambda that sends a traffic burst on the adapter, and its states
            // go to a BlinkerStateCollector given blinkerMessage.
            PortBlinkerEngine(usbService).startTrafficBlinking(intervalMs) { usbService.sendTrafficBurst() }
                .collect(BlinkerStateCollector(blinkerMessage))
        }
    }

    fun stopBlinker() {
        blinkerJob.value?.cancel()
        blinkerJob.value = null
        // The tools card shows its stop button only while blinkerJob is non-null.
        blinkerMessage.value = ""
    }

    fun startIperf() {
        // Set before the launch so the start button disables at once; the flag is also handed to
        // collectThroughputTest.
        isIperfRunning.value = true
        scope.launch {
            collectThroughputTest(IPerf3ClientEngine(usbService), 5201, 5, iperfServer, iperfState, isIperfRunning)
        }
    }

    /**
     * Recording ends when stopPcap turns the flag off.
     */
    fun startPcap() {
        // The flag is handed to writePcapFile, and stopPcap turns it off.
        isRecordingPcap.value = true
        pcapCount.value = 0
        // Runs on IO because it writes a file.
        scope.launch(Dispatchers.IO) { context.writePcapFile(usbService, isRecordingPcap, pcapCount) }
    }

    fun stopPcap() {
        isRecordingPcap.value = false
    }

    /**
     * Shares the capture at this fixed cache path.
     */
    fun sharePcap() = shareFile(context, File(context.cacheDir, "nodus_capture.pcap"))

    fun analysePcap() = scope.launch {
        // The link state is read once, when the runner is created.
        PcapAnalysisRunner(usbService, usbService.isLinkUp(), pcapAiAnalyzer, context, isEnglishLocale, pcapAiSummary)()
    }

    fun requestPcapAiAnalysis() = scope.launch {
        requestPcapAnalysis(usbService, pcapAiAnalyzer, isEnglishLocale, pcapAiSummary, selectedTab)
    }

    fun requestCopilot() = scope.launch {
        requestCopilotDiagnosis(NetworkDiagnosticsCopilot(context, aiEngine), scanResult, copilotDiagnosis)
        // The tab switches only after the diagnosis call returns, to the tab that shows the
        // copilot card.
        selectedTab.value = DashboardTab.DASHBOARD
    }

    fun requestCheatSheet() = scope.launch {
        requestCliCheatSheet(VendorCliAssistant(context, aiEngine), scanResult, cliCheatSheet)
        // The cheat sheet card is shown on the topology tab.
        selectedTab.value = DashboardTab.TOPOLOGY
    }

    fun askAi(prompt: String) = scope.launch { runCustomPrompt(aiEngine, prompt, copilotDiagnosis, selectedTab) }

    fun exportReport() = scope.launch {
        generateAndShareReport(AiReportSummarizer(context, aiEngine), context, scanResult, dhcpResult, pingResult, tcpResult, mdnsResult)
    }

    /**
     * Creates the voice controller on first use; its intents arrive on a background dispatcher and
     * are handed to the main thread here.
     */
    fun startVoice(): RackVoiceController {
        // An existing controller is reused; its callback moves each intent onto the main
        // dispatcher before handling it.
        val controller = voiceController.value
            ?: RackVoiceController(context, scope) { intent -> scope.launch(Dispatchers.Main) { onVoiceIntent(intent) } }
        voiceController.value = controller
        controller.startListening()
        return controller
    }

    private fun onVoiceIntent(intent: VoiceIntent) {
        when (intent) {
            // Starts a scan only when none runs, because toggleScan would otherwise stop it.
            VoiceIntent.RunAutoTest -> if (scanJob.value == null) toggleScan()
            VoiceIntent.RunDhcpTest -> runDhcp()
            VoiceIntent.RunPingTest -> runPing()
            VoiceIntent.RunTcpPortTest -> runTcp()
            VoiceIntent.ShowVlanChart -> selectedTab.value = DashboardTab.TOPOLOGY
            VoiceIntent.ShowCliCheatSheet -> requestCheatSheet()
            VoiceIntent.ExportPdfReport -> exportReport()
            is VoiceIntent.StartIPerfTest -> {
                // The spoken target replaces the server field before the test starts.
                iperfServer.value = intent.targetIp
                startIperf()
            }
            is VoiceIntent.StartPcapRecord -> {
                startPcap()
                scope.launch {
                    // Example: 30 seconds waits 30000 ms before the recording flag is turned off.
                    delay(intent.durationSeconds * 1000L)
                    stopPcap()
                }
            }
            is VoiceIntent.StartPortBlinker -> startBlinker(intent.intervalMs)
            // These intents cause no action here.
            VoiceIntent.ExplainCapabilities, is VoiceIntent.Unknown -> Unit
        }
    }
}
