package com.example.nodus.core.tools

import com.example.nodus.core.driver.NetworkFrameProvider
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile

/**
 * Real-Time Network Traffic PCAP Writer:
 * Capture raw Ethernet frames and write them directly into a standard
 * LINKTYPE_ETHERNET-compliant .pcap format.
 */
class PcapRecorderEngine(private val frameProvider: NetworkFrameProvider) {

    /**
     * Subscribes to raw Ethernet frames and writes them to [outputFile],
     * limiting the session to [maxPackets] packets.
     */
    suspend fun recordToFile(
        outputFile: File,
        maxPackets: Int = 1000
    ): Flow<PcapRecordingState> {
        // Nothing is opened until the flow is collected, and each collection overwrites outputFile
        // from the start.
        return flow {
            FileOutputStream(outputFile).use { fileStream ->
                DataOutputStream(fileStream).use { dos ->
                    // 1. Write 24-byte Pcap Global Header
                    writeGlobalHeader(dos)

                    var packetsWritten = 0
                    // Starts at 24 to count the global header already written.
                    var bytesWritten = 24L

                    emit(PcapRecordingState(
                        isRecording = true,
                        packetCount = 0,
                        bytesWritten = bytesWritten,
                        pcapFile = outputFile
                    ))

                    // The limit is checked only when a frame arrives, so collection ends on the
                    // first frame past maxPackets, which is not written; maxPackets of zero or
                    // less writes no frame.
                    frameProvider.receivedFrames.takeWhile { packetsWritten < maxPackets }.collect { frame ->
                        // 2. Write Pcap Packet Header and Payload
                        writePacketHeader(dos, frame.size)
                        dos.write(frame)
                        // Flushing per frame keeps the file readable up to the last complete
                        // packet if the flow is cancelled.
                        dos.flush()

                        packetsWritten++
                        bytesWritten += frame.size + 16 // 16-byte packet header + payload

                        emit(PcapRecordingState(
                            isRecording = packetsWritten < maxPackets,
                            packetCount = packetsWritten,
                            bytesWritten = bytesWritten,
                            pcapFile = outputFile
                        ))
                    }
                }
            }
        }
    }

    private fun writeGlobalHeader(dos: DataOutputStream) {
        // Global Header (big-endian, as written by DataOutputStream):
        // magic_number (4B): 0xa1b2c3d4
        dos.writeInt(0xa1b2c3d4.toInt())
        // version_major (2B): 2
        dos.writeShort(2)
        // version_minor (2B): 4
        dos.writeShort(4)
        // thiszone (4B): 0
        dos.writeInt(0)
        // sigfigs (4B): 0
        dos.writeInt(0)
        // snaplen (4B): 65535
        dos.writeInt(65535)
        // network (4B): 1 (LINKTYPE_ETHERNET)
        dos.writeInt(1)
    }

    private fun writePacketHeader(dos: DataOutputStream, packetLength: Int) {
        // Packet Header:
        val tsSec = (System.currentTimeMillis() / 1000).toInt()
        // For 1234567 ms this gives 1234 seconds and 567000 microseconds.
        val tsUsec = ((System.currentTimeMillis() % 1000) * 1000).toInt()

        dos.writeInt(tsSec)
        dos.writeInt(tsUsec)
        // Frames are written whole, so captured and original length match.
        dos.writeInt(packetLength) // incl_len
        dos.writeInt(packetLength) // orig_len
    }
}
