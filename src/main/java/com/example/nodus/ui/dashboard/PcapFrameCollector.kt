/*
 * Appends each frame to an already open PCAP stream as one record, increments a counter shared
 * with the caller, and mirrors that count into UI state on the main thread.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.runtime.MutableState
import java.io.DataOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class PcapFrameCollector(
    private val dos: DataOutputStream,
    private val framesCaptured: Ref.IntRef,
    private val pcapRecordedCountState: MutableState<Int>
) : FlowCollector<ByteArray> {
    override suspend fun emit(frame: ByteArray) {
        // One clock read for both fields, so a second boundary between them can't skew the time.
        val nowMs = System.currentTimeMillis()
        val tSec = (nowMs / 1000).toInt()
        // Example: nowMs = 1234567 gives tSec = 1234 and tUsec = 567000.
        val tUsec = ((nowMs % 1000) * 1000).toInt()

        dos.writeInt(tSec)
        dos.writeInt(tUsec)
        // Captured and original length are equal because frames are written whole.
        dos.writeInt(frame.size)
        dos.writeInt(frame.size)
        dos.write(frame)
        dos.flush()

        framesCaptured.element++

        withContext(Dispatchers.Main) {
            pcapRecordedCountState.value = framesCaptured.element
        }
    }
}
