package com.example.nodus

import androidx.compose.runtime.MutableState

// Action that handles deleting a VLAN and updating the profiles state.
class DeleteVlanAction(
    private val vlanManager: VlanManager,
    private val vlan: VlanEntry,
    private val selectedProfileId: MutableState<String?>,
    private val profiles: MutableState<List<VlanProfile>>
) : () -> Unit {
    override fun invoke() {
        // Precondition: a profile must be selected, or !! throws.
        vlanManager.deleteVlan(selectedProfileId.value!!, vlan.vlanId)
        // Reload all profiles from the manager to reflect the removal.
        profiles.value = vlanManager.getProfiles()
    }
}
