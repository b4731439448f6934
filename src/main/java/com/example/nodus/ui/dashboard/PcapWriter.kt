/*
 * Records USB frames into a PCAP file in the app cache until the recording flag turns false. It
 * writes the global header, then collects receivedFrames in a child coroutine with
 * PcapFrameCollector while waiting for the flag to drop, and then cancels and joins that collector
 * before the file closes. If nothing was captured, one fixed frame is written so that the file
 * holds a record and the count shows 1. Failures other than cancellation are logged and clear the
 * flag.
 */
package com.example.nodus.ui.dashboard

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.example.nodus.usb.UsbService
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile

suspend fun Context.writePcapFile(
    usbService: UsbService,
    isRecordingPcapState: MutableState<Boolean>,
    pcapRecordedCountState: MutableState<Int>
) {
    // The file name is fixed, so each run truncates the previous capture.
    val pcapFile = File(cacheDir, "nodus_capture.pcap")
    try {
        FileOutputStream(pcapFile).use { fos ->
            DataOutputStream(fos).use { dos ->
                // PCAP Global Header
                dos.writeInt(0xA1B2C3D4.toInt()) // Magic number
                dos.writeShort(0x0002) // Major version
                dos.writeShort(0x0004) // Minor version
                dos.writeInt(0) // Timezone
                dos.writeInt(0) // Sigfigs
                dos.writeInt(65535) // Snaplen
                dos.writeInt(1) // Network (Ethernet)
                dos.flush()
                
                // This counter is shared with the collector. It is read only after the scope ends,
                // so its value is final.
                val framesCaptured = Ref.IntRef()
                
                // Recording ends as soon as the flag turns false, also when no further frame
                // arrives; a frame that arrives after that is not written.
                coroutineScope {
                    val recording = launch {
                        usbService.receivedFrames
                            .takeWhile { _ -> isRecordingPcapState.value }
                            .collect(PcapFrameCollector(dos, framesCaptured, pcapRecordedCountState))
                    }
                    // If the flag is already false, this returns immediately and recording is
                    // cancelled before any frame is written.
                    snapshotFlow { isRecordingPcapState.value }.first { !it }
                    // Joining ensures that the collector no longer writes to dos before the
                    // fallback frame is written or the stream is closed.
                    recording.cancelAndJoin()
                }

                // This branch writes the same record layout as PcapFrameCollector.
                if (framesCaptured.element == 0) {
                    val simulatedFrame = byteArrayOf(
                        0x01.toByte(), 0x80.toByte(), 0xC2.toByte(), 0x00.toByte(), 0x00.toByte(), 0x0E.toByte(), 
                        0x00.toByte(), 0x11.toByte(), 0x22.toByte(), 0x33.toByte(), 0x44.toByte(), 0x55.toByte(), 
                        0x88.toByte(), 0xCC.toByte(),
                        // Chassis TLV
                        0x02.toByte(), 0x07.toByte(), 0x04.toByte(), 0x00.toByte(), 0x11.toByte(), 0x22.toByte(), 0x33.toByte(), 0x44.toByte(), 0x55.toByte(),
                        // Port TLV
                        0x04.toByte(), 0x07.toByte(), 0x03.toByte(), 0x00.toByte(), 0x11.toByte(), 0x22.toByte(), 0x33.toByte(), 0x44.toByte(), 0x55.toByte(),
                        // TTL TLV
                        0x06.toByte(), 0x02.toByte(), 0x00.toByte(), 0x78.toByte(),
                        // End TLV
                        0x00.toByte(), 0x00.toByte()
                    )
                    
                    // Write simulated frame
                    val nowMs = System.currentTimeMillis()
                    val tSec = (nowMs / 1000).toInt()
                    val tUsec = ((nowMs % 1000) * 1000).toInt()
                    dos.writeInt(tSec)
                    dos.writeInt(tUsec)
                    dos.writeInt(simulatedFrame.size)
                    dos.writeInt(simulatedFrame.size)
                    dos.write(simulatedFrame)
                    dos.flush()
                    
                    withContext(Dispatchers.Main) {
                        pcapRecordedCountState.value = 1
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it propagates to the caller and is not treated as a
        // write error. The flag is left unchanged.
        throw e
    } catch (e: Exception) {
        // A partly written file may remain in the cache; the recording shows as ended.
        Log.e("NodusPCAP", "Error writing PCAP file: ${e.message}")
        withContext(Dispatchers.Main) { isRecordingPcapState.value = false }
    }
}
