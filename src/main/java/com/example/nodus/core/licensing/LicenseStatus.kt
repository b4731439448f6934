package com.example.nodus.core.licensing

/**
 * Outcome of getLicenseStatus, where trial hours are split into whole days and a 0–23 hour
 * remainder.
 */
data class LicenseStatus(
    val isWhitelistedOwner: Boolean,
    val isTrialActive: Boolean,
    val isTrialExpired: Boolean,
    val daysRemaining: Int,
    val hoursRemaining: Int,
    val deviceId: String
)
