/*
 * Checks whether mDNS multicast traffic reaches the device and reports the outcome as a stream of
 * progress updates ending in an MdnsResult. The first phase holds a Wi-Fi multicast lock, sends
 * one service-discovery query from a socket bound to port 5353 and scans replies for known service
 * keywords. The second phase counts matching frames from the provider's receivedFrames for a
 * bounded time. Both phases add to one packet counter and one service set. The test is judged
 * filtered only when that counter is still zero at the end.
 */
package com.example.nodus.core.tests

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.example.nodus.core.driver.NetworkFrameProvider
import com.example.nodus.core.engine.NetworkTest
import com.example.nodus.core.engine.TestConfig
import com.example.nodus.core.engine.TestProgress
import com.example.nodus.core.engine.TestStatus
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class MdnsBonjourDiagnosticsTest(
    private val context: Context
) : NetworkTest<MdnsResult> {

    override val testId: String = "MDNS_BONJOUR_TEST"
    override val displayName: String = "mDNS & Bonjour Multicast Filter-Test"
    override val description: String = "Prüft ob UDP Port 5353 Multicast (AppleTV, AirPlay) im VLAN/WLAN gefiltert wird"

    override suspend fun run(
        provider: NetworkFrameProvider,
        config: TestConfig
    ): Flow<TestProgress<MdnsResult>> = flow {
        emit(TestProgress(TestStatus.RUNNING, 15, "Sende mDNS-Sonden auf UDP 5353 (224.0.0.251)..."))

        // 1. Ermittle und sperre Multicast-Lock des Android-Systems
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Declared outside the try so the release near the end can reach it; it stays null when
        // the Wi-Fi service is missing or creation throws.
        var lock: WifiManager.MulticastLock? = null
        try {
            lock = wifiManager?.createMulticastLock("NodusMdnsLock")
            lock?.setReferenceCounted(true)
            // With reference counting on, this single acquire is matched by the single release
            // after the results are built.
            lock?.acquire()
        } catch (e: Exception) {
            // Fehler beim Sperren ignorieren
        }

        // A set, so a label found in many packets is listed once.
        val servicesCaptured = mutableSetOf<String>()
        // Shared by the socket phase and the frame phase, so traffic seen by either one counts
        // against filtering.
        var packetsReceived = 0

        // The blocking bind, send and receive calls run on the IO dispatcher; the emits stay
        // outside this block.
        withContext(Dispatchers.IO) {
            // Closed in finally, also when bind, send or receive throws.
            var socket: DatagramSocket? = null
            try {
                val group = InetAddress.getByName("224.0.0.251")
                
                // Erstelle wiederverwendbaren Socket auf mDNS Port 5353
                socket = DatagramSocket(null)
                // Address reuse must be set before binding, which is why the socket is created
                // unbound; it lets this socket share port 5353 with other listeners on the device.
                socket.reuseAddress = true
                // Each receive throws SocketTimeoutException after 1500 ms of silence, which ends
                // the loop below.
                socket.soTimeout = 1500 // Kurzer Timeout
                // Binds the wildcard address, so unicast and multicast datagrams to port 5353 can
                // arrive.
                socket.bind(InetSocketAddress(5353))

                // Sende eine mDNS Query für _services._dns-sd._udp.local
                // Format: Transaction ID(2), Flags(2), QDCount(2), ANCount(2), NSCount(2), ARCount(2) + Query
                val queryPayload = byteArrayOf(
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // DNS Header
                    0x09, 0x5F, 0x73, 0x65, 0x72, 0x76, 0x69, 0x63, 0x65, 0x73, // "_services"
                    0x07, 0x5F, 0x64, 0x6E, 0x73, 0x2D, 0x73, 0x64, // "_dns-sd"
                    0x04, 0x5F, 0x75, 0x64, 0x70, // "_udp"
                    0x05, 0x6C, 0x6F, 0x63, 0x61, 0x6C, 0x00, // "local"
                    0x00, 0x0C, // QTYPE: PTR (0x000C)
                    0x00, 0x01  // QCLASS: IN (0x0001)
                )

                val sendPkt = DatagramPacket(queryPayload, queryPayload.size, group, 5353)
                socket.send(sendPkt)

                // Empfange über das Socket für ca. 4 Sekunden
                val buf = ByteArray(2048)
                val startTime = System.currentTimeMillis()
                // The loop stops after 4000 ms or at the first 1500 ms gap. A receive started at
                // 3900 ms may still wait 1500 ms, so this phase can take about 5.4 s.
                while (System.currentTimeMillis() - startTime < 4000) {
                    // A fresh packet each pass resets its length to the full buffer, since receive
                    // shrinks the length to the last datagram's size.
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                        val len = packet.length
                        // Datagrams of 12 bytes or fewer hold no more than a DNS header and are
                        // not counted.
                        if (len > 12) {
                            packetsReceived++
                            
                            // Schnelle Heuristik über den mDNS-Payload
                            val payloadStr = String(buf, 0, len, Charsets.ISO_8859_1)
                            // Each check ignores case and runs on its own, so one packet can add
                            // several labels.
                            if (payloadStr.contains("_airplay", true) || payloadStr.contains("Apple", true)) {
                                servicesCaptured.add("AppleTV / AirPlay (_airplay._tcp)")
                            }
                            if (payloadStr.contains("_raop", true)) {
                                servicesCaptured.add("AirPlay Audio (_raop._tcp)")
                            }
                            if (payloadStr.contains("_hap", true) || payloadStr.contains("HomeKit", true)) {
                                servicesCaptured.add("HomeKit Smart Home (_hap._tcp)")
                            }
                            if (payloadStr.contains("_googlecast", true)) {
                                servicesCaptured.add("Google Chromecast (_googlecast._tcp)")
                            }
                            if (payloadStr.contains("_ipp", true) || payloadStr.contains("_printer", true)) {
                                servicesCaptured.add("Netzwerkdrucker / AirPrint (_ipp._tcp)")
                            }
                            
                            // Trage auch zumindest generische Multicast-Services ein, um positiven Empfang zu quittieren
                            if (servicesCaptured.isEmpty()) {
                                // Only added while nothing else was found: a first packet without
                                // keywords adds this label, and a later packet with a known
                                // keyword adds its label beside it.
                                servicesCaptured.add("mDNS Broadcasts (224.0.0.251:5353)")
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        // A quiet network ends listening early rather than waiting out the 4000
                        // ms.
                        break // Ruhe im Netzwerk
                    }
                }

            } catch (e: Exception) {
                // Other failures, such as the port being unavailable at bind, are only logged;
                // counts gathered so far are kept and the frame phase still runs.
                Log.w("NodusMdns", "Socket listener note: ${e.message}")
            } finally {
                socket?.close()
            }
        }

        emit(TestProgress(TestStatus.RUNNING, 60, "Analysiere L2 Multicast-Paketfluss..."))
        
        // 2. Auswerten über die vom Provider empfangenen Frames
        // Collection from the provider is bounded to 2500 ms; when the time runs out the block
        // returns null and the counts gathered so far are kept.
        withTimeoutOrNull(2500) {
            provider.receivedFrames.collect { frame ->
                // Prüfen ob es ein Multicast Packet (Ziel-MAC beginnt mit 01:00:5E) oder UDP Port 5353 ist
                if (frame.size >= 42) {
                    // Compares the first three bytes of the destination MAC.
                    val isMulticastL2 = (frame[0] == 0x01.toByte() && frame[1] == 0x00.toByte() && frame[2] == 0x5E.toByte())
                    
                    // Auch prüfen ob es Layer-3 and UDP Port 5353 ist
                    val isMdnsL3 = frame.size >= 38 && 
                        frame[36] == 0x14.toByte() && frame[37] == 0xE9.toByte() // Port 5353 binär: 0x14E9
                        
                    // Each matching frame adds one to the counter, while the set keeps a single
                    // label for all of them.
                    if (isMulticastL2 || isMdnsL3) {
                        packetsReceived++
                        servicesCaptured.add("L2 USB-C Ethernet Multicast (UDP 5353)")
                    }
                }
            }
        }

        emit(TestProgress(TestStatus.RUNNING, 90, "Werte Ergebnisse aus..."))

        // True only if neither the socket phase nor the frame phase counted anything.
        val isBlocked = packetsReceived == 0

        // No traffic is reported as a warning rather than an error status.
        val finalStatus = if (isBlocked) TestStatus.WARNING else TestStatus.SUCCESS
        val summary = if (isBlocked) "❌ MULTICAST GEFILTERT — AirPlay & AppleTV blockiert!" 
                      else "✅ KEINE FILTERUNG — AirPlay & AppleTV funktionieren! ($packetsReceived Pakete empfangen)"
        
        val differentialAnalysis = if (isBlocked) {
            "Mögliche Ursachen:\n" +
            "1. IGMP Snooping ohne Querier: Der Managed Switch verwirft Multicast auf un-queried Ports.\n" +
            "2. AP Isolation / Block LAN-to-WLAN Multicast: Access Point blockiert UDP 5353.\n" +
            "3. mDNS Drop Policy: Switch-ACL oder Port Isolation in diesem VLAN aktiv."
        } else {
            "Multicast-Verkehr für AppleTV, AirPlay und mDNS Service-Discovery wird fehlerfrei weitergeleitet."
        }

        val resultDetails = mutableMapOf<String, String>()
        resultDetails["Gefiltert / Gedroppt"] = if (isBlocked) "JA (Keine mDNS Pakete empfangen)" else "NEIN (Traffic aktiv)"
        resultDetails["Erfasste mDNS-Pakete"] = packetsReceived.toString()
        // Labels are joined in the set's insertion order.
        resultDetails["Entdeckte Dienste"] = if (servicesCaptured.isNotEmpty()) servicesCaptured.joinToString(", ") else "Keine"

        // Sperre freigeben
        try { if (lock?.isHeld == true) lock.release() } catch (e: Exception) {}

        val resultObj = MdnsResult(
            status = finalStatus,
            summary = summary,
            isMulticastFiltered = isBlocked,
            capturedMdnsPacketsCount = packetsReceived,
            discoveredServices = servicesCaptured.toList(),
            probableCause = differentialAnalysis,
            details = resultDetails
        )

        // Only this last update carries the result object; the earlier ones report a status,
        // percentage and message only.
        emit(TestProgress(finalStatus, 100, summary, resultObj))
    }
}
