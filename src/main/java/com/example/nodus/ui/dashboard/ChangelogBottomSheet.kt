/*
 * Shows a modal bottom sheet of release notes, newest first, in English or German as chosen by one
 * flag. ChangelogBottomSheet builds the sheet and turns off the light-status-bar appearance on the
 * sheet's window after each recomposition. It then fills a lazy list with a header, a tappable
 * website card and one ChangelogCard per release. Each release passes its own version label, date
 * text and bullet list, all picked by the same locale flag. ChangelogCard draws them and styles
 * only the highlighted entry differently. Closing always goes through the caller's onDismiss, both
 * from the sheet's own dismiss request and from the close button.
 */
package com.example.nodus.ui.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Holds no state of its own: every string is chosen at composition from isEnglishLocale. When it
 * is false, the default, all texts come out in German, and a caller that flips it gets the English
 * set on the next recomposition. The close button only calls onDismiss and does not hide the sheet
 * itself, so onDismiss is expected to stop composing this sheet.
 */
@Composable
fun ChangelogBottomSheet(
    onDismiss: () -> Unit,
    isEnglishLocale: Boolean = false
) {
    // Read here, outside the sheet content, so the website card's click handler starts the browser
    // intent with the context of the composition that shows the sheet.
    val context = LocalContext.current

    // Every dismiss request of the sheet, such as a scrim tap, swipe down or back press, goes
    // straight to onDismiss. No sheet state is passed, so the default one is used and expansion is
    // left to the library.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF161E24),
        scrimColor = Color.Black.copy(alpha = 0.6f)
    ) {
        // Taken inside the sheet content, so this view's parent is the sheet's dialog layout and
        // the window lookup below finds the dialog window.
        val view = LocalView.current
        // Keeps light status bar icons off for the sheet's dialog window (or the activity window as fallback)
        val setLightStatusBars = remember(view) {
            {
                // Tries the dialog window first. The activity window is used only when the parent
                // is not a DialogWindowProvider and the view's context is itself an Activity.
                val dialogWindow = (view.parent as? DialogWindowProvider)?.window
                    ?: (view.context as? Activity)?.window
                // If neither window is found the lambda does nothing, and the status bar icons
                // keep whatever appearance they had.
                if (dialogWindow != null) {
                    // Setting isAppearanceLightStatusBars to false asks for light-coloured icons,
                    // which suit the dark container colour given to the sheet above.
                    WindowCompat.getInsetsController(dialogWindow, dialogWindow.decorView).isAppearanceLightStatusBars = false
                }
            }
        }
        // SideEffect runs the remembered lambda after every successful recomposition of the sheet
        // content, so the setting is re-applied if something else changed it in between.
        // remember(view) keeps one lambda per view instead of building a new one on each
        // recomposition.
        SideEffect(setLightStatusBars)

        // Every section is its own item, so the list shows them top to bottom in the order written
        // here: header, website card, then releases from newest to oldest. spacedBy puts 16dp only
        // between items, and the bottom content padding keeps the last card clear of the sheet's
        // lower edge.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // HEADER
            item {
                // SpaceBetween pushes the icon-and-title group to the start and the close button
                // to the end of the full-width row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Groups the icon, a 10dp spacer and the title so they stay together as the
                    // start-side child of the outer row.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Rounded.NewReleases,
                            contentDescription = "Changelog",
                            modifier = Modifier.size(26.dp),
                            tint = Color(0xFF00B0FF)
                        )
                        Spacer(Modifier.width(10.dp))
                        // Only the title text changes with the locale; the icon's content
                        // description above stays the same in both languages.
                        Text(
                            if (isEnglishLocale) "Version Changelog" else "Versions-Changelog",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    // Calls onDismiss directly, the same callback as the sheet's own dismiss
                    // request, so both ways of closing reach the caller identically.
                    IconButton(
                        onClick = onDismiss,
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = Color(0xFF242E36)
                        )
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = if (isEnglishLocale) "Close" else "Schließen",
                            tint = Color.White
                        )
                    }
                }
            }

            // OFFICIAL WEBSITE CALL TO ACTION
            item {
                // A click builds an ACTION_VIEW intent for a fixed web address and starts it with
                // the context read above. Because onClick is set on the Surface, the whole card is
                // the touch target.
                Surface(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example"))
                        context.startActivity(intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF00B0FF).copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, Color(0xFF00B0FF).copy(alpha = 0.4f))
                ) {
                    // The padding sits inside the Surface, so the tinted background and border
                    // wrap the padded content and the click area includes the padding.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Rounded.Language,
                                contentDescription = "Website",
                                modifier = Modifier.size(22.dp),
                                tint = Color(0xFF00B0FF)
                            )
                            Spacer(Modifier.width(12.dp))
                            // Stacks the localized site name over a subtitle that the locale flag
                            // does not switch.
                            Column {
                                Text(
                                    if (isEnglishLocale) "Official Nodus Website" else "Offizielle Nodus Webseite",
                                    style = MaterialTheme.typography.titleSmall.copy(
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                // Drawn in the same accent tint as the icons so the card reads as
                                // a link; its text is identical in both languages.
                                Text(
                                    "app.vendor.example • vendor.example",
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        color = Color(0xFF00B0FF),
                                        fontWeight = FontWeight.Medium
                                    )
                                )
                            }
                        }
                        // Trailing icon only. It has no click handler of its own, so taps on it go
                        // to the surrounding Surface.
                        Icon(
                            Icons.AutoMirrored.Rounded.OpenInNew,
                            contentDescription = "Open Link",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFF00B0FF)
                        )
                    }
                }
            }

            // v2.8.0-PRO (current)
            item {
                // The newest release is the only one whose version label depends on the locale,
                // gaining a current-version suffix in each language. It is also the only one
                // passed isHighlight = true, which gives it the accented border, container and
                // version colour in ChangelogCard.
                ChangelogCard(
                    version = if (isEnglishLocale) "v2.8.0-PRO (Current)" else "v2.8.0-PRO (Aktuell)",
                    date = if (isEnglishLocale) "July 28, 2026" else "28. Juli 2026",
                    changes = if (isEnglishLocale) {
                        // Each string becomes one bullet row in the card. In every release here,
                        // the English and German lists hold the same number of entries in the same
                        // order.
                        listOf(
                            "📺 Unambiguous AirPlay & mDNS Verdict Banner: Explicit status display (✅ UNFILTERED — AirPlay works / ❌ MULTICAST FILTERED — AirPlay blocked).",
                            "🎨 High-Contrast M3 Result Cards: Redesigned result surface with color-coded status badges & green checkmark tags for discovered AirPlay devices.",
                            "📡 Dual WLAN/LAN Multicast Diagnostics: Complete diagnostic parity across Wi-Fi and USB-C Ethernet adapters."
                        )
                    } else {
                        listOf(
                            "📺 Eindeutige AirPlay & mDNS Urteils-Banner: Glasklare Statusanzeige (✅ KEINE FILTERUNG — AirPlay funktioniert / ❌ MULTICAST BLOCKIERT — AirPlay gefiltert).",
                            "🎨 High-Contrast M3 Ergebnis-Karten: Überarbeitetes Banner mit farbkodierten Status-Icons & grünen Häkchen-Tags für gefundene AirPlay-Geräte.",
                            "📡 Dual WLAN/LAN Multicast-Diagnose: Vollständige Parität zwischen WLAN und USB-C Ethernet-Adaptern."
                        )
                    },
                    isHighlight = true
                )
            }

            // v2.7.0-PRO
            item {
                // From here on the version label is a plain constant shared by both languages, and
                // only the date text and the bullet list change with the locale.
                ChangelogCard(
                    version = "v2.7.0-PRO",
                    date = if (isEnglishLocale) "July 28, 2026" else "28. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "📡 mDNS & Bonjour Multicast Filter Test (UDP 5353): Verifies if AppleTV, AirPlay, HomeKit & printer broadcasts are dropped in WLAN or VLAN.",
                            "🛡️ SysAdmin Multicast Diagnostics: Detects IGMP Snooping without Querier, AP Client Isolation (Block LAN-to-WLAN Multicast) & Switch ACLs.",
                            "🔒 Android MulticastLock Integration: Bypasses Android battery multicast suppression on wlan0 for reliable Wi-Fi discovery.",
                            "📄 HTML/PDF Audit Report Export: Includes mDNS multicast filter status & discovered service tags in exported reports."
                        )
                    } else {
                        listOf(
                            "📡 mDNS & Bonjour Multicast Filter-Test (UDP 5353): Prüft im WLAN und USB-C LAN ob Multicast (AppleTV, AirPlay, HomeKit, Druck-Spooler) gefiltert oder gedroppt wird.",
                            "🛡️ SysAdmin Multicast-Diagnose: Erkennt IGMP Snooping ohne Querier, AP Client Isolation (Block LAN-to-WLAN Multicast) & Switch ACLs.",
                            "🔒 Android MulticastLock Integration: Umgeht den Android Akkusparfilter auf wlan0 für verlässlichen Multicast-Empfang.",
                            "📄 HTML/PDF Messbericht Export: mDNS Multicast-Filter-Status & entdeckte Dienste im Bericht integriert."
                        )
                    },
                    isHighlight = false
                )
            }

            // v2.6.0-PRO
            item {
                // Follows the same pattern as its neighbours: two six-entry lists, one per
                // language, and the flag picks one at composition.
                ChangelogCard(
                    version = "v2.6.0-PRO",
                    date = if (isEnglishLocale) "July 27, 2026" else "27. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "🚀 Automatic In-App Web-Update System: Checks app.vendor.example for new versions with download progress & Play Protect guidance.",
                            "✨ Gemini Nano Status Indicator: Official Gemini sparkle icon in TopAppBar (visible when local AI is supported).",
                            "🤖 Central AI Hub BottomSheet: Lists all 5 offline AI features with text prompt input without microphone.",
                            "🦈 PCAP Binary Stream Fix: Reliable buffer flushing & zero-byte fallback for Wireshark analysis.",
                            "🎯 Custom TCP Port Tracker: Interactive host & port inputs (e.g. HTTPS 443 / HTTP 80).",
                            "🐛 History & Layout Fixes: Automatic scan history saving & fix for metric text truncations."
                        )
                    } else {
                        listOf(
                            "🚀 Automatisches In-App Web-Update System: Direkte Prüfung gegen app.vendor.example mit Ladebalken & Play Protect Hilfestellung.",
                            "✨ Gemini Nano Status-Icon: Offizielles Gemini-Sparkle Icon in TopAppBar (nur bei gerätegestützter KI sichtbar).",
                            "🤖 Zentraler KI-Funktionen Hub: Alle 5 offline KI-Features an einem Ort mit Freitext-Eingabe ohne Mikrofon.",
                            "🦈 PCAP Live-Mitschnitt Fix: Gefixter Stream-Puffer (takeWhile) & Null-Byte-Fallback für Wireshark.",
                            "🎯 Interaktiver TCP Port Tracker: Anpassbare Ziel-IPs und Ports (z. B. HTTPS 443 / HTTP 80).",
                            "🐛 Historie & Layout-Fixes: Automatisches Speichern in Mess-Historie & Behebung von Textabschneidungen."
                        )
                    },
                    isHighlight = false
                )
            }

            // v2.5.0-PRO
            item {
                ChangelogCard(
                    version = "v2.5.0-PRO",
                    date = if (isEnglishLocale) "July 26, 2026" else "26. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "🤖 Gemini Nano On-Device AI Copilot: 100% local root cause analysis, vendor CLI cheat sheets (Cisco, Aruba, MikroTik) & PCAP AI analysis without cloud.",
                            "🎙️ On-Demand AI Voice Control: Hands-free voice commands for Port Blinker, Speedtest, PCAP & reports.",
                            "🌍 Bilingual Support (DE / EN): Seamless UI language switcher [ DE | EN ] for all cards, dialogs, and controls.",
                            "⚡ Port Blinker & iPerf3 Quick Presets: Configurable blink frequency (0.5s, 1s, 2s) with continuous blinking until manual stop & iPerf3 presets.",
                            "📐 Material 3 Responsive Redesign: M3 Sentence Case formatting without line wraps or text truncations – optimized for Pixel 10.",
                            "🔊 TTS & Audio Fixes: Well-timed speech output, auto-stop timers, and clean background processing."
                        )
                    } else {
                        listOf(
                            "🤖 Gemini Nano On-Device KI Copilot: 100% lokale Ursachenanalyse, CLI-Spickzettel (Cisco, Aruba, MikroTik) & PCAP KI-Analyse ohne Cloud.",
                            "🎙️ On-Demand KI Sprachsteuerung: Schnelle Sprachbefehle für Port-Blinker, Speedtest, PCAP & Berichte.",
                            "🌍 Zweisprachig (DE / EN): Nahtloser Sprachumschalter [ DE | EN ] für alle UI-Texte, Kacheln und Sprachbefehle.",
                            "⚡ Port-Blinker & iPerf3 Schnell-Presets: Einstellbare Blink-Frequenz (0,5s, 1s, 2s) mit Dauer-Blinken bis zum manuellen Stopp.",
                            "📐 Material 3 Responsive Redesign: M3 Sentence Case ohne Zeilenumbrüche oder Textabschneidungen – optimiert für Pixel 10.",
                            "🔊 TTS & Audio-Fixes: Sauber getaktete deutsche Sprachausgabe, Auto-Stopp-Timer & Entfernen von Hintergrund-Polling."
                        )
                    },
                    isHighlight = false
                )
            }

            // v2.0.0-PRO
            item {
                ChangelogCard(
                    version = "v2.0.0-PRO",
                    date = if (isEnglishLocale) "July 24, 2026" else "24. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "🎨 New M3 Expressive 2-column grid redesign with animated topology header & harmonized bottom dock.",
                            "🌙 Dark Splash Screen & Nodus Network-Hub launcher icon in Cyber-Dark theme (#0B0F12).",
                            "🚀 Clear ▶ SCAN / ⏹ STOP Action Button for automated multi-test runs.",
                            "🛠️ Streamlined Tools tab: Single-column professional cards for Port Blinker, iPerf3, History & PCAP.",
                            "🦈 Wireshark PCAP Export: Direct file export (.pcap) for desktop analysis via QuickShare & Mail."
                        )
                    } else {
                        listOf(
                            "🎨 Neues M3 Expressive 2-Spalten Grid-Redesign mit animiertem Topologie-Header & harmonisiertem Bottom Dock.",
                            "🌙 Dark Splash Screen & Nodus Network-Hub Launcher Icon im Cyber-Dark Theme (#0B0F12).",
                            "🚀 Eindeutiger ▶ SCAN / ⏹ STOPP Action Button für automatische Multi-Test Durchläufe.",
                            "🛠️ Aufgeräumte Tools-Tab: Einspaltige Profi-Karten für Port-Blinker, iPerf3, Historie & PCAP.",
                            "🦈 Wireshark PCAP Export: Direkter Dateiexport (.pcap) zur Analyse am PC per QuickShare & Mail."
                        )
                    },
                    isHighlight = false
                )
            }

            // v1.2.0
            item {
                ChangelogCard(
                    version = "v1.2.0",
                    date = if (isEnglishLocale) "July 24, 2026" else "24. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "⚡ NetAlly-Style Traffic-Burst Port Blinker: No disconnects! Sends high-frequency bursts directly to switch activity LED.",
                            "📊 Redesigned M3 Pie Chart: Donut chart for trunk VLANs with percentage display.",
                            "📄 Extended Audit Report: Includes real switch details & trunk statistics.",
                            "🗂️ Scan History: Save and review previous network scans."
                        )
                    } else {
                        listOf(
                            "⚡ NetAlly-Style Traffic-Burst Port Blinker: Kein Disconnect mehr! Sendet hochfrequente Bursts direkt auf die Switch-Activity-LED.",
                            "📊 Redesigned M3 Kuchendiagramm: Donut-Chart für Trunk-VLANs mit Prozentanzeigen.",
                            "📄 Erweiterter Messbericht: Enthält echte Switch-Daten & Trunk-Statistik.",
                            "🗂️ Mess-Historie: Speichern & Wiederaufrufen früherer Messungen."
                        )
                    },
                    isHighlight = false
                )
            }

            // v1.1.0
            item {
                ChangelogCard(
                    version = "v1.1.0",
                    date = if (isEnglishLocale) "July 23, 2026" else "23. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "🌐 Material 3 Expressive UI Dashboard with Ambient Fluid Mesh gradients.",
                            "⚡ Live LLDP & CDP Native JNI parser for multi-vendor switches (Cisco, Netgear, HP, Aruba).",
                            "⏱️ 30-second timeout tolerance for multicast switch packets."
                        )
                    } else {
                        listOf(
                            "🌐 Material 3 Expressive UI Dashboard mit Ambient Fluid Mesh Gradienten.",
                            "⚡ Live LLDP & CDP Native JNI Parser für Multi-Vendor Switche (Cisco, Netgear, HP, Aruba).",
                            "⏱️ 30-Sekunden Timeout-Toleranz für Multicast-Switch-Pakete."
                        )
                    },
                    isHighlight = false
                )
            }

            // v1.0.0
            item {
                // Oldest release, with a single bullet. A one-entry list still goes through the
                // same row layout, so it renders as one bullet with no spacing applied.
                ChangelogCard(
                    version = "v1.0.0",
                    date = if (isEnglishLocale) "July 22, 2026" else "22. Juli 2026",
                    changes = if (isEnglishLocale) {
                        listOf(
                            "🚀 Initial release of Nodus: USB OTG L2 Frame Driver & LinkRunner Diagnostic Test Engine."
                        )
                    } else {
                        listOf(
                            "🚀 Erstes Release von Nodus: USB OTG L2 Frame Driver & LinkRunner Diagnostic Test Engine."
                        )
                    },
                    isHighlight = false
                )
            }
        }
    }
}

