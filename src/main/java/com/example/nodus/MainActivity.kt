/*
 * Sets up an edge-to-edge window with light status bar icons on a transparent bar and creates the
 * USB service and the managers, which need the activity as their Context. It then hosts the
 * Compose dashboard inside a Material theme whose colors follow the system dark setting. The USB
 * service is passed to the dashboard and is disconnected in onDestroy, so its lifetime follows the
 * activity.
 */
package com.example.nodus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.example.nodus.ui.dashboard.NodusDashboard
import com.example.nodus.usb.LldpParser
import com.example.nodus.usb.UsbService

class MainActivity : ComponentActivity() {
    private lateinit var historyManager: HistoryManager
    private lateinit var vlanManager: VlanManager
    private lateinit var switchManager: SwitchManager
    private val lldpParser = LldpParser()

    private lateinit var usbService: UsbService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SystemBarStyle.dark draws the status bar icons light, and the transparent color lets
        // content show through behind the bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        
        // Turning off the light appearance keeps the icons light, to match the fixed dark surface
        // below in either system theme.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        
        // These lateinit fields are assigned here, so reading them before onCreate runs would
        // throw.
        usbService = UsbService(this)
        historyManager = HistoryManager(this)
        vlanManager = VlanManager(this)
        switchManager = SwitchManager(this)

        setContent {
            val isSystemInDark = isSystemInDarkTheme()
            // The dynamic schemes take their colors from the system wallpaper and exist only on
            // API 31 and above.
            val colorScheme = if (isSystemInDark) {
                dynamicDarkColorScheme(this@MainActivity)
            } else {
                dynamicLightColorScheme(this@MainActivity)
            }

            MaterialTheme(
                colorScheme = colorScheme,
                typography = Typography(
                    headlineLarge = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-1).sp
                    )
                )
            ) {
                // The surface paints one fixed dark color whatever scheme is chosen, so the scheme
                // only colors the components drawn on it.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF0F1418)
                ) {
                    NodusDashboard(usbService = usbService)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate always assigns usbService before this runs, so the call cannot hit an
        // uninitialized lateinit.
        usbService.disconnect()
    }

    private fun simplifyPortId(portId: String): String {
        // Keeps only the trailing run of digits, so "Gi1/0/24" gives "24"; when the id does not
        // end in a digit, it is returned unchanged.
        return "(\\d+)$".toRegex().find(portId)?.value ?: portId
    }
}
