/*
 * Builds a vendor-specific list of switch CLI commands for the port a scan reported.
 * generateCheatSheet reads the switch name, model and port from a ScanResult and passes name and
 * model to detectVendor to pick a SwitchVendor. It then takes that vendor's three fixed command
 * templates, with the port inserted into them. It returns everything in a CliCheatSheet, along
 * with the vendor's display name and fallback text for the model and port.
 */
package com.example.nodus.core.ai

import android.content.Context
import com.example.nodus.ScanResult

class VendorCliAssistant(
    context: Context,
    private val aiEngine: NodusLocalAiEngine = NodusLocalAiEngine(context)
) {

    /**
     * displayName becomes the cheat sheet's vendorName, and GENERIC is what detectVendor returns
     * when no keyword matches.
     */
    enum class SwitchVendor(val displayName: String) {
        CISCO("Cisco Systems"),
        ARUBA_HP("Aruba / HP Enterprise"),
        MIKROTIK("MikroTik RouterOS"),
        UBIQUITI("Ubiquiti UniFi / EdgeSwitch"),
        JUNIPER("Juniper Networks"),
        GENERIC("Standard / Generic Switch")
    }

    suspend fun generateCheatSheet(scanResult: ScanResult): CliCheatSheet {
        val rawName = scanResult.switchName
        val rawModel = scanResult.switchModel
        val rawPort = scanResult.portId

        val vendor = detectVendor(rawName, rawModel)
        // Each branch yields exactly three commands; every vendor branch except GENERIC embeds the
        // raw port id, while GENERIC's commands take no port at all.
        val commands = when (vendor) {
            SwitchVendor.CISCO -> listOf(
                CliCommand("show interface $rawPort status", "Prüft Verbindungsstatus, Vlan, Duplex & Speed des Ports"),
                CliCommand("show interface $rawPort switchport", "Zeigt Trunk/Access Modus und erlaubte VLANs auf dem Port"),
                CliCommand("show mac address-table interface $rawPort", "Listet alle gelernten MAC-Adressen an diesem Switch-Port auf")
            )
            SwitchVendor.ARUBA_HP -> listOf(
                CliCommand("show interfaces $rawPort status", "Zeigt Interface-Status, Verbindungsgeschwindigkeit und Port-Typ"),
                CliCommand("show vlans ports $rawPort detail", "Zeigt getaggte und ungetaggte VLAN-Mitgliedschaften des Ports"),
                CliCommand("show lldp info remote-table $rawPort", "Zeigt empfangene LLDP-Nachbarn am HP/Aruba Switch")
            )
            SwitchVendor.MIKROTIK -> listOf(
                CliCommand("/interface ethernet print where name=\"$rawPort\"", "Prüft Link-Status, Negotiation und MDI/MDIX"),
                CliCommand("/interface bridge vlan print", "Zeigt VLAN-Brückenkonfiguration und getaggte Ports"),
                CliCommand("/tool sniffer quick interface=$rawPort", "Startet Paketsniffer direkt auf dem MikroTik Interface")
            )
            SwitchVendor.UBIQUITI -> listOf(
                CliCommand("show interfaces ethernet $rawPort", "Status und Statistiken für Ubiquiti EdgeSwitch / UniFi"),
                CliCommand("show mac-addr-table interface $rawPort", "Prüft gelernte MAC-Tabelle"),
                CliCommand("show lldp neighbors interface $rawPort", "Prüft Nachbar-Entdeckung")
            )
            SwitchVendor.JUNIPER -> listOf(
                CliCommand("show interfaces $rawPort status", "Interface Status an Juniper JunOS Switch"),
                CliCommand("show vlans interface $rawPort", "Zeigt zugewiesene VLANs an $rawPort"),
                CliCommand("show ethernet-switching table interface $rawPort", "Zeigt MAC-Adressen-Tabelle an $rawPort")
            )
            SwitchVendor.GENERIC -> listOf(
                CliCommand("show interface status", "Standard-Befehl zur Statusprüfung des Ports"),
                CliCommand("show vlan", "Zeigt aktuelle VLAN-Zuordnungen"),
                CliCommand("show lldp neighbors", "Zeigt empfangene LLDP-Nachbar-Informationen")
            )
        }

        // The fallbacks apply only to the displayed model and port, and only when the scan
        // reported the literal "Unbekannt"; the commands above were already built from rawPort and
        // keep that raw value.
        return CliCheatSheet(
            vendorName = vendor.displayName,
            switchModel = if (rawModel != "Unbekannt") rawModel else "Generic Switch",
            targetPort = if (rawPort != "Unbekannt") rawPort else "GigabitEthernet1/0/1",
            commands = commands
        )
    }

    /**
     * Joins name and model with a space, uppercases the result, and returns the first vendor whose
     * keyword appears as a substring, so branch order decides overlaps: text containing both CISCO
     * and HP maps to CISCO. Example: name "core-sw" with model "Catalyst 9300" becomes "CORE-SW
     * CATALYST 9300", which matches CATALYST and returns CISCO.
     */
    private fun detectVendor(name: String, model: String): SwitchVendor {
        val combined = "$name $model".uppercase()
        return when {
            combined.contains("CISCO") || combined.contains("CATALYST") || combined.contains("NEXUS") -> SwitchVendor.CISCO
            // Short keywords such as HP here and CRS below match anywhere in the combined text,
            // including inside longer words.
            combined.contains("ARUBA") || combined.contains("HP") || combined.contains("PROCURVE") -> SwitchVendor.ARUBA_HP
            combined.contains("MIKROTIK") || combined.contains("ROUTERBOARD") || combined.contains("CRS") -> SwitchVendor.MIKROTIK
            combined.contains("UBIQUITI") || combined.contains("UNIFI") || combined.contains("EDGESWITCH") -> SwitchVendor.UBIQUITI
            // EX2, EX3 and EX4 are checked only after the four vendor branches above have all
            // failed.
            combined.contains("JUNIPER") || combined.contains("JUNOS") || combined.contains("EX2") || combined.contains("EX3") || combined.contains("EX4") -> SwitchVendor.JUNIPER
            else -> SwitchVendor.GENERIC
        }
    }
}
