package com.example.nodus

import android.content.Context

/**
 * MainActivity creates it; no member of it is used yet.
 */
class SwitchManager(private val context: Context)
