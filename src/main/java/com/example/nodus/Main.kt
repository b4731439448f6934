package com.example.nodus

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The only destination of MainNavigation.
 */
@Serializable
data object Main : NavKey
