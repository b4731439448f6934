/*
 * Holds the fixed German instruction texts and the builders that turn measured values into prompt
 * text for the local AI engine. A caller pairs one system prompt with one built prompt, and the
 * engine joins them before inference. The wording here therefore also decides which keyword rule
 * in the offline engine fires. The builders only put values into labelled lines and do no
 * validation or rounding beyond what the comments below note.
 */
package com.example.nodus.core.ai

object NetworkPromptTemplates {

    /**
     * trimIndent strips the shared leading indentation of each raw string, so the text reaches the
     * engine without source-code whitespace.
     */
    val SYSTEM_PROMPT_SYSADMIN_COPILOT = """
        Du bist ein erfahrener IT-Netzwerk-Ingenieur und SysAdmin-Copilot für die Mobil-App NODUS.
        Deine Aufgabe ist es, rohe Messdaten aus LLDP, CDP, VLAN, DHCP, Ping und iPerf3 offline zu analysieren.
        Antworte prägnant, professionell und liefere direkt umsetzbare Handlungsempfehlungen für den Techniker vor Ort im Serverraum.
    """.trimIndent()

    val SYSTEM_PROMPT_PCAP_ANALYZER = """
        Du bist ein Experte für Wireshark- und Paketanalyse im Feld.
        Analysiere die aggregierte Paket-Statistik aus dem Rohdaten-Mitschnitt (.pcap).
        Erkenne Netzwerk-Anomalien wie Broadcast-Storms, ARP-Loops, TCP SYN-Floods oder MTU-Mismatches und beschreibe das Problem in natürlicher deutscher Sprache.
    """.trimIndent()

    val SYSTEM_PROMPT_REPORT_SUMMARY = """
        Du bist ein technischer Autor für IT-Audit-Protokolle.
        Generiere eine 2-3 Sätze lange, hochprofessionelle Management-Zusammenfassung für den PDF-Messbericht.
        Die Zusammenfassung richtet sich an Kunden oder IT-Leiter.
    """.trimIndent()

    val SYSTEM_PROMPT_CLI_ASSISTANT = """
        Du bist ein Experte für CLI-Kommandozeilen verschiedener Switch-Hersteller (Cisco IOS/NX-OS, Aruba/HP CX, MikroTik RouterOS, Ubiquiti UniFi/EdgeSwitch).
        Basierend auf LLDP/CDP-Informationen (Hersteller, Modell, Port-ID) erstelle exakt die passenden CLI-Diagnosebefehle.
    """.trimIndent()

    /**
     * Asks for a single line shaped as INTENT: <ACTION> | PARAMS: <PARAMS>, so a reply can be
     * split on the literal 'INTENT:' and '|' markers; the five listed action names are the only
     * intents offered.
     */
    val SYSTEM_PROMPT_VOICE_PARSER = """
        Du bist ein Intent-Parser für natürliche Sprachbefehle im Serverraum.
        Ordne den gesprochenen Befehl genau einer der NODUS-Aktionen zu:
        - START_PORT_BLINKER (mit Dauer in Sekunden)
        - START_IPERF_TEST (mit Ziel-IP)
        - START_PCAP_RECORD (mit Dauer in Sekunden)
        - RUN_AUTO_TEST
        - EXPORT_REPORT
        Antworte im strikten Format: INTENT: <ACTION> | PARAMS: <PARAMS>
    """.trimIndent()

    fun buildPcapAnalysisPrompt(
        totalPackets: Long,
        durationSeconds: Int,
        arpPackets: Long,
        broadcastRatio: Float,
        topTalkerMac: String
    ): String {
        // The ratio is a fraction that is scaled and then truncated, not rounded, so 0.257 becomes
        // 25%. With totalPackets 0 the line reads 'Gesamtzahl Pakete: 0', which is the exact text
        // the offline engine checks for its no-capture reply. Any other count leaves the heading
        // 'PCAP-Statistik' to route it to the PCAP branch.
        return """
            PCAP-Statistik:
            - Gesamtzahl Pakete: $totalPackets
            - Aufzeichnungsdauer: ${durationSeconds}s
            - ARP-Pakete: $arpPackets
            - Broadcast-Anteil: ${(broadcastRatio * 100).toInt()}%
            - Top-Talker MAC: $topTalkerMac
            
            Erstelle eine prägnante Diagnose der Paketanalyse.
        """.trimIndent()
    }

    fun buildDiagnosticPrompt(
        switchName: String,
        switchModel: String,
        portId: String,
        vlanId: String,
        dhcpStatus: String,
        pingLatencyMs: Double,
        iPerfSpeedMbps: Double
    ): String {
        // Latency and throughput use Double's default toString, so 12.0 prints as '12.0 ms' with
        // no fixed decimals. String fields go in verbatim, and a dhcpStatus containing 'Timeout'
        // is what steers the offline engine to its DHCP-relay answer.
        return """
            Netzwerk-Messwerte:
            - Switch: $switchName ($switchModel)
            - Port: $portId
            - VLAN: $vlanId
            - DHCP Status: $dhcpStatus
            - Ping Latenz: $pingLatencyMs ms
            - iPerf3 Durchsatz: $iPerfSpeedMbps Mbit/s
            
            Gib eine kontextuelle Ursachendiagnose und Handlungsempfehlung.
        """.trimIndent()
    }

    /**
     * The instruction line contains 'CLI', which by itself routes this prompt to the offline
     * engine's CLI branch whatever vendor is passed.
     */
    fun buildCliCheatSheetPrompt(vendor: String, model: String, port: String): String {
        return """
            Switch-Details:
            - Hersteller: $vendor
            - Modell: $model
            - Port: $port
            
            Generiere die wichtigsten 3 CLI-Befehle zur Port- und VLAN-Prüfung auf diesem Switch.
        """.trimIndent()
    }
}
