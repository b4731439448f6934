package com.example.nodus

import androidx.compose.runtime.MutableState

// Action that handles editing a profile by showing the edit dialog.
class EditProfileAction(
    private val profile: VlanProfile,
    private val showEditProfileDialog: MutableState<VlanProfile?>
) : () -> Unit {
    /**
     * The dialog state holds the whole profile, not just its id.
     */
    override fun invoke() { showEditProfileDialog.value = profile }
}
