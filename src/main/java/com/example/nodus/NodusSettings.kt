package com.example.nodus

import android.content.Context

/**
 * The addresses the diagnostics and the updater contact. The defaults are the ones the code names;
 * runs and tests point them at 127.0.0.1 through the "nodus_settings" preferences.
 */
class NodusSettings(context: Context) {
    private val prefs = context.getSharedPreferences("nodus_settings", Context.MODE_PRIVATE)

    val pingTarget: String get() = prefs.getString("ping_target", null) ?: "8.8.8.8"
    val tcpHost: String get() = prefs.getString("tcp_host", null) ?: "8.8.8.8"
    val tcpPort: String get() = prefs.getString("tcp_port", null) ?: "53"
    val updateUrl: String get() = prefs.getString("update_url", null) ?: "https://app.vendor.example/version.json"
}
