package galriro.net.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/**
 * Landscape main screen: two equal-width columns (weight 1f each), location, clock, card and state
 * on the left, user card and action controls on the right. All values are displayed as passed in;
 * nothing is formatted or validated here.
 */
@Composable
fun MainViewLandscape(modifier:Modifier,
                      innerPadding: PaddingValues,
                      displayCoordinates:Boolean,
                      geoLatitude: String?,
                      city: String?,
                      poi: String?,
                      geoLongitude: String?,
                      address: String?,
                      time: String,
                      date: String,
                      mainScreenInOutState: MainViewInOutState,
                      cardSerial: String,
                      userPhoto: Bitmap?,
                      displayUserName : Boolean,
                      displayOrganizationUnit:Boolean,
                      username: String,
                      name: String,
                      department: String,
                      cardAssigned: Boolean,
                      displayManualLogin: Boolean,
                      onButtonInClicked: () -> Unit,
                      onButtonOutClicked: () -> Unit,
                      onEventTypeSelected: (EventType) -> Unit,
                      eventType: EventType,
                      deviceWorkMode:String?,
                      isCheckInWithPinEnabled: Boolean,
                      onPrijavaPinomClicked:()->Unit,
                      onSendUnsentEvents:()->Unit,
                      onSyncData:()->Unit,
                      onSettings:()->Unit,
                      onLogout:()->Unit,
                      topAppBarVisibillity: Boolean,
                      loginScreenEnabled: Boolean,
                      userModeInOut: Boolean,
                      userModeInOutState: UserModeInOutState,
                      onUserModeInOutStateChanged: (UserModeInOutState) -> Unit
){
    Row(
        modifier = modifier.padding(innerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Left column heights are shared by weight: 1 + 1 + 0.7 + 0.7 = 3.4, so location and clock
        // each get about 29% and the last two rows about 21% each.
        Column (modifier = Modifier.weight(1f), verticalArrangement  = Arrangement.Top, horizontalAlignment = Alignment.Start){
            LocationView(
                displayCoordinates = displayCoordinates,
                geoLatitude = geoLatitude,
                city = city,
                poi = poi,
                geoLongitude = geoLongitude,
                address = address,
                Modifier.weight(1f).fillMaxWidth().background(grayBackgroundColor)
            )

            DateTime(time, date, Modifier.weight(1f).fillMaxWidth())

            CardSerialView(inOutState = mainScreenInOutState,
                cardSerial =  cardSerial,
                modifier = Modifier.weight(0.7f).fillMaxWidth(), isCheckInWithPinEnabled,onPrijavaPinomClicked)

            // Both branches fill the same 0.7-weight slot, so toggling userModeInOut swaps the
            // widget without shifting the rows above it.
            if (userModeInOut) {
                InOutSwitch(
                    modifier = Modifier.background(grayBackgroundColor).weight(0.7f).fillMaxWidth(),
                    cornerSize = 4.dp,
                    checkInImage = R.drawable.mn_check_in,
                    checkOutImage = R.drawable.mn_check_out,
                    checkInButtonImage = R.drawable.ic_launcher,
                    checkOutButtonImage = R.drawable.ic_launcher,
                    userModeInOutState = userModeInOutState,
                    onUserModeInOutStateChanged = onUserModeInOutStateChanged
                )
            } else {
                // CurrentState emits two Texts with no container of its own, so both become direct
                // children of this Column. Only the first Text carries the 0.7 weight; the second
                // is measured at its natural height before weighted space is shared out.
                CurrentState(mainScreenInOutState, Modifier.weight(0.7f).fillMaxWidth())
            }
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement  = Arrangement.Top, horizontalAlignment = Alignment.Start){
            // With an action row present the card takes 1.5 / 2.5 = 60% of the column height. With
            // no action row it is the only weighted child and takes the full height.
            Box(modifier = Modifier.weight(1.5f).fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                UserCard(
                    userPhoto = userPhoto,
                    inOutState = mainScreenInOutState,
                    displayUserName = displayUserName,
                    displayOrganizationUnit = displayOrganizationUnit,
                    username = username,
                    name = name,
                    department = department,
                    cardAssigned = cardAssigned
                )
                // The menu is drawn over the card's top-end corner only when the top app bar is
                // hidden, so its actions stay reachable either way. The visibility flag passed on
                // is therefore always false here.
                if (!topAppBarVisibillity){
                    AppMenu(onSendUnsentEvents,onSettings,onLogout,onSyncData,topAppBarVisibillity,loginScreenEnabled)
                }
            }

            // Manual In/Out buttons take priority; event-type choice is never shown while manual
            // login is displayed.
            if (displayManualLogin){
                ManualCheckButtons(
                    onButtonInClicked = onButtonInClicked,
                    onButtonOutClicked = onButtonOutClicked,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp).fillMaxWidth()
                )
            } else{
                // Only these three work modes offer an event-type choice. A null or any other mode
                // leaves this slot empty.
                if (deviceWorkMode == DeviceWorkMode.WORK_MODE_IN_OUT.stringValue ||
                    deviceWorkMode == DeviceWorkMode.WORK_MODE_OUT.stringValue ||
                    deviceWorkMode == DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER.stringValue ){
                    TypesOfEventChoice(
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp).fillMaxWidth(),
                        onEventTypeSelected = onEventTypeSelected,
                        eventType
                    )
                }
            }
        }
    }
}

/**
 * Two buttons side by side; each has 8.dp horizontal padding plus an 8.dp spacer between them.
 */
@Composable
private fun ManualCheckButtons(onButtonInClicked: () -> Unit,
                               onButtonOutClicked: () -> Unit,
                               modifier: Modifier = Modifier
){
    Row(modifier = modifier,
        verticalAlignment = Alignment.CenterVertically) {
        Button(
            onClick = onButtonInClicked,
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            Text(stringResource(R.string.prijava_bth))
        }

        Spacer(modifier = Modifier.width(8.dp))

        Button(
            onClick = onButtonOutClicked,
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            Text(stringResource(R.string.odjava_bth))
        }
    }
}

@Composable
private fun CurrentState(inOutState: MainViewInOutState, modifier: Modifier = Modifier){
    Text(text = stringResource(id = R.string.screen_label_current_state),
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center,
        modifier = modifier.padding(top = 0.dp)
    )

    // Every state other than CHECK_KO, including any added later, shows the authenticated label.
    if (inOutState == MainViewInOutState.CHECK_KO) {
        Text(
            text = stringResource(R.string.in_state_CHECK_KO),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )
    }else{
        Text(
            text = stringResource(R.string.in_state_AUTHENTICATED),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * Time is drawn large and bold above a smaller date, both centred horizontally. The strings are
 * shown exactly as received.
 */
@Composable
private fun DateTime(time: String,
                     date: String,
                     modifier: Modifier = Modifier
){
    Column(modifier = modifier
        , horizontalAlignment = Alignment.CenterHorizontally) {

        Text(
            text = time,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold
            )
        )

        Text(
            text = date,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal
            )
        )
    }
}
