/*
 * Renders a back stack seeded with Main through NavDisplay; the Main entry shows MainScreen, which
 * pushes keys onto that same stack.
 */
package com.example.nodus

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.nodus.ui.main.MainScreen

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)

    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider {
            entry<Main> { key ->
                MainScreen(
                    navigate = { backStack.add(it) },
                    modifier = Modifier
                        .safeDrawingPadding()
                        .padding(16.dp),
                )
            }
        }
    )
}
