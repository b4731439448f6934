// The start: the host's part only. It plugs the USB adapter stand-in in (replaying
// stubs/sample-port.pcap), points the update check at the update server stand-in, launches
// MainActivity under Robolectric on a phone-sized screen, lets it settle, writes
// target/nodus-start.png and prints the texts on screen. Not part of the default test run:
//   mvn -B test -Dtest=NodusStart -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutput=false
package com.example.nodus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.nodus.stubs.ShadowEcmDeviceConnection
import com.example.nodus.stubs.ShadowUsbPermissionDialog
import com.example.nodus.stubs.UpdateServerStub
import com.example.nodus.stubs.UsbEthernetAdapterStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowEcmDeviceConnection::class, ShadowUsbPermissionDialog::class])
class NodusStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        UpdateServerStub().use { server ->
            context.getSharedPreferences("nodus_settings", 0).edit()
                .putString("update_url", server.url("version-current.json")).commit()
            UsbEthernetAdapterStub.attach(context, hasPermission = true)
            UsbEthernetAdapterStub.replay(javaClass.classLoader!!.getResourceAsStream("sample-port.pcap")!!)
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            rule.waitUntil(10_000) { UsbEthernetAdapterStub.incoming.isEmpty() }
            Thread.sleep(1000)
            rule.waitForIdle()

            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target/nodus-start.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${bitmap.width}x${bitmap.height} -> ${png.absolutePath}")
            }
            rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            }
        }
    }
}
