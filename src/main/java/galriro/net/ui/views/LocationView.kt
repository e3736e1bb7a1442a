/*
 * Shows a location as a pin icon beside two text lines, where displayCoordinates switches both
 * lines together between latitude/longitude and city/address. The two previews render it with
 * sample values inside AppTheme at a phone size and a tablet size.
 */
package galriro.net.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.ais_tna.R
import galriro.net.ui.theme.AppTheme

/**
 * Positional callers must keep this parameter order: latitude, city, poi, longitude, then address.
 */
@Composable
fun LocationView(displayCoordinates: Boolean,
                 geoLatitude: String,
                 city: String,
                 poi: String,
                 geoLongitude: String,
                 address: String,
                 modifier: Modifier = Modifier) {

    Row(modifier = modifier,
        horizontalArrangement = Arrangement.Absolute.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically) {
        // Weights 2 and 8 split the row 20/80, so in the 340dp preview the icon gets about 68dp
        // and the column about 272dp. The icon is also sized by the icon_size dimension.
        Icon(Icons.Outlined.LocationOn, "location", modifier = Modifier.weight(2.0f).size(dimensionResource(R.dimen.icon_size)),
            tint = MaterialTheme.colorScheme.primary)

        Column(modifier = Modifier.weight(8.0f), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // After the fixed 16dp spacer, weights 8 and 2 split the rest of the row. With a
                // 272dp row, that leaves 256dp, which becomes about 205dp and 51dp. Each text is
                // cut to one line with an ellipsis.
                Text(text = if (displayCoordinates) geoLatitude else city, modifier = Modifier.weight(8.0f), fontSize = integerResource(R.integer.textSizeNormal).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.width(16.dp))
                Text(text = poi, fontSize = integerResource(R.integer.textSizeNormal).sp, modifier = Modifier.weight(2.0f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Up to two lines are allowed here before the ellipsis.
            Text(text = if (displayCoordinates) geoLongitude else address,
                fontSize = integerResource(R.integer.textSizeNormal).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2)
        }

    }
}

@Composable
@Preview(showBackground = true, widthDp = 340, heightDp = 140, showSystemUi = false)
fun LocationView_Preview() {
    AppTheme {
        // Because displayCoordinates is false, this preview shows "Plovdiv" and "address", not
        // "Lat" and "Long".
        LocationView(false, "Lat",  "Plovdiv", "poi", "Long", "address")
    }
}

@Composable
@Preview(showBackground = true, widthDp = 600, heightDp = 580, showSystemUi = false)
fun LocationView_Preview_tablet() {
    AppTheme {
        // Same values as the phone preview, to check the wider layout.
        LocationView(false, "Lat",  "Plovdiv", "poi", "Long", "address")
    }
}
