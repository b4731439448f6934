/*
 * Renders a bottom dock with a rounded tab bar and a scan toggle button side by side, placed above
 * the navigation bar inset. FloatingBottomDock holds no state and only routes its inputs: tab
 * selection and locale go to AnimatedDockContent, and the scan flag and toggle callback go to
 * AnimatedScanButton. AnimatedDockContent measures each tab after layout and draws a sliding
 * highlight behind the selected one from those measurements. AnimatedScanButton feeds
 * MorphingPlayStopIcon a 0..1 progress so the icon shape follows the running flag. Nothing changes
 * until the caller feeds the new selectedTab or isScanRunning back in after a callback fires.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.CompassCalibration
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════════════════════
// FloatingBottomDock — Flaches Pill-Design
// Tab-Bar + SCAN Button nebeneinander.
// Liquid Bubble hinter dem gewählten Tab mit animierter Farbe.
// Morphende Play↔Stop Canvas-Icons.
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun FloatingBottomDock(
    selectedTab: DashboardTab,
    onTabSelected: (DashboardTab) -> Unit,
    isScanRunning: Boolean,
    isEnglishLocale: Boolean = false,
    onToggleScan: () -> Unit,
    modifier: Modifier = Modifier
) {
    // navigationBarsPadding comes before the 14/6 dp padding, so that gap is added on top of the
    // system inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Only the tab bar has weight(1f), so the scan button is measured first at its natural
        // width and the tab bar takes whatever width remains.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── Linke Seite: Glas-Mini-Dock Tab-Bar ──
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(62.dp)
                    .padding(end = 12.dp),
                shape = CircleShape,
                color = Color(0xFF161E24).copy(alpha = 0.95f),
                border = BorderStroke(1.dp, Color(0xFF242E36)),
                tonalElevation = 10.dp,
                shadowElevation = 0.dp
            ) {
                // The locale flag is passed through so the tab labels can switch language.
                AnimatedDockContent(selectedTab, onTabSelected, isEnglishLocale)
            }

            // ── Rechte Seite: SCAN Button ──
            AnimatedScanButton(isScanRunning, onToggleScan)
        }
    }
}

@Composable
private fun AnimatedScanButton(isScanRunning: Boolean, onToggleScan: () -> Unit) {
    // The spring's damping ratio is below 1, so the progress can overshoot slightly past 1 or
    // below 0, and MorphingPlayStopIcon extrapolates the shape accordingly.
    val morphProgress by animateFloatAsState(
        targetValue = if (isScanRunning) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "iconMorph"
    )

    // Background and content colors use the same 400 ms tween, so the label and icon stay legible
    // against the background throughout the transition.
    val bgColor by animateColorAsState(
        targetValue = if (isScanRunning) Color(0xFFFF5252) else Color(0xFF10B981),
        animationSpec = tween(400, easing = FastOutSlowInEasing),
        label = "scanBgColor"
    )
    val contentColor by animateColorAsState(
        targetValue = if (isScanRunning) Color.White else Color.Black,
        animationSpec = tween(400, easing = FastOutSlowInEasing),
        label = "scanContentColor"
    )
    val baseScale by animateFloatAsState(
        targetValue = if (isScanRunning) 1.04f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
        label = "scanBaseScale"
    )

    // The infinite transition keeps running even while idle, but its value is only used when a
    // scan is running.
    val infiniteTransition = rememberInfiniteTransition(label = "scanPulse")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulseScale"
    )

    // Worked example: while running, base 1.04 times a pulse between 1 and 1.04 gives a scale
    // between 1.04 and about 1.08. While idle, the base settles at 1 and the pulse is ignored, so
    // the scale is 1.
    val finalScale = baseScale * if (isScanRunning) pulseScale else 1f

    // The Surface has no fixed width, so its width comes from the icon, spacer, text and 16 dp
    // side padding. Switching the label text therefore resizes the button, and the weighted tab
    // bar absorbs the difference.
    Surface(
        modifier = Modifier
            .height(62.dp)
            .scale(finalScale)
            .clickable { onToggleScan() },
        shape = CircleShape,
        color = bgColor,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f))
    ) {
        Row(
            modifier = Modifier.fillMaxHeight().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MorphingPlayStopIcon(
                morphProgress = morphProgress,
                color = contentColor,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(5.dp))
            // softWrap false with maxLines 1 keeps the label on one line, so a longer word widens
            // the button instead of wrapping.
            Text(
                text = if (isScanRunning) "STOPP" else "SCAN",
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium.copy(
                    color = contentColor, fontSize = 11.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 1.sp
                )
            )
        }
    }
}

/**
 * Draws one closed four-point path whose corners are interpolated between a play triangle at
 * progress 0 and a stop square at progress 1. At 0 the two right-hand points coincide at the
 * vertical center, forming a triangle; at 1 they separate into the top-right and bottom-right
 * corners.
 */
