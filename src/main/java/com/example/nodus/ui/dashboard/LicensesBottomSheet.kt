/*
 * Shows a modal sheet listing the bundled libraries' licences, with a header, a tappable website
 * card and one card per library. The card list comes from shippedLicenses, and a single remembered
 * state decides which card, if any, is expanded to show its full licence text. Closing runs the
 * caller's onDismiss, whether from the close button, a swipe or a scrim tap. The header text
 * follows isEnglishLocale, and the icon and website row come from LicensesBottomSheetParts.
 */
package com.example.nodus.ui.dashboard

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One text for every library under the Apache License 2.0.
private const val APACHE_2_0 = "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use " +
    "this file except in compliance with the License. You may obtain a copy of the License at\n\n" +
    "    http://www.apache.org/licenses/LICENSE-2.0\n\n" +
    "Unless required by applicable law or agreed to in writing, software distributed under the License is " +
    "distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or " +
    "implied. See the License for the specific language governing permissions and limitations under the License."

/**
 * List order is display order; all three entries point to the same APACHE_2_0 text, so changing
 * that constant changes every expanded card.
 */
private val shippedLicenses = listOf(
    LicenseItem("AndroidX / Jetpack Compose", "Google / The Android Open Source Project", "Apache License 2.0",
        "Copyright © The Android Open Source Project", APACHE_2_0),
    LicenseItem("Kotlin Standard Library & kotlinx.coroutines", "JetBrains s.r.o.", "Apache License 2.0",
        "Copyright © JetBrains s.r.o. and Kotlin Programming Language contributors", APACHE_2_0),
    LicenseItem("kotlinx.serialization", "JetBrains s.r.o.", "Apache License 2.0",
        "Copyright © JetBrains s.r.o. and respective authors and developers", APACHE_2_0)
)

/**
 * Licences of the libraries the app ships; tapping an entry shows its licence text.
 */
@Composable
fun LicensesBottomSheet(onDismiss: () -> Unit, isEnglishLocale: Boolean = false) {
    val context = LocalContext.current
    // Holds at most one expanded entry, or null when all cards are collapsed; the sheet starts
    // collapsed because this state is created afresh each time the sheet enters the composition.
    val opened = remember { mutableStateOf<LicenseItem?>(null) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xFF161E24),
        scrimColor = Color.Black.copy(alpha = 0.6f)
    ) {
        // Header and website card are single items ahead of the license items, so the 12dp spacing
        // also separates them from the first card.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (isEnglishLocale) "Open source licences" else "Open-Source-Lizenzen",
                        style = MaterialTheme.typography.titleLarge.copy(color = Color.White, fontWeight = FontWeight.Bold)
                    )
                    // Calls onDismiss directly, the same callback the sheet's own dismiss request
                    // uses, so both ways out behave alike.
                    IconButton(onClick = onDismiss, content = LicensesBottomSheetParts.closeIcon)
                }
            }
            item {
                // Tapping the card starts an ACTION_VIEW intent for the website; the click and its
                // border live here, while LicensesBottomSheetParts.websiteRow only draws the row
                // inside.
                Surface(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleworks.example"))) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF00B0FF).copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, Color(0xFF00B0FF).copy(alpha = 0.4f)),
                    content = LicensesBottomSheetParts.websiteRow
                )
            }
            // Items are keyed by position, since no key is given.
            items(shippedLicenses) { license ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Toggles: tapping the open card collapses it, and tapping another card
                        // moves the expansion there, because only one value is stored.
                        opened.value = if (opened.value == license) null else license
                    },
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0F1418)),
                    border = BorderStroke(1.dp, Color(0xFF242E36))
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(license.title, color = Color.White, fontWeight = FontWeight.Bold)
                        // Author and license type share one line in the accent green, separated by
                        // a bullet.
                        Text("${license.author} • ${license.licenseType}", color = Color(0xFF34D399))
                        Text(license.copyrightText, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                        // Only the card matching opened grows to show the full text; the others
                        // keep their three-line height.
                        if (opened.value == license) {
                            Text(license.fullLicenseText, color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
