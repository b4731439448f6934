// Host stand-in (not part of the app): a USB-C CDC-ECM Ethernet adapter plugged into a switch port,
// and the system's USB permission dialog, on Robolectric's USB shadows. Frames queued with feed()
// or replay() come out of the adapter's bulk IN endpoint; frames the app sends OUT are counted.
package com.example.nodus.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

object UsbEthernetAdapterStub {
    /** Frames waiting on the bulk IN endpoint of the adapter plugged in last. */
    var incoming = LinkedBlockingQueue<ByteArray>()
        private set
    /** Frames the app has sent on its bulk OUT endpoint. */
    var sentOut = AtomicInteger()
        private set
    internal var pendingPermission: PendingIntent? = null

    /**
     * Plugs the adapter in (Realtek RTL8153, 0BDA:8153: a comm interface and a data interface with
     * bulk IN/OUT endpoints). Without permission the app has to ask for it; see [allowPermission].
     */
    fun attach(context: Context, hasPermission: Boolean): UsbDevice {
        incoming = LinkedBlockingQueue()
        sentOut = AtomicInteger()
        pendingPermission = null
        val notify = UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 8)
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val bulkOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val comm = UsbInterface(0, 0, "CDC Ethernet Control", UsbConstants.USB_CLASS_COMM, 6, 0)
            .apply { setEndpoints(arrayOf(notify)) }
        val data = UsbInterface(1, 0, "CDC Ethernet Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            .apply { setEndpoints(arrayOf(bulkIn, bulkOut)) }
        val config = UsbConfiguration(1, "ECM", 0x80, 50).apply { setInterfaces(arrayOf(comm, data)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0BDA, 0x8153, 0, 0, 0, "Realtek", "USB 10/100/1000 LAN", "30.00",
            arrayOf(config), "000001", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = "000001"
        })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, hasPermission)
        return device
    }

    fun feed(vararg frames: ByteArray) = frames.forEach { incoming.put(it) }

    /** Queues every frame of a .pcap file. */
    fun replay(pcap: InputStream) = frames(pcap).forEach { incoming.put(it) }

    /** The frames of a .pcap file (either byte order). */
    fun frames(pcap: InputStream): List<ByteArray> {
        val input = DataInputStream(pcap.buffered())
        val header = ByteArray(24).also { input.readFully(it) }
        val order = if (header[0] == 0xD4.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        val record = ByteArray(16)
        val frames = mutableListOf<ByteArray>()
        while (input.read(record) == 16) {
            val length = ByteBuffer.wrap(record, 8, 4).order(order).int
            frames += ByteArray(length).also { input.readFully(it) }
        }
        return frames
    }

    /** The user taps "allow" in the system's USB permission dialog. */
    fun allowPermission(context: Context, device: UsbDevice) {
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        val result = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        pendingPermission!!.send(context, 0, result)
    }
}

/** The system records the request and shows its dialog; the app waits for the answer. */
@Implements(UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        UsbEthernetAdapterStub.pendingPermission = pi
    }
}

/** The adapter's endpoints: IN hands out queued frames (or times out), OUT counts frames. */
@Implements(UsbDeviceConnection::class)
class ShadowEcmDeviceConnection : ShadowUsbDeviceConnection() {
    // A connection belongs to the adapter that was plugged in when it was opened.
    private val incoming = UsbEthernetAdapterStub.incoming
    private val sentOut = UsbEthernetAdapterStub.sentOut

    @Implementation
    public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            sentOut.incrementAndGet()
            return length
        }
        val frame = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        frame.copyInto(buffer, 0, 0, minOf(length, frame.size))
        return minOf(length, frame.size)
    }
}
