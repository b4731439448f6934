package com.example.nodus.core.ai

/**
 * Represents a single CLI command for a specific network switch vendor.
 */
data class CliCommand(
    val command: String,
    val description: String
)
