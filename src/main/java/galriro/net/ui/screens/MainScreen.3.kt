package galriro.net.ui.screens

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import galriro.net.DeviceWorkMode
import galriro.net.MainViewInOutState
import galriro.net.UserModeInOutState
import galriro.net.ais_tna.R
import galriro.net.ui.theme.grayBackgroundColor
import galriro.net.ui.views.CardSerialView
import galriro.net.ui.views.EventType
import galriro.net.ui.views.InOutSwitch
import galriro.net.ui.views.LocationView
import galriro.net.ui.views.TypesOfEventChoice
import galriro.net.ui.views.UserCard

// Portrait layout of the main screen: arranges the clock, location, user card, login controls
// and status views in one column.
@Composable
fun MainViewPortrait(
    @SuppressLint("ModifierParameter")
    modifier: Modifier,
    innerPadding: PaddingValues,
    time: String,
    date: String,
    displayCoordinates: Boolean,
    geoLatitude: String?,
    city: String?,
    poi: String?,
    geoLongitude: String?,
    address: String?,
    userPhoto: Bitmap?,
    mainScreenInOutState: MainViewInOutState,
    displayUserName: Boolean,
    displayOrganizationUnit: Boolean,
    username: String?,
    name: String?,
    department: String?,
    cardAssigned: Boolean,
    displayManualLogin: Boolean,
    onButtonInClicked: () -> Unit,
    onButtonOutClicked: () -> Unit,
    onEventTypeSelected: (EventType) -> Unit,
    eventType: EventType?,
    cardSerial: String?,
    deviceWorkMode: String?,
    isCheckInWithPinEnabled: Boolean,
    onPrijavaPinomClicked: () -> Unit,
    userModeInOut: Boolean,
    userModeInOutState: UserModeInOutState,
    onUserModeInOutStateChanged: (UserModeInOutState) -> Unit
) {
    // Children share the height left after innerPadding by their weights. With every row shown,
    // the weights sum to 0.6+0.6+2+1+0.6+0.6 = 5.4, so the user card gets 2/5.4, about 37%.
    Column(
        modifier = modifier.padding(paddingValues = innerPadding),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        /* Datum i vreme */
        DateTime(
            time = time, date = date,
            modifier = Modifier.weight(
                weight = 0.6f
            ).fillMaxWidth()
        )

        /* Koordinate lokacije */
        LocationView(
            geoLatitude = geoLatitude,
            geoLongitude = geoLongitude,
            city = city,
            poi = poi,
            address = address,
            modifier = Modifier.weight(
                weight = 0.6f
            ).fillMaxWidth().background(color = grayBackgroundColor),
            displayCoordinates = displayCoordinates
        )

        // The user card has the largest weight, 2, so it takes the biggest share of the remaining
        // height.
        UserCard(
            userPhoto = userPhoto,
            mainScreenInOutState = mainScreenInOutState,
            displayUserName = displayUserName,
            displayOrganizationUnit = displayOrganizationUnit,
            username = username,
            name = name,
            department = department,
            cardAssigned = cardAssigned,
            modifier = Modifier.weight(
                weight = 2f
            ).fillMaxWidth()
        )

        // Manual login takes precedence over the event type choice. A null or unmatched
        // deviceWorkMode shows neither row, and the other weights then split the freed space.
        if (displayManualLogin) {
            /* Check in/Check out dugmici */
            ManualCheckButtons(
                modifier = Modifier.weight(
                    weight = 1f
                ).padding(horizontal = 8.dp).fillMaxWidth(),
                onButtonInClicked = onButtonInClicked,
                onButtonOutClicked = onButtonOutClicked
            )
        }
        else if (deviceWorkMode == DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
            || deviceWorkMode == DeviceWorkMode.WORK_MODE_OUT.stringValue
            || deviceWorkMode == DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER.stringValue)
        {
            // Shown only for the three listed work modes, compared by their string values.
            TypesOfEventChoice(
                modifier = Modifier.weight(
                    weight = 1f
                ).padding(horizontal = 8.dp).fillMaxWidth(),
                onEventTypeSelected = onEventTypeSelected,
                selectedEventType = eventType
            )
        }

        // Shown in every mode. The PIN option is passed through to this view rather than shown as
        // a separate row.
        CardSerialView(
            mainScreenInOutState = mainScreenInOutState,
            cardSerialNumber = cardSerial,
            modifier = Modifier.weight(
                weight = 0.6f
            ).fillMaxWidth(),
            isCheckInWithPinEnabled = isCheckInWithPinEnabled,
            onPrijavaPinomClicked = onPrijavaPinomClicked
        )

        // The switch and CurrentState are mutually exclusive, so exactly one of them closes the
        // column.
        if (userModeInOut) { // ako je user mode in out dodati in out switch
            // This has a fixed 72dp height and no weight, so it is measured first and the weighted
            // rows divide what remains. Both label ids use the same drawable.
            InOutSwitch(
                modifier = Modifier.background(color = grayBackgroundColor).height(72.dp).fillMaxWidth(),
                inOutSwitchContentPadding = 8.dp,
                drawableCheckIn = R.drawable.mn_check_in,
                drawableCheckOut = R.drawable.mn_check_out,
                bottomStartLabelId = R.drawable.ic_launcher,
                bottomEndLabelId = R.drawable.ic_launcher,
                userModeInOutState = userModeInOutState,
                onUserModeInOutStateChanged = onUserModeInOutStateChanged
            )
        }
        else {
            // Gets weight 0.6, the same as the date and location rows.
            CurrentState(
                inOutState = mainScreenInOutState,
                modifier = Modifier.weight(
                    weight = 0.6f
                ).fillMaxWidth()
            )
        }
    }
}
