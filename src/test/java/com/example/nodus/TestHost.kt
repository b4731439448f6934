package com.example.nodus

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.nodus.stubs.UsbEthernetAdapterStub

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The frames of stubs/sample-port.pcap: tagged LLDP, LLDP, CDP, then VLAN-tagged frames (10, 10, 20, 30). */
fun sampleFrames(): List<ByteArray> =
    UsbEthernetAdapterStub.frames(UsbEthernetAdapterStub::class.java.classLoader!!.getResourceAsStream("sample-port.pcap")!!)

/**
 * Starts the app as a user does, with every address it contacts pointed at 127.0.0.1 and, unless
 * [adapter] is null, the USB adapter stand-in plugged in (permission given or not).
 */
fun startApp(adapter: Boolean? = true, updateUrl: String = "http://127.0.0.1:9/version.json"): ActivityScenario<MainActivity> {
    freshFileProvider()
    context.getSharedPreferences("nodus_settings", 0).edit()
        .putString("ping_target", "127.0.0.1").putString("tcp_host", "127.0.0.1").putString("tcp_port", "9")
        .putString("update_url", updateUrl).commit()
    if (adapter != null) UsbEthernetAdapterStub.attach(context, hasPermission = adapter)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Robolectric gives every test a new data dir, but FileProvider keeps the first one it saw. */
fun freshFileProvider() =
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

/**
 * Waits until [condition] holds, letting the main looper and Compose settle between checks. The
 * app's coroutines run on the test clock, which moves on 100 ms per 20 ms of real time.
 */
fun ComposeTestRule.eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) {
            "condition not met in $timeoutMs ms on this screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
        }
        Thread.sleep(20)
        mainClock.advanceTimeBy(100)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    eventually(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
