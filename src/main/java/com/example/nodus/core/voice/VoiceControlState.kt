/*
 * Immutable snapshot of listening, permission, model readiness, recognized text, feedback and
 * error.
 */
package com.example.nodus.core.voice

data class VoiceControlState(
    val isListening: Boolean = false,
    val hasPermission: Boolean = true,
    val isModelReady: Boolean = true,
    val lastSpokenText: String = "",
    val executedAction: String = "",
    val errorMessage: String? = null
)
