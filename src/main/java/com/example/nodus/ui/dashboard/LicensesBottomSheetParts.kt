/*
 * Holds ready-made, stateless composable lambdas as object fields, so a sheet can pass them
 * straight into slot parameters without declaring new functions. One draws a white close glyph.
 * The other draws a website entry: a leading icon beside a bold title and a subtitle line, with a
 * trailing open-in-new icon. Neither lambda takes parameters or handles clicks, so any action must
 * come from the composable that hosts it.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the licenses bottom sheet.
internal object LicensesBottomSheetParts {
    /**
     * Tinted white, with a German label for screen readers. No size modifier is set, so the icon
     * keeps the Material default size.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Schließen",
            tint = Color.White
        )
    }

    /**
     * SpaceBetween pushes the trailing icon to the far edge only when the Row is laid out wider
     * than its content, because this modifier sets no width of its own. Both text styles copy the
     * current theme's typography and override only color and weight.
     */
    internal val websiteRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(
                    horizontal = 16.dp,
                    vertical = 14.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Wraps the leading icon, a 12 dp gap and the two-line text column into one child, so
            // SpaceBetween places them as a single block opposite the trailing icon.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Icon(
                        imageVector = Icons.Rounded.Language,
                        contentDescription = "Sample Works Website",
                        modifier = Modifier.size(22.dp),
                        tint = Color(0xFF00B0FF)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = {
                            Text(
                                text = "Sample Works Website",
                                style = MaterialTheme.typography.titleSmall.copy(
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                ),
                            )
                            Text(
                                text = "sampleworks.example • nodus.sampleworks.example",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = Color(0xFF00B0FF),
                                    fontWeight = FontWeight.Medium
                                ),
                            )
                        },
                    )
                },
            )
            // Drawn at 18 dp, smaller than the 22 dp leading icon, but with the same tint.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
                contentDescription = "Öffnen",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF00B0FF)
            )
        }
    }
}
