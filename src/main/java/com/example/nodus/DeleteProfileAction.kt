package com.example.nodus

import androidx.compose.runtime.MutableState

// Action that handles deleting a profile and updating the profiles state.
class DeleteProfileAction(
    private val vlanManager: VlanManager,
    private val profile: VlanProfile,
    private val profiles: MutableState<List<VlanProfile>>
) : () -> Unit {
    override fun invoke() {
        vlanManager.deleteProfile(profile.id)
        // Reload the full list from the manager after deleting, instead of removing the profile
        // locally.
        profiles.value = vlanManager.getProfiles()
    }
}
