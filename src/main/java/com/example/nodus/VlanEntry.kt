/*
 * Holds one VLAN's id, name and description as plain strings.
 */
package com.example.nodus

data class VlanEntry(val vlanId: String, val name: String, val description: String)
