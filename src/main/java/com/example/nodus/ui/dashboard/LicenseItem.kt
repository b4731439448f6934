/*
 * Immutable value holding one license entry's display text, compared field by field.
 */
package com.example.nodus.ui.dashboard

data class LicenseItem(
    val title: String,
    val author: String,
    val licenseType: String,
    val copyrightText: String,
    val fullLicenseText: String
)
