/*
 * Draws an overflow icon button that opens a dropdown of app actions, with the open/closed state
 * held in a remembered flag that the button sets and the dismiss handler and most items clear.
 * Each action item calls the matching callback passed in by the caller. The last entry's label and
 * visibility depend on `isLoginScreenEnabled` and on `Utils.isAppInKioskMode`. A preview renders
 * the menu inside `AppTheme`.
 */
package galriro.net.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SendAndArchive
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import galriro.net.ais_tna.R
import galriro.net.ui.theme.AppTheme
import galriro.net.utility.Utils

@Composable
fun AppMenu(
    onSendUnsentEvents: () -> Unit,
    onSettings: () -> Unit,
    onLogOut: () -> Unit,
    onSyncData: () -> Unit,
    topAppBarVisibillity: Boolean = true,
    isLoginScreenEnabled: Boolean,
) {
    // Starts false so the menu is closed on first composition, and is remembered so its value
    // survives recomposition.
    var expanded by remember { mutableStateOf(false) }

    // The context is read here, in the composable scope, for the kiosk-mode check further down.
    val context: Context = LocalContext.current

    Box(
        contentAlignment = Alignment.TopStart
    ) {
        IconButton(onClick = { expanded = true }) {
            // When the icon sits on the top app bar it is tinted onPrimary; otherwise it is tinted
            // primary.
            Icon(
                Icons.Default.MoreVert, "",
                tint = if (topAppBarVisibillity) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.primary
            )
        }
        // The menu is drawn on the primary color and closes when the user dismisses it, for
        // example by tapping outside it.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(MaterialTheme.colorScheme.primary)
        ) {
            // The callback runs first, then the flag is cleared so the menu collapses after the
            // choice; the next two items follow the same order.
            DropdownMenuItem(
                text = { Text(text = "Sync data") },
                onClick = {
                    onSyncData()
                    expanded = false
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.Sync, ""
                    )
                }
            )
            DropdownMenuItem(
                text = { Text(text = "Sync unsent events") }, onClick = {
                    onSendUnsentEvents()
                    expanded = false
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.SendAndArchive, ""
                    )
                }
            )
            DropdownMenuItem(
                text = { Text(text = "Settings") }, onClick = {
                    onSettings()
                    expanded = false
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.Settings, ""
                    )
                }
            )
            DropdownMenuItem(
                text = { Text(text = "About") }, onClick = {

                },
                enabled = true,
                leadingIcon = {
                    Icon(
                        Icons.Default.Info, ""
                    )
                }
            )
            // Separates the logout or exit entry from the other actions and is tinted onPrimary so
            // it shows against the primary background.
            Divider(
                color = MaterialTheme.colorScheme.onPrimary
            )
            // The label is resolved here because `stringResource` must be called from composable
            // code: logged-in flows show action_logout and others show action_exit.
            var logoutText = ""
            if (isLoginScreenEnabled) {
                logoutText = stringResource(R.string.action_logout)
            } else {
                logoutText = stringResource(R.string.action_exit)
            }
            // In kiosk mode the exit entry is only offered when a login screen is in use
            if (!Utils.isAppInKioskMode(context) || isLoginScreenEnabled) {
                // With kiosk mode off, this entry is always shown. With kiosk mode on, it is shown
                // only when `isLoginScreenEnabled` is true, so in that case it carries the logout
                // label.
                DropdownMenuItem(
                    text = { Text(text = logoutText) }, onClick = {
                        onLogOut()
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Filled.Logout, ""
                        )
                    }
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun Preview_AppMenu() {
    AppTheme {
        // The arguments are positional: four no-op callbacks, `topAppBarVisibillity` false so the
        // icon uses the primary tint, and `isLoginScreenEnabled` true so the logout entry appears.
        AppMenu({}, {}, {}, {}, false, true)
    }
}