@Composable
private fun MorphingPlayStopIcon(morphProgress: Float, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Interpolation is linear in morphProgress with no clamping, so spring overshoot outside
        // 0..1 slightly exaggerates the shape.
        fun lerp(a: Float, b: Float) = a + (b - a) * morphProgress
        val cy = h / 2f

        // Worked example on a 100×100 canvas: the play points are (20,10), (85,50), (85,50),
        // (20,90), and the stop points are (18,18), (82,18), (82,82), (18,82). At progress 0.5 the
        // path runs through (19,14), (83.5,34), (83.5,66), (19,86).
        val playLeft = w * 0.20f; val playRight = w * 0.85f
        val playTop = h * 0.10f; val playBottom = h * 0.90f
        // The stop inset is taken from the width but also used vertically. This yields a square
        // only because the caller sizes the canvas square.
        val stopInset = w * 0.18f; val stopLeft = stopInset
        val stopRight = w - stopInset; val stopTop = stopInset; val stopBottom = h - stopInset

        val p = Path().apply {
            moveTo(lerp(playLeft, stopLeft), lerp(playTop, stopTop))
            lineTo(lerp(playRight, stopRight), lerp(cy, stopTop))
            lineTo(lerp(playRight, stopRight), lerp(cy, stopBottom))
            lineTo(lerp(playLeft, stopLeft), lerp(playBottom, stopBottom))
            close()
        }
        drawPath(p, color)
    }
}

