/*
 * Counts taps on the element it is attached to and toggles the shared demo-mode flag once three
 * taps are reached, then zeroes the counter.
 */
package com.example.nodus

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TapPointerHandler(
    private val coroutineScope: CoroutineScope,
    private val taps: MutableState<Int>,
    private val isDemoMode: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                taps.value++
                // Three quick taps toggle demo mode
                if (taps.value >= 3) {
                    isDemoMode.value = !isDemoMode.value
                    taps.value = 0
                }
                coroutineScope.launch {
                    delay(1000)
                    taps.value = 0
                }
            }
        )
    }
}
