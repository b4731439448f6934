/*
 * Renders one VLAN profile as a card row: an icon, the profile name, an edit button and, unless
 * the id is "default", a delete button. The class is itself a composable function over
 * ColumnScope, so a caller can pass an instance wherever column content is expected. Clicks go
 * through remembered action objects. Edit puts this profile into the shared dialog state. Delete
 * has the VlanManager remove the profile, then reloads the shared profiles list so observers
 * recompose.
 */
package com.example.nodus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Composable content of a profile card: profile name and action buttons.
class ProfileCardContent(
    private val profile: VlanProfile,
    private val vlanManager: VlanManager,
    private val showEditProfileDialog: MutableState<VlanProfile?>,
    private val profiles: MutableState<List<VlanProfile>>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope
    ) {
        with(scope) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null content description marks this icon as decorative, so accessibility
                // services skip it.
                Icon(
                    Icons.Rounded.Business,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(16.dp))
                // weight(1f) gives the name all width left over by the icon, spacer and buttons,
                // which pushes the buttons to the row's end.
                Text(
                    text = profile.name,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )

                // Edit button opens profile editing dialog.
                IconButton(onClick = remember(profile) { EditProfileAction(profile, showEditProfileDialog) }) {
                    Icon(
                        Icons.Rounded.Edit,
                        contentDescription = stringResource(R.string.edit)
                    )
                }

                // Delete button is hidden for the default profile.
                if (profile.id != "default") {
                    // Keyed on vlanManager and profile, remember keeps one action across
                    // recompositions and builds a new one only when either key changes.
                    IconButton(onClick = remember(vlanManager, profile) { DeleteProfileAction(vlanManager, profile, profiles) }) {
                        Icon(
                            Icons.Rounded.Delete,
                            contentDescription = stringResource(R.string.delete),
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}
