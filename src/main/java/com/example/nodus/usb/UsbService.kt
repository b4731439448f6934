/*
 * Finds a USB network adapter, gets permission for it, opens it and publishes the raw frames it
 * delivers on a bulk IN endpoint as a shared flow. start() picks the first attached device that
 * isSupportedEthernetDevice accepts. It either connects at once or asks for permission, and the
 * answer arrives in the receiver registered at construction, which calls connectToDevice.
 * connectToDevice chooses configuration, interfaces and endpoints, claims them and stores the
 * connection in mutable fields that sendTrafficBurst, readLoop and disconnect share. readLoop must
 * run after a successful connect and reads only while connectionState stays Connected, so
 * disconnect, whether called directly or on device detach, also ends the loop.
 */
package com.example.nodus.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import com.example.nodus.core.driver.LinkSpeedInfo
import com.example.nodus.core.driver.NetworkFrameProvider

import java.util.Arrays

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Holds at most one open device at a time, tracked by the nullable fields below, which disconnect
 * clears together.
 */
class UsbService(private val context: Context) : NetworkFrameProvider {

    /**
     * There is no replay, so frames emitted while nobody collects are lost; with collectors
     * present, up to 128 frames can wait for slow ones before tryEmit in readLoop returns false
     * and the frame is dropped from the flow.
     */
    private val _receivedFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 128)
    override val receivedFrames: Flow<ByteArray> = _receivedFrames.asSharedFlow()

    /**
     * connectToDevice sets the connection and endpoints and only disconnect clears them; readLoop
     * and sendTrafficBurst return at once while they are null.
     */
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpointIn: UsbEndpoint? = null
    private var endpointOut: UsbEndpoint? = null
    /**
     * Set in start before permission is requested, so a detach event can be matched to this device
     * even before it is connected.
     */
    private var currentUsbDevice: UsbDevice? = null
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * The same action string is used for the permission PendingIntent in start and for the
     * receiver filter, so the two must stay equal.
     */
    private val ACTION_USB_PERMISSION = "com.example.nodus.USB_PERMISSION"

    /**
     * Moves between Disconnected, RequestingPermission, Connected and Error; readLoop polls it to
     * decide when to stop.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * Counts frames with a positive length since the current readLoop began; readLoop resets it to
     * 0 when it starts.
     */
    val packetCount = MutableStateFlow(0)
    /**
     * Holds the descriptor dump built by the last connectToDevice call, with one line per
     * configuration and per interface.
     */
    val debugInfo = MutableStateFlow("")

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                // Locks on the receiver object itself, so permission results are handled one after
                // the other.
                synchronized(this) {
                    // Android 13 and later use the typed getParcelableExtra overload; older
                    // versions need the deprecated untyped one.
                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }
                    // A grant that carries no device extra does nothing, and the state is left
                    // unchanged.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        device?.let { connectToDevice(it) }
                    } else {
                        Log.d("UsbService", "permission denied for device $device")
                        _connectionState.value = ConnectionState.Error("Permission denied")
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
                val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                }
                // Disconnects when the detached device is the current one, and also when the
                // support check accepts it, even if it was not the connected device.
                if (device != null && (device.deviceId == currentUsbDevice?.deviceId || isSupportedEthernetDevice(device))) {
                    disconnect()
                }
            }
        }
    }

    /**
     * Registers for permission results and detach events at construction, so the receiver is
     * active before start can send a permission request.
     */
    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is not exported; it still gets the permission result because start
            // makes that intent explicit to this package.
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter)
        }
    }

    override suspend fun sendFrame(frame: ByteArray): Boolean {
        return connection != null
    }

    /**
     * Only Connected counts as up; RequestingPermission and Error both report down.
     */
    override fun isLinkUp(): Boolean {
        return _connectionState.value is ConnectionState.Connected
    }

    /**
     * Only the first value follows the link state; 1000 and true are fixed.
     */
    override val linkSpeed: LinkSpeedInfo
        get() = LinkSpeedInfo(isLinkUp(), 1000, true)

    /**
     * Sendet [count] Dummy-Frames (64 Bytes, mit 0xFF gefüllt) über den Bulk-OUT-Endpoint.
     */
    fun sendTrafficBurst(count: Int = 40) {
        // Does nothing unless there is an open connection and a bulk OUT endpoint.
        val conn = connection ?: return
        val epOut = endpointOut ?: return

        // 64-Byte-Dummy-Frame, komplett mit 0xFF gefüllt
        val dummyFrame = ByteArray(64)
        Arrays.fill(dummyFrame, 0xFF.toByte())

        // Runs in a new IO scope and returns at once; each transfer waits at most 10 ms and its
        // result is ignored, so a burst of 40 spends at most about 400 ms in transfer timeouts.
        CoroutineScope(Dispatchers.IO).launch {
            for (i in 0 until count) {
                conn.bulkTransfer(epOut, dummyFrame, dummyFrame.size, 10)
            }
        }
    }

    /**
     * Returns true for the listed vendor/product pairs, or for a device with at least one
     * interface of class CDC communication, CDC data or vendor-specific in any configuration;
     * errors while reading descriptors are logged and count as unsupported.
     */
    private fun isSupportedEthernetDevice(device: UsbDevice): Boolean {
        try {
            val vendorId = device.vendorId
            val productId = device.productId

            // Bekannte Adapter anhand Vendor-/Product-ID
            if (vendorId == 3034 && (productId == 33107 || productId == 33106 || productId == 33110 || productId == 33108 || productId == 33105)) return true
            if (vendorId == 2965 && (productId == 6032 || productId == 6026 || productId == 30507 || productId == 30496)) return true

            // Sonst: irgendein CDC-Comm-, CDC-Data- oder herstellerspezifisches Interface
            for (c in 0 until device.configurationCount) {
                val config = device.getConfiguration(c)
                for (i in 0 until config.interfaceCount) {
                    val intf = config.getInterface(i)
                    if (intf.interfaceClass == UsbConstants.USB_CLASS_COMM ||
                        intf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA ||
                        intf.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("UsbService", "Error in isSupportedEthernetDevice: ${e.message}")
        }
        return false
    }

    /**
     * Picks the first device in the manager's map that passes isSupportedEthernetDevice. With no
     * match the state becomes Disconnected. With permission already held it connects on the
     * calling thread. Otherwise it requests permission and the receiver carries on.
     */
    fun start() {
        try {
            val deviceList = usbManager.deviceList
            var selectedDevice: UsbDevice? = null

            for (device in deviceList.values) {
                if (isSupportedEthernetDevice(device)) {
                    selectedDevice = device
                    break
                }
            }

            if (selectedDevice != null) {
                currentUsbDevice = selectedDevice
                if (usbManager.hasPermission(selectedDevice)) {
                    connectToDevice(selectedDevice)
                } else {
                    _connectionState.value = ConnectionState.RequestingPermission
                    // From Android 12 on, FLAG_MUTABLE lets the system add the device and granted
                    // extras to the broadcast.
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    // setPackage makes the broadcast explicit, so it reaches the non-exported
                    // receiver registered in init.
                    val intent = Intent(ACTION_USB_PERMISSION).apply {
                        setPackage(context.packageName)
                    }
                    val permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
                    usbManager.requestPermission(selectedDevice, permissionIntent)
                }
            } else {
                _connectionState.value = ConnectionState.Disconnected
            }
        } catch (e: Exception) {
            Log.e("UsbService", "Error in start(): ${e.message}", e)
            _connectionState.value = ConnectionState.Error("Fehler beim Starten: ${e.message}")
        }
    }

    fun restart() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                disconnect()
                delay(300)
                start()
            } catch (e: Exception) {
                Log.e("UsbService", "Error in restart(): ${e.message}", e)
                _connectionState.value = ConnectionState.Error("Fehler beim Neustart: ${e.message}")
            }
        }
    }

    /**
     * Selects descriptors in two passes, then opens the device, sets the configuration, claims the
     * communication and data interfaces and sets the state to Connected or Error; every failure
     * ends in Error instead of an exception.
     */
    private fun connectToDevice(device: UsbDevice) {
        try {
            var interfaceToClaim: UsbInterface? = null
            var bulkInEndpoint: UsbEndpoint? = null
            var targetConfig: UsbConfiguration? = null
            var alternateInterface: UsbInterface? = null
            var commInterface: UsbInterface? = null

            var debugBuilder = StringBuilder()
            debugBuilder.append("Device: ${device.vendorId}:${device.productId}\n")

            // 1) Suche eine Konfiguration mit CDC-Comm-Interface (Class 2) und einem
            // Data-Interface (Class 10) mit Bulk-IN-Endpoint.
            var foundTarget = false

            // Each configuration is scanned with fresh locals; the first one that has a class 2
            // interface and a class 10 interface with a bulk IN endpoint is chosen.
            for (c in 0 until device.configurationCount) {
                val config = device.getConfiguration(c)
                debugBuilder.append("Cfg $c (ID ${config.id}):\n")

                var dataIntfAlt0: UsbInterface? = null
                var dataIntfAlt1: UsbInterface? = null
                var bulkIn: UsbEndpoint? = null
                var commIntf: UsbInterface? = null

                for (i in 0 until config.interfaceCount) {
                    val intf = config.getInterface(i)
                    debugBuilder.append("  Intf ${i} (ID ${intf.id}, Alt ${intf.alternateSetting}): Class ${intf.interfaceClass}\n")

                    // If a configuration has several communication interfaces, the last one is
                    // kept.
                    if (intf.interfaceClass == UsbConstants.USB_CLASS_COMM) {
                        commIntf = intf
                    }

                    if (intf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                        // dataIntfAlt0 keeps the class 10 interface with alternate setting 0,
                        // which is the one claimed later; dataIntfAlt1 is the class 10 interface
                        // that held the chosen bulk IN endpoint, whatever its setting. For a data
                        // interface listed as alt 0 with no endpoints and alt 1 with bulk IN and
                        // OUT, these become alt 0 and alt 1.
                        if (intf.alternateSetting == 0) dataIntfAlt0 = intf

                        // Der letzte passende Bulk-IN-Endpoint gewinnt
                        for (j in 0 until intf.endpointCount) {
                            val ep = intf.getEndpoint(j)
                            if (ep.direction == UsbConstants.USB_DIR_IN && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                bulkIn = ep
                                dataIntfAlt1 = intf
                            }
                        }
                    }
                }

                // Nur mit Comm-Interface und Data-Interface mit Bulk-IN ist die Konfiguration unser Ziel
                if (commIntf != null && dataIntfAlt1 != null && bulkIn != null) {
                    targetConfig = config
                    interfaceToClaim = dataIntfAlt0
                    alternateInterface = dataIntfAlt1
                    bulkInEndpoint = bulkIn
                    commInterface = commIntf
                    foundTarget = true
                    break
                }
            }

            // The fallback takes the first bulk IN endpoint of any interface in any configuration;
            // commInterface and interfaceToClaim stay null, so no CDC filter is sent and the
            // interface holding the endpoint is claimed directly.
            if (!foundTarget) {
                // Falls nichts gefunden wurde, suche fallback nach irgendeinem Bulk-IN
                for (c in 0 until device.configurationCount) {
                    val config = device.getConfiguration(c)
                    for (i in 0 until config.interfaceCount) {
                        val intf = config.getInterface(i)
                        for (j in 0 until intf.endpointCount) {
                            val ep = intf.getEndpoint(j)
                            if (ep.direction == UsbConstants.USB_DIR_IN && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                targetConfig = config
                                alternateInterface = intf
                                bulkInEndpoint = ep
                                foundTarget = true
                                break
                            }
                        }
                        // The inner break only leaves the endpoint loop, so this flag check stops
                        // the interface and configuration loops too.
                        if (foundTarget) break
                    }
                    if (foundTarget) break
                }
            }

            // Published before the support check, so the dump is available even when no usable
            // interface was found.
            debugInfo.value = debugBuilder.toString()

            if (alternateInterface == null || bulkInEndpoint == null) {
                _connectionState.value = ConnectionState.Error("Dieser USB-Adapter wird nicht unterstützt oder kein passendes Interface gefunden.")
                return
            }

            // Open connection
            connection = usbManager.openDevice(device)
            // openDevice returns null when the device cannot be opened, and connection then stays
            // null.
            val conn = connection
            if (conn == null) {
                _connectionState.value = ConnectionState.Error("Zugriff verweigert oder Gerät belegt. Bitte Kabel neu einstecken.")
                return
            }

            // 2. Set the configuration
            if (targetConfig != null) {
                try {
                    // A failure is only logged, and connecting continues with whatever
                    // configuration is active.
                    conn.setConfiguration(targetConfig)
                } catch (e: Exception) {
                    Log.w("UsbService", "setConfiguration failed: ${e.message}")
                }
            }

            // 3. Interfaces beanspruchen
            // CDC Comm Interface (Class 2) zuerst
            if (commInterface != null) {
                try {
                    // force = true lets Android detach a kernel driver bound to the interface; a
                    // failure here does not stop the connect.
                    conn.claimInterface(commInterface, true)
                } catch (e: Exception) {
                    Log.w("UsbService", "claim commIntf failed: ${e.message}")
                }
            }

            // Data Interface: Alt 0 bevorzugt, sonst das Interface mit Bulk-IN
            val intfToClaim = interfaceToClaim ?: alternateInterface

            // usbInterface holds the interface with the endpoints, and this is the interface
            // disconnect releases.
            usbInterface = alternateInterface
            endpointIn = bulkInEndpoint

            // Finde Bulk-OUT Endpoint für dieses Interface
            // Only the interface holding the bulk IN endpoint is searched for an OUT endpoint.
            for (i in 0 until alternateInterface.endpointCount) {
                // Takes the first bulk OUT endpoint; if the interface has none, endpointOut is not
                // assigned here and sendTrafficBurst has nothing to send on.
                val ep = alternateInterface.getEndpoint(i)
                if (ep.direction == UsbConstants.USB_DIR_OUT && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    endpointOut = ep
                    break
                }
            }

            // Makes up to three claim attempts, and the calling thread sleeps 100 ms after each
            // one that fails or throws, so a device that never yields blocks this call for about
            // 300 ms.
            var claimed = false
            for (i in 1..3) {
                try {
                    claimed = conn.claimInterface(intfToClaim, true)
                    if (claimed) break
                } catch (e: Exception) {
                    Log.w("UsbService", "claimInterface attempt $i failed: ${e.message}")
                }
                try { Thread.sleep(100) } catch(e: Exception) {}
            }

            if (claimed) {
                // Alternate Setting des Data-Interfaces aktivieren, falls nicht 0
                if (alternateInterface.alternateSetting != 0) {
                    try {
                        conn.setInterface(alternateInterface)
                    } catch (e: Exception) {
                        Log.w("UsbService", "setInterface failed: ${e.message}")
                    }
                }

                // 4. CDC-ECM Initialisieren falls möglich
                var initRes = "Interface claimed"
                if (commInterface != null) {
                    initRes = initCdcEcm(conn, commInterface.id)
                }
                // Connected is set even if the filter request failed, because initCdcEcm reports
                // errors in its string instead of throwing.
                _connectionState.value = ConnectionState.Connected(initRes)
            } else {
                _connectionState.value = ConnectionState.Error("Gerät ist blockiert (Interface konnte nicht beansprucht werden). Bitte Kabel neu einstecken.")
            }
        } catch (e: Exception) {
            Log.e("UsbService", "Error connecting to device: ${e.message}", e)
            _connectionState.value = ConnectionState.Error("Fehler beim Verbinden: ${e.message}")
        }
    }

    /**
     * Sends the class request with the communication interface id as wIndex and returns the
     * transfer result, or the error message, as text for the Connected state.
     */
    private fun initCdcEcm(conn: UsbDeviceConnection, commIntfId: Int): String {
        // 0x21 is a host-to-device, class, interface-recipient request type.
        val USB_REQ_TYPE = 0x21
        val SET_ETHERNET_PACKET_FILTER = 0x43

        val FILTER_PROMISCUOUS = 0x01
        val FILTER_ALL_MULTICAST = 0x02
        val FILTER_DIRECTED = 0x04
        val FILTER_BROADCAST = 0x08
        val FILTER_MULTICAST = 0x10
        // ORing all five bits gives 0x1F, asking the adapter to pass every frame type it can
        // filter on.
        val filterValue = FILTER_PROMISCUOUS or FILTER_ALL_MULTICAST or FILTER_DIRECTED or FILTER_BROADCAST or FILTER_MULTICAST

        return try {
            // There is no data stage (buffer null, length 0) and the timeout is 1000 ms; a
            // negative result from controlTransfer is a failure and is reported as is.
            val res = conn.controlTransfer(USB_REQ_TYPE, SET_ETHERNET_PACKET_FILTER, filterValue, commIntfId, null, 0, 1000)
            Log.d("UsbService", "Set CDC Packet Filter result: $res")
            "CDC Filter: $res"
        } catch (e: Exception) {
            Log.w("UsbService", "initCdcEcm exception: ${e.message}")
            "CDC Filter error: ${e.message}"
        }
    }

    /**
     * Suspends the caller until the state leaves Connected; each frame goes to receivedFrames and
     * then to the callback, on an IO dispatcher thread.
     */
    suspend fun readLoop(onDataReceived: (ByteArray) -> Unit) {
        val conn = connection ?: return
        val epIn = endpointIn ?: return

        withContext(Dispatchers.IO) {
            // One 16384-byte buffer is reused for every read, so each frame is copied out before
            // it is handed on.
            val buffer = ByteArray(16384)
            packetCount.value = 0

            // The 1000 ms transfer timeout brings control back here regularly, so a disconnect
            // ends the loop within about a second.
            while (_connectionState.value is ConnectionState.Connected) {
                try {
                    val length = conn.bulkTransfer(epIn, buffer, buffer.size, 1000)

                    // Zero or negative lengths, such as timeouts, are skipped and not counted.
                    if (length > 0) {
                        packetCount.value += 1
                        val receivedData = buffer.copyOfRange(0, length)
                        
                        // Debug Log für LLDP (88CC) oder VLAN-getaggtes LLDP (8100 ... 88CC)
                        if (receivedData.size >= 14 && receivedData[12] == 0x88.toByte() && receivedData[13] == 0xCC.toByte()) {
                            val hex = receivedData.joinToString("") { "%02X".format(it) }
                            Log.d("NodusLLDP", "RAW LLDP PACKET: $hex")
                        } else if (receivedData.size >= 18 && receivedData[12] == 0x81.toByte() && receivedData[13] == 0x00.toByte() && receivedData[16] == 0x88.toByte() && receivedData[17] == 0xCC.toByte()) {
                            val hex = receivedData.joinToString("") { "%02X".format(it) }
                            Log.d("NodusLLDP", "RAW VLAN LLDP PACKET: $hex")
                        }

                        // Verteile an Shared Flow
                        _receivedFrames.tryEmit(receivedData)
                        // The callback runs on the reading thread, so a slow callback delays the
                        // next bulk read.
                        onDataReceived(receivedData)
                    }
                } catch (e: Exception) {
                    // Exceptions are logged, and the loop keeps running as long as the state stays
                    // Connected.
                    Log.e("UsbService", "Error in readLoop: ${e.message}")
                }
            }
        }
    }

    /**
     * Safe to call with nothing connected. The finally block clears all device fields and sets
     * Disconnected even if releasing or closing throws, and that state change also stops readLoop.
     */
    fun disconnect() {
        try {
            usbInterface?.let { intf ->
                connection?.releaseInterface(intf)
            }
            connection?.close()
        } catch (e: Exception) {
            Log.e("UsbService", "Error during disconnect: ${e.message}")
        } finally {
            connection = null
            usbInterface = null
            endpointIn = null
            endpointOut = null
            currentUsbDevice = null
            _connectionState.value = ConnectionState.Disconnected
        }
    }
}
