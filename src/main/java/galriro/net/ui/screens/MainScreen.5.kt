package galriro.net.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ui.views.detectMultipleClicks

// Lays out a clock icon with the time and a calendar icon with the date. Clicking the
// clock icon several times in a row clears the stored settings password.
@Composable
private fun DateTime(time: String, date: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Row(
        modifier = modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(3f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            var clickCount = remember { mutableIntStateOf(0) }
            var firstClickTime = remember { mutableLongStateOf(0L) }
            Icon(
                imageVector = Icons.Default.AccessTime,
                contentDescription = "time",
                modifier = Modifier
                    .size(dimensionResource(id = R.dimen.icon_size))
                    .detectMultipleClicks(remember { MutableInteractionSource() },
                        clickCount, firstClickTime) {
                        TnaApplication.encryptedSharedPreferences.putString(
                            context.getString(R.string.PREF_KEY_SETTINGS_PASSWORD), "")
                    },
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                time,
                fontSize = integerResource(id = R.integer.textSizeLarge).sp
            )
        }
        Row(
            modifier = Modifier.weight(4f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Default.CalendarMonth,
                contentDescription = "time",
                modifier = Modifier
                    .size(dimensionResource(id = R.dimen.icon_size)),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                date,
                fontSize = integerResource(id = R.integer.textSizeLarge).sp
            )
        }
    }
}
