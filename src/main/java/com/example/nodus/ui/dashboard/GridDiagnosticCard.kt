/*
 * Renders one dashboard grid tile in a fixed dark palette. GridDiagnosticCard stacks a header row
 * (icon, title and status pill), a large main metric, a smaller sub-metric and an optional row for
 * a detail line, a badge or both. The private StatusPill turns a TestStatus into a label, a
 * background colour and a text colour. Only the RUNNING and IDLE labels change with
 * isEnglishLocale. Nothing is remembered between recompositions, and tap handling is added only
 * when a callback is passed.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.nodus.core.engine.TestStatus

/**
 * Rich grid card with layout: icon+title+pill top, big metric, alternative metric, detail line.
 * Optional [badgeText] renders a small accent pill beneath the sub-metric.
 * If [onClick] is provided the Card becomes tappable with a ripple.
 */
@Composable
fun GridDiagnosticCard(
    icon: ImageVector,
    title: String,
    status: TestStatus,
    mainMetric: String,          // primary data
    subMetric: String,           // secondary data
    detailLine: String? = null,  // third line
    badgeText: String? = null,   // optional accent badge
    isEnglishLocale: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // With a null onClick the plain Modifier is used, so the card gets no clickable semantics and
    // no ripple, rather than a click handler that does nothing.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The caller's modifier is applied first, then the full width, the 132dp minimum height and
    // the click handling. The minimum keeps tiles with and without the optional row at a common
    // height in a grid, while taller content can still grow the card.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 132.dp)
            .then(clickModifier),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161E24)),
        border = BorderStroke(1.dp, Color(0xFF242E36))
    ) {
        // fillMaxSize together with SpaceBetween spreads the children down the card when it is
        // taller than its content. For example, a short tile stretched to the 132dp minimum splits
        // the leftover height between the gaps instead of leaving it all at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Top row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight with fill = false lets the icon and title group shrink to leave room for
                // the pill without stretching to fill the row. A long title is then cut off with
                // an ellipsis instead of pushing the pill off the card.
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = title,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF34D399)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                // The pill text is set with softWrap = false, so the pill keeps its natural width
                // and the title group is the part that gives way.
                StatusPill(status = status, isEnglishLocale = isEnglishLocale)
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Main metric (Big font)
            Text(
                text = mainMetric,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color(0xFF34D399),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Sub metric
            Text(
                text = subMetric,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = Color.LightGray,
                    fontSize = 11.sp
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Optional detail line + optional badge
            if (detailLine != null || badgeText != null) {
                // This row is shown when at least one of detailLine or badgeText is non-null. An
                // empty string still counts as present and adds the 6dp gap.
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (detailLine != null) {
                        // weight(1f) gives the detail text the width left over after the badge,
                        // which pushes the badge to the row's end. Without a detail line, the
                        // badge sits at the start.
                        Text(
                            text = detailLine,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = Color.Gray,
                                fontSize = 10.sp
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    if (badgeText != null) {
                        // The badge reuses the accent green, with the same 15% alpha background
                        // and bold 9sp text that StatusPill uses for SUCCESS.
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF34D399).copy(alpha = 0.15f)
                        ) {
                            Text(
                                text = badgeText,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = Color(0xFF34D399),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusPill(status: TestStatus, isEnglishLocale: Boolean = false) {
    // The Triple is destructured into the label, the background and the foreground colour. Because
    // there is no else branch, any new TestStatus value needs its own branch here before this
    // compiles.
    val (label, bg, fg) = when (status) {
        // Coloured states use their text colour at 15% alpha as the pill background, so the label
        // stays readable on a tinted pill.
        TestStatus.SUCCESS -> Triple("OK", Color(0xFF34D399).copy(alpha = 0.15f), Color(0xFF34D399))
        TestStatus.RUNNING -> Triple(
            if (isEnglishLocale) "RUNNING" else "LÄUFT",
            Color(0xFFFFD600).copy(alpha = 0.15f),
            Color(0xFFFFD600)
        )
        TestStatus.WARNING -> Triple("WARN", Color(0xFFFF9100).copy(alpha = 0.15f), Color(0xFFFF9100))
        TestStatus.ERROR -> Triple("ERR", Color(0xFFFF5252).copy(alpha = 0.15f), Color(0xFFFF5252))
        // IDLE uses the card's opaque border colour and gray text, so a pill that has not started
        // looks muted next to the coloured states.
        TestStatus.IDLE -> Triple(
            if (isEnglishLocale) "READY" else "BEREIT",
            Color(0xFF242E36),
            Color.Gray
        )
    }
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = bg
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                color = fg,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            ),
            softWrap = false,
            maxLines = 1
        )
    }
}