/**
 * Draws one release as a card: a header row with version and date, a fixed 10dp gap, then one
 * bullet row per entry in changes. isHighlight alone switches the border, container colour and
 * version text colour. An empty changes list leaves only the header and the gap.
 */
@Composable
private fun ChangelogCard(
    version: String,
    date: String,
    changes: List<String>,
    isHighlight: Boolean
) {
    // Null for ordinary cards, which the border argument below turns into no border at all.
    // Highlighted cards get the accent colour at alpha 0.5, the same colour the version text uses
    // at full opacity.
    val borderColor = if (isHighlight) Color(0xFF00B0FF).copy(alpha = 0.5f) else null
    
    // animateContentSize animates changes to the card's measured size. For example, switching the
    // locale gives the bullet texts different lengths and line counts.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isHighlight) Color(0xFF1C252C) else Color(0xFF141A1E)
        ),
        border = if (borderColor != null) BorderStroke(1.dp, borderColor) else null
    ) {
        // The 16dp padding inside the card applies to the header row and the bullets alike.
        Column(modifier = Modifier.padding(16.dp)) {
            // SpaceBetween keeps the version at the start and the date at the end. Neither text
            // has a weight, so the version label is measured first and a long one leaves less
            // width for the date.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = version,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = if (isHighlight) Color(0xFF00B0FF) else Color.White,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = date,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = Color.Gray
                    )
                )
            }

            // Separates the header row from the bullet list; the 6dp spacing below applies only
            // between bullets.
            Spacer(modifier = Modifier.height(10.dp))

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // One row per string in list order; duplicate strings are drawn twice, since
                // nothing filters them.
                changes.forEach { change ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // In this unweighted Row the bullet is measured first, so the change text
                        // gets the remaining width and wraps within it. Alignment.Top keeps the
                        // bullet level with the first line when the text wraps.
                        Text(
                            text = "• ",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = Color(0xFF00B0FF),
                                fontWeight = FontWeight.Bold
                            )
                        )
                        // Plain body text in a lighter grey than the date; its style is the same
                        // for highlighted and ordinary cards.
                        Text(
                            text = change,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = Color.LightGray
                            )
                        )
                    }
                }
            }
        }
    }
}
