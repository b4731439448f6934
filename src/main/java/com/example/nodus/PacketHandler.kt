/*
 * Turns each parsed packet into an update of a shared scan result. Raw VLAN sightings only bump a
 * counter and refresh the state when over 500 ms have passed since the last refresh. JSON results
 * from LLDP or CDP fill in switch, port and VLAN fields. The caller owns the counter map,
 * timestamp holder and state, so they persist across calls.
 */
package com.example.nodus

import androidx.compose.runtime.MutableState
import com.example.nodus.usb.LldpParser
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PacketHandler(
    private val parser: LldpParser,
    private val observedMap: MutableMap<String, Int>,
    private val lastUpdate: Ref.LongRef,
    private val scanResultState: MutableState<ScanResult>
) {
    fun handlePacket(rawData: ByteArray) {
        val result = parser.parsePacket(rawData)
        
        if (result.startsWith("VLAN:")) {
            // Drops the five-character prefix, so "VLAN:10" is counted under "10".
            val vlan = result.substring(5)
            observedMap[vlan] = (observedMap[vlan] ?: 0) + 1
            val now = System.currentTimeMillis()
            // Throttle UI updates for raw VLAN sightings
            if (now - lastUpdate.element > 500) {
                lastUpdate.element = now
                scanResultState.value = scanResultState.value.copy(
                    observedVlans = observedMap.toMap()
                )
            }
        } else if (result.contains("error").not()) {
            val json = JSONObject(result)
            val type = json.optString("type", "")
            var updated = scanResultState.value
            
            if (json.has("vlan") && json.getString("vlan") != "Unbekannt") {
                val vlanId = json.getString("vlan")
                updated = updated.copy(vlan = vlanId)
                observedMap[vlanId] = (observedMap[vlanId] ?: 0) + 1
            }
            
            if (type == "LLDP" && json.has("tlvs")) {
                val tlvs = json.getJSONObject("tlvs")
                updated = updated.copy(rawData = tlvs.toString())
                if (tlvs.has("5")) updated = updated.copy(switchName = tlvs.getString("5"))
                if (tlvs.has("6")) updated = updated.copy(switchModel = tlvs.getString("6"))
                if (tlvs.has("2")) updated = updated.copy(portId = tlvs.getString("2"))
                // When both 2 and 4 are present, this later check wins, so portId ends up holding
                // the 4 value.
                if (tlvs.has("4")) updated = updated.copy(portId = tlvs.getString("4"))
                // Only the presence of key 8 is recorded; its value is not read.
                if (tlvs.has("8")) updated = updated.copy(ip = "IP Detected")
            } else if (type == "CDP" && json.has("tlvs")) {
                val tlvs = json.getJSONObject("tlvs")
                updated = updated.copy(rawData = tlvs.toString())
                if (tlvs.has("5")) updated = updated.copy(switchName = tlvs.getString("5"))
                if (tlvs.has("6")) updated = updated.copy(switchModel = tlvs.getString("6"))
                if (tlvs.has("4")) updated = updated.copy(portId = tlvs.getString("4"))
            }
            
            // Publishes on every JSON packet without checking or resetting lastUpdate, so the 500
            // ms throttle does not apply here.
            scanResultState.value = updated.copy(observedVlans = observedMap.toMap())
        }
    }
}
