/*
 * Paints a dark full-size canvas with two soft green radial glows whose opacity pulses on an
 * infinite transition, then emits the caller's content. Both animated floats are read inside the
 * draw block, so each frame redraws without relayout.
 */
package com.example.nodus.ui.dashboard

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
fun AmbientBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // One transition drives both pulses, so they share a clock but run at different periods.
    val infiniteTransition = rememberInfiniteTransition(label = "ambient_mesh")
    
    // Reverse mode swings 0.2 to 0.6 and back in a 12 s round trip; times 0.16 this gives centre
    // alpha 0.032 to 0.096.
    val pulse1 by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(6000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse1"
    )
    
    // A 16 s round trip against the 12 s pulse means the glows line up again only every 48 s;
    // alpha 0.06 to 0.108.
    val pulse2 by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse2"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        
        drawRect(color = Color(0xFF0F1418)) // Opaque dark base
        
        // Radius depends on width only: on a 400 px wide canvas this glow spans 360 px around (80,
        // 0.2h).
        val radius1 = w * 0.9f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF10B981).copy(alpha = pulse1 * 0.16f),
                    Color(0xFF34D399).copy(alpha = 0.06f),
                    Color.Transparent
                ),
                center = Offset(w * 0.2f, h * 0.2f),
                radius = radius1
            ),
            radius = radius1,
            center = Offset(w * 0.2f, h * 0.2f)
        )
        
        val radius2 = w * 0.8f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF34D399).copy(alpha = 0.12f * pulse2),
                    Color.Transparent
                ),
                center = Offset(w * 0.8f, h * 0.5f),
                radius = radius2
            ),
            radius = radius2,
            center = Offset(w * 0.8f, h * 0.5f)
        )
    }
    
    // Emitted after the Canvas as its sibling in the caller's layout, so in a stacking parent it
    // draws over the glows.
    content()
}
