/*
 * Checks what the app shows at launch: the tabs, the trial countdown, the switch between German
 * and English, the lockout screen once the trial has run out, and MainNavigation set as content
 * directly.
 */
package com.example.nodus

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.nodus.stubs.ShadowEcmDeviceConnection
import com.example.nodus.stubs.ShadowUsbPermissionDialog
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEcmDeviceConnection::class, ShadowUsbPermissionDialog::class])
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startShowsTabsTrialAndLanguageSwitch() {
        startApp(adapter = null)
        // A fresh install shows 3 days and 0 hours of trial left.
        listOf("NODUS", "Dashboard", "Topologie", "Tools", "SCAN", "Kein USB-Ethernet-Adapter", "Testversion: noch 3 T 0 Std")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // Tapping EN switches the labels to English, including the tab, adapter and trial texts.
        rule.onNodeWithText("EN").performClick()
        listOf("Topology", "No USB Ethernet adapter", "Trial: 3 d 0 h left").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun expiredTrialShowsOnlyTheExpiryScreen() {
        // Sets the first launch 73 hours back, one hour past the 3 day trial. commit() writes this
        // before startApp launches the activity that reads it.
        context.getSharedPreferences("nodus_license_prefs", 0).edit()
            .putLong("first_launch_timestamp", System.currentTimeMillis() - 73 * 3_600_000L).commit()
        startApp()
        rule.onNodeWithText("Testzeitraum abgelaufen").assertExists()
        rule.onNodeWithText("Geräte-ID", substring = true).assertExists()
        // Once expired, the expiry screen is the only thing shown: none of the tabs or the scan
        // button exist.
        listOf("Dashboard", "Tools", "SCAN").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun mainNavigationShowsTheDashboard() {
        // Replaces the activity's content with MainNavigation, which must still show the tabs and
        // the trial text.
        startApp(adapter = null).onActivity { it.setContent { MainNavigation() } }
        rule.onNodeWithText("Topologie").assertExists()
        rule.onNodeWithText("Testversion", substring = true).assertExists()
    }
}
