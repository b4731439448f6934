package com.example.nodus

import androidx.compose.runtime.MutableState

// Action that handles editing a VLAN by showing the edit dialog.
class EditVlanAction(
    private val vlan: VlanEntry,
    private val showEditVlanDialog: MutableState<VlanEntry?>
) : () -> Unit {
    /**
     * The dialog state holds the whole entry, not just its vlanId.
     */
    override fun invoke() { showEditVlanDialog.value = vlan }
}
