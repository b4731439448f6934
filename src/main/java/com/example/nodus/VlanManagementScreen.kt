/*
 * Shows a Compose screen for managing VLAN profiles and the VLAN entries in each, with the data
 * held in a VlanManager. With no profile selected it lists profiles. Selecting one switches the
 * same screen to that profile's VLAN list, where the profile can be marked active. Each change
 * made in this function goes through a VlanManager call and then reassigns the local profiles
 * state from getProfiles(). That reassignment triggers the recomposition that re-reads the VLANs
 * and the active id. Four dialogs, for adding and editing profiles and VLANs, are drawn on top of
 * the scaffold; each is driven by its own flag or by the item being edited.
 */
package com.example.nodus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The screen has two levels held in selectedProfileId: null shows the profile list, and a profile
 * id shows that profile's VLANs. The top bar's back arrow leaves the screen through onBack, while
 * the arrow inside the VLAN view only clears the selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VlanManagementScreen(
    vlanManager: VlanManager,
    onBack: () -> Unit
) {
    // Local copy of the manager's profiles. It changes only when reassigned, never by itself when
    // vlanManager changes. A reassignment holds the same profile objects, so every write counts as
    // a change.
    val profilesState = remember { mutableStateOf(vlanManager.getProfiles(), neverEqualPolicy()) }
    var profiles by profilesState
    // Kept both as a State object and as a delegate. The delegate serves reads and writes here,
    // and the object is handed to SelectProfileAction and DeleteVlanAction, so all of them refer
    // to one state.
    val selectedProfileIdState = remember { mutableStateOf<String?>(null) }
    var selectedProfileId by selectedProfileIdState
    // Plain flags for the add dialogs. No item is needed, because adding starts from empty fields.
    var showAddProfileDialog by remember { mutableStateOf(false) }
    // Non-null means the edit dialog below is open for that profile. The State object is passed to
    // ProfileCardContent, so the card content shares it.
    val showEditProfileDialogState = remember { mutableStateOf<VlanProfile?>(null) }
    var showEditProfileDialog by showEditProfileDialogState
    // Same flag pattern as the profile dialog, here for adding a VLAN to the selected profile.
    var showAddVlanDialog by remember { mutableStateOf(false) }
    // Non-null opens the VLAN edit dialog for that entry. The State object is handed to
    // EditVlanAction.
    val showEditVlanDialogState = remember { mutableStateOf<VlanEntry?>(null) }
    var showEditVlanDialog by showEditVlanDialogState

    // Read on every recomposition. That is why every write below, including VLAN edits, reassigns
    // profiles from vlanManager: the reassignment is what refreshes this list.
    val currentVlans = profiles.let {
        // The inner it shadows the list and is the selected id. With no selection the result is
        // empty, though the list is only shown in the VLAN view, where an id is set.
        selectedProfileId?.let { vlanManager.getVlansForProfile(it) } ?: emptyList()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("VLAN Verwaltung") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        },
        floatingActionButton = {
            if (selectedProfileId != null) {
                // With a profile selected the button adds a VLAN to it, otherwise it adds a
                // profile. The choice follows selectedProfileId on each recomposition.
                FloatingActionButton(onClick = { showAddVlanDialog = true }) {
                    Icon(Icons.Default.Add, contentDescription = "VLAN hinzufügen")
                }
            } else {
                FloatingActionButton(onClick = { showAddProfileDialog = true }) {
                    Icon(Icons.Default.Add, contentDescription = "Profil hinzufügen")
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (selectedProfileId != null) {
                // VLAN Listen Ansicht
                val profile = profiles.find { it.id == selectedProfileId }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clears only the selection, which returns to the profile list. Unlike the top
                    // bar arrow, it stays on this screen.
                    IconButton(onClick = { selectedProfileId = null }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Zurück")
                    }
                    Text(
                        "VLANs für ${profile?.name}",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    
                    // "Als aktiv markieren" Button
                    if (vlanManager.activeProfileId != selectedProfileId) {
                        // activeProfileId is read from vlanManager, not from Compose state.
                        // Reassigning profiles after setActiveProfile forces a recomposition, and
                        // the never-equal policy counts that write even when the list is
                        // unchanged. The recomposition re-reads activeProfileId and swaps this
                        // button for the chip.
                        Button(onClick = {
                            vlanManager.setActiveProfile(selectedProfileId!!)
                            profiles = vlanManager.getProfiles()
                        }) {
                            Text("Aktivieren")
                        }
                    } else {
                        // The empty onClick leaves the chip as a status marker for the active
                        // profile only.
                        AssistChip(
                            onClick = {},
                            label = { Text("Aktiv") },
                            leadingIcon = { Icon(Icons.Default.Check, contentDescription = null) }
                        )
                    }
                }

                // Shown when the manager returns no VLANs for this profile. The header row above
                // stays visible, so the profile can still be activated.
                if (currentVlans.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Keine VLANs gespeichert.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        items(currentVlans) { vlan ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // For vlanId 10 and name "Office" this reads "VLAN 10 –
                                    // Office". The description line below is composed even when it
                                    // is empty.
                                    Text("VLAN ${vlan.vlanId} – ${vlan.name}", style = MaterialTheme.typography.titleMedium)
                                    Text(vlan.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // Takes the entry and the State object behind showEditVlanDialog,
                                // which is the state that opens the edit dialog below when it is
                                // set to an entry.
                                IconButton(onClick = EditVlanAction(vlan, showEditVlanDialogState)) {
                                    Icon(Icons.Default.Edit, contentDescription = "Bearbeiten")
                                }
                                // Gets the manager, the entry, and the State objects for the
                                // selection and the profiles rather than their values. It
                                // therefore works on the same state this function reads.
                                IconButton(onClick = DeleteVlanAction(vlanManager, vlan, selectedProfileIdState, profilesState)) {
                                    Icon(Icons.Default.Delete, contentDescription = "Löschen")
                                }
                            }
                        }
                    }
                }
            } else {
                // Profile view: one card per profile from the local copy, which is refreshed only
                // when profiles is reassigned.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp)
                ) {
                    items(profiles) { profile ->
                        // Tapping the card enters the VLAN view for this profile. The content is
                        // invoked directly: the class has no bridge for the generic function type.
                        Card(
                            onClick = SelectProfileAction(profile, selectedProfileIdState),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                        ) {
                            // The this passed in is the Card's ColumnScope, given as the receiver
                            // the content expects.
                            ProfileCardContent(profile, vlanManager, showEditProfileDialogState, profilesState)(this)
                        }
                    }
                }
            }
        }
    }
    // The dialogs sit outside the Scaffold and draw over it. Because name is remembered inside
    // this if, it is dropped when the dialog closes, so each opening starts with an empty field.
    if (showAddProfileDialog) {
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddProfileDialog = false },
            confirmButton = {
                Button(onClick = {
                    if (name.isNotBlank()) {
                        // A blank name such as "   " leaves the click without effect and keeps the
                        // dialog open. On success the list is reloaded before the dialog closes,
                        // so the new profile appears in the list behind it.
                        vlanManager.addProfile(name)
                        profiles = vlanManager.getProfiles()
                        showAddProfileDialog = false
                    }
                }) {
                    Text("Hinzufügen")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddProfileDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Neues Profil") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true
                )
            }
        )
    }
    // name starts from the profile's current name. Since this block leaves composition when the
    // state is null, reopening seeds the name again instead of keeping an abandoned edit.
    showEditProfileDialog?.let { profile ->
        var name by remember { mutableStateOf(profile.name) }
        AlertDialog(
            onDismissRequest = { showEditProfileDialog = null },
            confirmButton = {
                Button(onClick = {
                    if (name.isNotBlank()) {
                        // The id comes from the captured profile, so the rename targets the
                        // profile the dialog was opened for.
                        vlanManager.updateProfile(profile.id, name)
                        profiles = vlanManager.getProfiles()
                        showEditProfileDialog = null
                    }
                }) {
                    Text("Speichern")
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditProfileDialog = null }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Profil bearbeiten") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true
                )
            }
        )
    }

    // All three fields start empty on each opening, because their state lives inside this if.
    if (showAddVlanDialog) {
        var vlanId by remember { mutableStateOf("") }
        var name by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddVlanDialog = false },
            confirmButton = {
                Button(onClick = {
                    if (vlanId.isNotBlank() && name.isNotBlank()) {
                        // Adding uses updateVlan, the same call as the edit dialog, and passes the
                        // typed vlanId string as is. Only vlanId and name must be non-blank, so
                        // the description may be empty. The !! relies on this dialog opening only
                        // from the VLAN view's button, which is shown only while an id is
                        // selected.
                        vlanManager.updateVlan(selectedProfileId!!, vlanId, name, description)
                        profiles = vlanManager.getProfiles()
                        showAddVlanDialog = false
                    }
                }) {
                    Text("Hinzufügen")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddVlanDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Neues VLAN") },
            text = {
                Column {
                    OutlinedTextField(
                        value = vlanId,
                        onValueChange = { vlanId = it },
                        label = { Text("VLAN ID") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Name") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        label = { Text("Beschreibung") },
                        singleLine = true
                    )
                }
            }
        )
    }

    // Unlike the add dialog, the vlanId is fixed by the entry, and only name and description can
    // change. The title shows the id, for example "VLAN 10 bearbeiten".
    showEditVlanDialog?.let { vlan ->
        var name by remember { mutableStateOf(vlan.name) }
        var description by remember { mutableStateOf(vlan.description) }
        AlertDialog(
            onDismissRequest = { showEditVlanDialog = null },
            confirmButton = {
                Button(onClick = {
                    if (name.isNotBlank()) {
                        // Passes the entry's unchanged vlanId with the new texts under the
                        // selected profile. Only name must be non-blank, so a cleared description
                        // is accepted.
                        vlanManager.updateVlan(selectedProfileId!!, vlan.vlanId, name, description)
                        profiles = vlanManager.getProfiles()
                        showEditVlanDialog = null
                    }
                }) {
                    Text("Speichern")
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditVlanDialog = null }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("VLAN ${vlan.vlanId} bearbeiten") },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Name") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        label = { Text("Beschreibung") },
                        singleLine = true
                    )
                }
            }
        )
    }
}
