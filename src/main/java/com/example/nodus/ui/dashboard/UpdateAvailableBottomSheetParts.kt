/*
 * Provides one composable lambda, a gray close icon for the update sheet, kept apart from the
 * licenses sheet's white variant.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the update bottom sheet.
internal object UpdateAvailableBottomSheetParts {
    /**
     * Uses the same icon and German label as the licenses close icon; only the tint differs.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Schließen",
            tint = Color.Gray
        )
    }
}
