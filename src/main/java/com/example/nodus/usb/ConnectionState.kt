/*
 * Four adapter connection states; Connected and Error carry text for display.
 */
package com.example.nodus.usb

sealed class ConnectionState {
    object Disconnected : ConnectionState()
    object RequestingPermission : ConnectionState()
    data class Connected(val text: String) : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
