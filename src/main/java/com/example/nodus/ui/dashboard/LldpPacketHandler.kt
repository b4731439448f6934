/*
 * Parses one raw frame with the LLDP parser and updates the scan result state depending on the
 * prefix of the returned string. "VLAN:" results count sightings per VLAN in a map shared across
 * calls and publish a snapshot at most every 500 ms, tracked through lastUpdate. JSON results
 * replace the VLAN, switch and port fields and the raw text. Any other result is ignored. The
 * caller keeps observedMap and lastUpdate between calls.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import com.example.nodus.ScanResult
import com.example.nodus.usb.LldpParser
import kotlin.jvm.internal.Ref
import org.json.JSONObject

fun handleLldpPacket(
    parser: LldpParser,
    rawData: ByteArray,
    observedMap: MutableMap<String, Int>,
    lastUpdate: Ref.LongRef,
    scanResultState: MutableState<ScanResult>
) {
    val result = parser.parsePacket(rawData)
    when {
        result.startsWith("VLAN:") -> {
            // Dropping the five-character prefix means that "VLAN:10" is counted under the key
            // "10".
            val vlan = result.substring(5)
            observedMap[vlan] = (observedMap[vlan] ?: 0) + 1
            val now = System.currentTimeMillis()
            // Throttle example: if lastUpdate is 1000, a packet at 1400 is only counted, and one
            // at 1600 publishes the counts and moves lastUpdate to 1600.
            if (now - lastUpdate.element > 500) {
                val currentRes = scanResultState.value
                // A new HashMap is published so that later increments on observedMap do not change
                // the state's map.
                scanResultState.value = currentRes.copy(
                    observedVlans = HashMap(observedMap)
                )
                lastUpdate.element = now
            }
        }
        result.startsWith("{") -> {
            try {
                val json = JSONObject(result)
                // Missing keys fall back to "Unbekannt". A missing tlvs object gives that value
                // for all three switch fields.
                val vlanId = json.optString("vlan", "Unbekannt")
                val tlvs = json.optJSONObject("tlvs")
                val switchName = tlvs?.optString("5", "Unbekannt") ?: "Unbekannt"
                val portId = tlvs?.optString("4", "Unbekannt") ?: "Unbekannt"
                val switchModel = tlvs?.optString("6", "Unbekannt") ?: "Unbekannt"

                // This path publishes at once without the throttle and also carries the current
                // VLAN counts.
                scanResultState.value = scanResultState.value.copy(
                    vlan = vlanId,
                    switchName = switchName,
                    switchModel = switchModel,
                    portId = portId,
                    rawData = result,
                    observedVlans = HashMap(observedMap)
                )
            } catch (e: Exception) {
                // Malformed JSON is ignored
            }
        }
    }
}
