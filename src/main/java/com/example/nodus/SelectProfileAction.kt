package com.example.nodus

import androidx.compose.runtime.MutableState

// Action that handles profile selection by updating the selected profile ID.
class SelectProfileAction(
    private val profile: VlanProfile,
    private val selectedProfileId: MutableState<String?>
) : () -> Unit {
    /**
     * Selection is kept by id, not by the profile object.
     */
    override fun invoke() { selectedProfileId.value = profile.id }
}
