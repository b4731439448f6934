package com.example.nodus.core.ai

/**
 * Data structure for vendor-specific switch configuration commands.
 */
data class CliCheatSheet(
    val vendorName: String,
    val switchModel: String,
    val targetPort: String,
    val commands: List<CliCommand>
)
