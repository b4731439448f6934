package com.example.nodus

import android.content.Context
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
    context.getSharedPreferences("nodus_settings", 0).edit()
        .putString("ping_target", "127.0.0.1").putString("tcp_host", "127.0.0.1").putString("tcp_port", "9")
        .putString("update_url", updateUrl).commit()
    if (adapter != null) UsbEthernetAdapterStub.attach(context, hasPermission = adapter)
    return ActivityScenario.launch(MainActivity::class.java)
}
