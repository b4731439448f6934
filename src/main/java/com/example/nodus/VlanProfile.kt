package com.example.nodus

/**
 * A named set of VLAN overrides; VlanManager renames it in place.
 */
data class VlanProfile(val id: String, var name: String)
