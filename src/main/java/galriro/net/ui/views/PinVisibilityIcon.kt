/*
 * Draws the eye icon for a PIN field, picking the open or crossed-out glyph from the flag; invoke
 * lets an instance be called like a composable.
 */
package galriro.net.ui.views

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

private class PinVisibilityIcon(
    private val pinVisibilityState: Boolean
) {
    @Composable
    operator fun invoke() {
        val visibilityIcon = if (pinVisibilityState) Icons.Filled.Visibility else Icons.Filled.VisibilityOff
        // The label names what a tap would do, which is the opposite of the state the icon shows.
        val description = if (pinVisibilityState) "Hide password" else "Show password"

        Icon(
            imageVector = visibilityIcon,
            contentDescription = description,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