@Composable
private fun AnimatedDockContent(selectedTab: DashboardTab, onTabSelected: (DashboardTab) -> Unit, isEnglishLocale: Boolean = false) {
    // Keyed on isEnglishLocale so the list is rebuilt when the flag flips; only the TOPOLOGY label
    // depends on it.
    val tabs = remember(isEnglishLocale) { listOf(
        Triple(DashboardTab.DASHBOARD, Icons.Rounded.CompassCalibration, "Dashboard"),
        Triple(DashboardTab.TOPOLOGY, Icons.Rounded.Hub, if (isEnglishLocale) "Topology" else "Topologie"),
        Triple(DashboardTab.TOOLS, Icons.Rounded.Build, "Tools")
    ) }

    // Both maps are keyed by tab index and filled by onGloballyPositioned after layout, so they
    // are empty during the first composition.
    val tabOffsets = remember { mutableStateMapOf<Int, Float>() }
    val tabWidths = remember { mutableStateMapOf<Int, Float>() }
    // Yields -1 if selectedTab is not in the list. The map lookups then miss, the target width
    // becomes 0, and no bubble is drawn.
    val selectedIndex = tabs.indexOfFirst { it.first == selectedTab }

    val springSpec = spring<Float>(dampingRatio = 0.72f, stiffness = 400f)
    // animateFloatAsState starts at its first target. Before any measurement that target is 0, so
    // when positions arrive, the bubble springs in from the left edge with zero width.
    val animatedOffsetPx by animateFloatAsState(targetValue = tabOffsets[selectedIndex] ?: 0f, animationSpec = springSpec, label = "indicatorOffset")
    val animatedWidthPx by animateFloatAsState(targetValue = tabWidths[selectedIndex] ?: 0f, animationSpec = springSpec, label = "indicatorWidth")

    val infiniteTransition = rememberInfiniteTransition(label = "bubbleGlow")
    // Alpha breathes between 0.12 and 0.22, taking 1.8 s in each direction.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.12f, targetValue = 0.22f,
        animationSpec = infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glowAlpha"
    )

    // ═══ Liquid Bubble Theme Farbe ═══
    val bubbleTarget = when (selectedTab) {
        DashboardTab.DASHBOARD -> Color(0xFF34D399)
        DashboardTab.TOPOLOGY -> Color(0xFF6EE7B7)
        DashboardTab.TOOLS -> Color(0xFF10B981)
    }
    // The same animated color tints the selected tab's icon and label through contentColor, so the
    // bubble and the tab content change hue together.
    val bubbleColor by animateColorAsState(
        targetValue = bubbleTarget, animationSpec = tween(400, easing = FastOutSlowInEasing), label = "bubbleColor"
    )

    // The Row fills this padded Box from its origin, so x positions measured relative to the Row
    // map directly onto drawBehind coordinates.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp)
            .drawBehind {
                // A width of 0 means the tab is not yet measured or the index is -1, so nothing is
                // drawn.
                if (animatedWidthPx > 0f) {
                    // A corner radius of half the height gives the bubble fully rounded pill ends.
                    val bh = size.height; val cr = bh / 2f
                    drawRoundRect(color = bubbleColor.copy(alpha = glowAlpha), topLeft = Offset(animatedOffsetPx, 0f), size = Size(animatedWidthPx, bh), cornerRadius = CornerRadius(cr, cr))
                    // The highlight covers only the top half of the bubble, with a white alpha of
                    // 0.30 × glow, which ranges from about 0.036 to 0.066.
                    drawRoundRect(brush = Brush.verticalGradient(colors = listOf(Color.White.copy(alpha = 0.30f * glowAlpha), Color.Transparent), startY = 0f, endY = bh * 0.50f), topLeft = Offset(animatedOffsetPx, 0f), size = Size(animatedWidthPx, bh), cornerRadius = CornerRadius(cr, cr))
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Each tab has weight 1f, so every tab gets an equal third of the width and the center
        // arrangement has no visible effect.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            tabs.forEachIndexed { index, (tab, icon, label) ->
                val isSelected = selectedTab == tab

                // Here the target is bubbleColor, which is itself animating, so the tab color
                // chases a moving target while the bubble changes hue.
                val contentColor by animateColorAsState(targetValue = if (isSelected) bubbleColor else Color.Gray, animationSpec = tween(300), label = "contentColor$index")
                val itemScale by animateFloatAsState(targetValue = if (isSelected) 1.08f else 1.0f, animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f), label = "itemScale$index")
                // The source is remembered by its position in the loop. It exists only to pass to
                // clickable, and because indication is null, no ripple is shown.
                val source = remember { MutableInteractionSource() }

                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .onGloballyPositioned { coords -> tabOffsets[index] = coords.positionInParent().x; tabWidths[index] = coords.size.width.toFloat() }
                        .clickable(interactionSource = source, indication = null, onClick = { onTabSelected(tab) }),
                    contentAlignment = Alignment.Center
                ) {
                    // Scale applies only to the Column, so the measured tab box and the bubble
                    // keep their size while the icon and label grow by 8 %.
                    Column(modifier = Modifier.scale(itemScale), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = contentColor)
                        Spacer(Modifier.height(2.dp))
                        // Font weight switches instantly, without an animation, unlike the color
                        // and scale.
                        Text(text = label, style = MaterialTheme.typography.labelSmall.copy(color = contentColor, fontSize = 10.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium))
                    }
                }
            }
        }
    }
}
