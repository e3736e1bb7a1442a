/*
 * Builds the app's main Compose screen. MainScreen wraps a Scaffold with a sliding top bar and a
 * snackbar host, then hands every value and callback to mainScreenContent, which picks the main
 * view, PIN entry or the special event type view from MainScreenViewState. The main view branches
 * on orientation into MainViewPortrait or MainViewLandscape, which combine the local helpers
 * (DateTime, CurrentState, ManualCheckButtons) with views from galriro.net.ui.views. The screen
 * keeps no data of its own: values arrive as parameters and user actions leave as callbacks,
 * except the clock icon in DateTime, which writes to encryptedSharedPreferences directly. The
 * topBarState computed in MainScreen decides both whether the top bar shows and whether
 * MainViewLandscape hosts the app menu itself, so the menu appears exactly once.
 */
package galriro.net.ui.screens

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import galriro.net.DeviceWorkMode
import galriro.net.MainScreenViewState
import galriro.net.MainViewInOutState
import galriro.net.UserModeInOutState
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ui.theme.AppTheme
import galriro.net.ui.theme.appRedColor
import galriro.net.ui.theme.grayBackgroundColor
import galriro.net.ui.views.CardSerialView
import galriro.net.ui.views.EventType
import galriro.net.ui.views.InOutSwitch
import galriro.net.ui.views.LocationView
import galriro.net.ui.views.PinEntryView
import galriro.net.ui.views.SpecialEventTypeViewLandscape
import galriro.net.ui.views.SpecialEventTypeViewPortrait
import galriro.net.ui.views.TypesOfEventChoice
import galriro.net.ui.views.UserCard
import galriro.net.ui.views.detectMultipleClicks

/**
 * Entry composable for the screen. Callers own all state: mainScreenViewState picks which inner
 * view is shown, mainScreenInOutState drives the state images and the user card, and each button
 * or switch only reports through its callback. countDownSeconds (default 10) and
 * onResetEventTypeClick reach only the special event type views. onPinButtonOkClick and
 * onPinButtonCancelClick reach only PinEntryView.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    mainScreenInOutState: MainViewInOutState,
    time: String,
    date: String,
    address: String,
    geoLatitude: String,
    geoLongitude: String,
    poi: String,
    city: String,
    name: String,
    department: String,
    username: String,
    userPhoto: Bitmap?,
    displayUserName: Boolean,
    displayOrganizationUnit: Boolean,
    displayCoordinates: Boolean,
    displayManualLogin: Boolean,
    cardAssigned: Boolean,
    cardSerial: String,
    onButtonInClicked: () -> Unit,
    onButtonOutClicked: () -> Unit,
    onSendUnsentEvents: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onSyncDataClick: () -> Unit,
    windowSizeClass: WindowSizeClass,
    deviceWorkMode: String,
    onEventTypeSelected: (EventType) -> Unit,
    eventType: EventType = EventType.REGULARNI_PROLAZ,
    onResetEventTypeClick: () -> Unit,
    snackbarHostState: SnackbarHostState = SnackbarHostState(),
    countDownSeconds: Long = 10,
    isPinCheckInOutEnabled: Boolean = true,
    mainScreenViewState: MainScreenViewState,
    onPrijavaPinomClicked: () -> Unit,
    onPinButtonOkClick: (pin: String) -> Unit,
    onPinButtonCancelClick: () -> Unit,
    loginScreenEnabled: Boolean,
    userModeInOut: Boolean,
    userModeInOutState: UserModeInOutState,
    onUserModeInOutStateChanged: (UserModeInOutState) -> Unit,
) {
    // Smallest width ignores rotation, so a device counts as a tablet in both orientations. For
    // example, a 1280x800 dp tablet has smallest width 800, giving true, while a 411x891 dp phone
    // has 411, giving false.
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    Log.d("appdebug->", "MainScreen: isTablet: $isTablet")

      // Read from LocalConfiguration, so the value is recomputed on the recomposition that follows
      // a rotation and the layout switches with it.
      val isPortrait = (LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)
    Log.d("appdebug->", "MainScreen: isPortrait: $isPortrait")


    val scope = rememberCoroutineScope()
    var showBottomSheet by remember { mutableStateOf(false) }

    val sheetState = rememberModalBottomSheetState()

    // the same visibility drives both the top bar and the content layout
    val topBarState = isPortrait || isTablet
    // Worked cases for topBarState: phone portrait gives true, tablet in either orientation gives
    // true, and phone landscape gives false. Phone landscape is therefore the only case that hides
    // the bar, and MainViewLandscape shows AppMenu inside its user card box instead.
    Log.d("appdebug->", "MainScreen: topBarState.value: ${topBarState})")

    // System back is routed to onLogout, so pressing back never just pops this screen. What
    // logging out does is left entirely to the caller.
    BackHandler(onBack = { onLogout() })
    // The top bar slides by its own full height (-it) when topBarState changes. The content is
    // wrapped in AnimatedContent keyed on mainScreenViewState, so switching between main view, PIN
    // entry and special event view cross-fades. paddingValues from the Scaffold is passed down so
    // each inner view clears the bar and the snackbar area.
    Scaffold(
        topBar = {
            AnimatedVisibility(
                visible = topBarState,
                enter = slideInVertically(initialOffsetY = { -it }),
                exit = slideOutVertically(targetOffsetY = { -it })
            ) {
                // topBarState is forwarded as AppMenu's visible flag. It is the same value
                // MainViewLandscape checks before drawing its own AppMenu, so the two places stay
                // in step.
                mainScreenTopBar(onSendUnsentEvents, onSettings, onLogout, onSyncDataClick, topBarState,loginScreenEnabled)

            }
        },

        snackbarHost = { SnackbarHost(hostState = snackbarHostState, snackbar = { data -> Snackbar(snackbarData = data) }) },
        content = { paddingValues ->

                AnimatedContent(
                    targetState = mainScreenViewState,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "",
                ) { screenState ->
                    mainScreenContent(
                        isPortrait,modifier,
                        paddingValues, time, date, displayCoordinates, geoLatitude, city, poi,
                        geoLongitude, address, userPhoto, mainScreenInOutState,
                        displayUserName, displayOrganizationUnit, username, name, department,   cardAssigned,displayManualLogin,
                        onButtonInClicked, onButtonOutClicked,onEventTypeSelected,eventType,cardSerial,
                        deviceWorkMode,isPinCheckInOutEnabled,onPrijavaPinomClicked,userModeInOut,userModeInOutState,
                        onUserModeInOutStateChanged,onSendUnsentEvents,onSyncDataClick,
                        onSettings,onLogout,topBarState,loginScreenEnabled,onResetEventTypeClick,countDownSeconds,onPinButtonOkClick
                       ,onPinButtonCancelClick, screenState
                    )
                }
        }
    )
}

/**
 * Landscape main view: two columns of equal width (weight 1f each). On the left, the weights 1 + 1
 * + 0.7 + 0.7 = 3.4 give location and date/time about 29% of the height each, and the card serial
 * and the state row about 21% each. On the right, the user card box (1.5) and the bottom controls
 * (1) split 60/40. If neither bottom control is shown, the box is the only weighted child and
 * takes the whole column.
 */
@Composable
fun MainViewLandscape(modifier:Modifier,
                      innerPadding: PaddingValues,
                      displayCoordinates:Boolean,
                      geoLatitude: String,
                      city: String,
                      poi: String,
                      geoLongitude: String,
                      address: String,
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
                      deviceWorkMode:String,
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
    // innerPadding comes from the Scaffold. When the top bar is hidden, its top inset no longer
    // includes the bar height, so the row can use that space.
    Row(
        modifier = modifier.padding(innerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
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

            // DateTime gets the same weight as LocationView, so in landscape the clock row and the
            // location block share the upper part of the column equally.
            DateTime(time, date, Modifier.weight(1f).fillMaxWidth())

            // The last two arguments are positional: the PIN check-in flag and its click callback,
            // which CardSerialView receives as isCheckInWithPinEnabled and onPrijavaPinomClicked
            // in MainViewPortrait.
            CardSerialView(uiState = mainScreenInOutState,
                cardSerial =  cardSerial,
                modifier = Modifier.weight(0.7f).fillMaxWidth(), isCheckInWithPinEnabled,onPrijavaPinomClicked)

            // userModeInOut swaps the read-only state image for an interactive switch. Both use
            // weight 0.7f, so the left column keeps the same proportions in either mode.
            if (userModeInOut) {
                InOutSwitch(
                    modifier = Modifier.background(grayBackgroundColor).weight(0.7f).fillMaxWidth(),
                    circleButtonPadding = 4.dp,
                    backgroundInResource = R.drawable.mn_check_in,
                    backgroundOutResource = R.drawable.mn_check_out,
                    circleBackgroundInResource = R.drawable.ic_launcher,
                    circleBackgroundOutResource = R.drawable.ic_launcher,
                    inOutState = userModeInOutState,
                    onInOutStateChanged = onUserModeInOutStateChanged
                )
            } else {
                CurrentState(mainScreenInOutState, Modifier.weight(0.7f).fillMaxWidth())
            }
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement  = Arrangement.Top, horizontalAlignment = Alignment.Start){
            // TopEnd alignment lets the AppMenu drawn after UserCard sit over the card's top-right
            // corner instead of taking its own row.
            Box(modifier = Modifier.weight(1.5f).fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                UserCard(
                    userPhoto = userPhoto,
                    uiState = mainScreenInOutState,
                    displayUserName = displayUserName,
                    displayOrganizationUnit = displayOrganizationUnit,
                    username = username,
                    name = name,
                    department = department,
                    isCardAssigned = cardAssigned
                )
                // Reached only in landscape, and there topBarState is false only on a non-tablet.
                // The menu is therefore drawn here exactly when the top bar, which carries the
                // same menu, is hidden.
                if (!topAppBarVisibillity){
                    AppMenu(onSendUnsentEvents,onSettings,onLogout,onSyncData,topAppBarVisibillity,loginScreenEnabled)
                }
            }

            // Manual In/Out buttons take precedence. The event type choice is considered only when
            // they are off. Example: displayManualLogin false with WORK_MODE_OUT shows
            // TypesOfEventChoice, while any other work mode shows nothing below the user card.
            if (displayManualLogin){
                ManualCheckButtons(
                    onButtonInClicked = onButtonInClicked,
                    onButtonOutClicked = onButtonOutClicked,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp).fillMaxWidth()
                )
            } else{
                // The match is by exact string equality with each DeviceWorkMode's stringValue, so
                // deviceWorkMode must carry that exact text; a differently formatted value falls
                // through and shows nothing.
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
    geoLatitude: String,
    city: String,
    poi: String,
    geoLongitude: String,
    address: String,
    userPhoto: Bitmap?,
    mainScreenInOutState: MainViewInOutState,
    displayUserName: Boolean,
    displayOrganizationUnit: Boolean,
    username: String,
    name: String,
    department: String,
    cardAssigned: Boolean,
    displayManualLogin: Boolean,
    onButtonInClicked: () -> Unit,
    onButtonOutClicked: () -> Unit,
    onEventTypeSelected: (EventType) -> Unit,
    eventType: EventType,
    cardSerial: String,
    deviceWorkMode: String,
    isCheckInWithPinEnabled: Boolean,
    onPrijavaPinomClicked: () -> Unit,
    userModeInOut: Boolean,
    userModeInOutState: UserModeInOutState,
    onUserModeInOutStateChanged: (UserModeInOutState) -> Unit
) {
    // Column weights are 0.6 date/time, 0.6 location, 2 user card, 1 bottom controls, 0.6 card
    // serial and 0.6 state image. That totals 5.4, giving the user card about 37% of the height.
    // Without the bottom controls the total is 4.4 and the card gets about 45%.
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

        // The largest weight in the portrait column goes to the user card, so it grows or shrinks
        // the most when optional rows appear or disappear.
        UserCard(
            userPhoto = userPhoto,
            uiState = mainScreenInOutState,
            displayUserName = displayUserName,
            displayOrganizationUnit = displayOrganizationUnit,
            username = username,
            name = name,
            department = department,
            isCardAssigned = cardAssigned,
            modifier = Modifier.weight(
                weight = 2f
            ).fillMaxWidth()
        )

        // Same precedence as the landscape view: manual buttons first, then the event type choice
        // only for the three listed work modes, otherwise no row at all.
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
            TypesOfEventChoice(
                modifier = Modifier.weight(
                    weight = 1f
                ).padding(horizontal = 8.dp).fillMaxWidth(),
                onEventTypeSelected = onEventTypeSelected,
                eventType = eventType
            )
        }

        // In portrait the card serial sits below the login controls, while landscape places it in
        // the left column above the state row.
        CardSerialView(
            uiState = mainScreenInOutState,
            cardSerial = cardSerial,
            modifier = Modifier.weight(
                weight = 0.6f
            ).fillMaxWidth(),
            isCheckInWithPinEnabled = isCheckInWithPinEnabled,
            onPrijavaPinomClicked = onPrijavaPinomClicked
        )

        // Unlike CurrentState, the switch has a fixed 72dp height rather than a weight. The
        // weighted rows above then share whatever height is left after those 72dp, and the circle
        // padding is 8dp here against 4dp in landscape.
        if (userModeInOut) { // ako je user mode in out dodati in out switch
            InOutSwitch(
                modifier = Modifier.background(color = grayBackgroundColor).height(72.dp).fillMaxWidth(),
                circleButtonPadding = 8.dp,
                backgroundInResource = R.drawable.mn_check_in,
                backgroundOutResource = R.drawable.mn_check_out,
                circleBackgroundInResource = R.drawable.ic_launcher,
                circleBackgroundOutResource = R.drawable.ic_launcher,
                inOutState = userModeInOutState,
                onInOutStateChanged = onUserModeInOutStateChanged
            )
        }
        else {
            CurrentState(
                inOutState = mainScreenInOutState,
                modifier = Modifier.weight(
                    weight = 0.6f
                ).fillMaxWidth()
            )
        }
    }
}

/**
 * Two buttons that split the row equally (weight 1f each) around a 16dp gap. In keeps the theme's
 * default container colour and Out uses appRedColor. Each button only calls its callback; the
 * labels are literal strings, not resources.
 */
@Composable
private fun ManualCheckButtons(
    onButtonInClicked: () -> Unit,
    onButtonOutClicked: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            modifier = Modifier.weight(1f),
            onClick = onButtonInClicked,
        ) {
            Text("In")
        }
        Spacer(Modifier.width(16.dp))
        Button(
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = appRedColor),
            onClick = onButtonOutClicked,
        ) {
            Text("Out")
        }
    }
}

/**
 * Shows a full-area image for the current in/out state. The when is an expression without an else
 * branch, so adding a value to MainViewInOutState will not compile until it is mapped here.
 */
@Composable
private fun CurrentState(
    inOutState: MainViewInOutState,
    modifier: Modifier = Modifier,
) {
    val stateBackgroundId = when (inOutState) {
        // IdleIn reuses the In background, so the image does not change when the state goes idle
        // after an in event.
        MainViewInOutState.In, MainViewInOutState.IdleIn -> R.drawable.mn_check_in
        // IdleOut likewise keeps the Out background.
        MainViewInOutState.Out, MainViewInOutState.IdleOut -> R.drawable.mn_check_out
        // Only the plain Idle state gets the separate idle_background image.
        MainViewInOutState.Idle -> R.drawable.idle_background
    }

    // Crop scales the drawable to cover the whole weighted area and trims whatever overflows, so
    // the image never leaves empty bands.
    Image(
        painter = painterResource(stateBackgroundId),
        contentDescription = "uidBackground",
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}

/**
 * Plays a Lottie file from a raw resource id in an endless loop. This overload takes only a
 * modifier and an id, so the call inside resolves to the library's LottieAnimation that takes a
 * composition and a progress.
 */
@Composable
fun LottieAnimation(
    modifier: Modifier = Modifier,
    lottieFileId: Int,
) {
    // The composition loads asynchronously and is null until ready; during that time the library
    // composable draws nothing.
    val preloaderLottieComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(lottieFileId))
    // isPlaying is always true and iterations is IterateForever, so progress keeps cycling for as
    // long as this composable stays in the composition.
    val preloaderProgress by animateLottieCompositionAsState(
        preloaderLottieComposition,
        isPlaying = true,
        iterations = LottieConstants.IterateForever,
    )
    LottieAnimation(
        composition = preloaderLottieComposition,
        progress = preloaderProgress,
        modifier = modifier,
    )
}

// Lays out a clock icon with the time and a calendar icon with the date. Clicking the
// clock icon several times in a row clears the stored settings password.
@Composable
private fun DateTime(time: String, date: String, modifier: Modifier = Modifier) {
    // The context is captured here because the click lambda below runs outside composition and
    // needs it to resolve the preference key string.
    val context = LocalContext.current
    Row(
        modifier = modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights 3 and 4 split the row about 43% for the time and 57% for the date, since the
        // date text is usually longer.
        Row(
            modifier = Modifier.weight(3f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both counters are remembered state holders and are passed as holders, not values, so
            // detectMultipleClicks can update them and the count survives recompositions caused by
            // the time text changing.
            var clickCount = remember { mutableIntStateOf(0) }
            var firstClickTime = remember { mutableLongStateOf(0L) }
            Icon(
                imageVector = Icons.Default.AccessTime,
                contentDescription = "time",
                modifier = Modifier
                    .size(dimensionResource(id = R.dimen.icon_size))
                    .detectMultipleClicks(remember { MutableInteractionSource() },
                        clickCount, firstClickTime) {
                        // The key comes from R.string.PREF_KEY_SETTINGS_PASSWORD. Any code that
                        // reads the settings password must use the same resource string to see
                        // this write.
                        TnaApplication.encryptedSharedPreferences.putString(
                            context.getString(R.string.PREF_KEY_SETTINGS_PASSWORD), "")
                    },
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            // The size comes from an integer resource read as sp, so it can differ between
            // resource qualifiers while still following the user's font scale.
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

/** Window size class computed from the screen size of the current configuration */
@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun currentWindowAdaptiveInfo(): WindowSizeClass {
    // Uses the whole-screen dp size from the configuration. For example, a 891x411 dp phone in
    // landscape gives width Expanded (at least 840dp) and height Compact (under 480dp).
    val configuration = LocalConfiguration.current

    val windowSize = DpSize(
        width = configuration.screenWidthDp.dp,
        height = configuration.screenHeightDp.dp
    )

    return WindowSizeClass.calculateFromSize(windowSize)
}

/**
 * The inner content of MainScreen for the screen state that AnimatedContent hands in: the main
 * view in the current orientation, PIN entry, or the special event type countdown.
 */
@Composable
fun mainScreenContent(
    isPortrait: Boolean, modifier: Modifier,
    paddingValues: PaddingValues, time: String, date: String, displayCoordinates: Boolean, geoLatitude: String, city: String, poi: String,
    geoLongitude: String, address: String, userPhoto: Bitmap?, mainScreenInOutState: MainViewInOutState,
    displayUserName: Boolean, displayOrganizationUnit: Boolean, username: String, name: String, department: String, cardAssigned: Boolean, displayManualLogin: Boolean,
    onButtonInClicked: () -> Unit, onButtonOutClicked: () -> Unit, onEventTypeSelected: (EventType) -> Unit, eventType: EventType, cardSerial: String,
    deviceWorkMode: String, isPinCheckInOutEnabled: Boolean, onPrijavaPinomClicked: () -> Unit, userModeInOut: Boolean, userModeInOutState: UserModeInOutState,
    onUserModeInOutStateChanged: (UserModeInOutState) -> Unit, onSendUnsentEvents: () -> Unit, onSyncDataClick: () -> Unit,
    onSettings: () -> Unit, onLogout: () -> Unit, topBarState: Boolean, loginScreenEnabled: Boolean, onResetEventTypeClick: () -> Unit, countDownSeconds: Long, onPinButtonOkClick: (pin: String) -> Unit,
    onPinButtonCancelClick: () -> Unit, screenState: MainScreenViewState
) {
    // Switches on screenState, the value AnimatedContent hands in, rather than the live
    // mainScreenViewState. During the cross-fade the outgoing content therefore keeps rendering
    // its old state. The when covers every MainScreenViewState value and has no else branch.
    when (screenState) {
        // Orientation is checked inside the branch, so rotating while the main view is shown swaps
        // portrait and landscape layouts without changing screenState.
        MainScreenViewState.ShowingMainView -> if (isPortrait) {
            MainViewPortrait(
                modifier, paddingValues, time, date, displayCoordinates, geoLatitude, city, poi, geoLongitude, address,
                userPhoto, mainScreenInOutState, displayUserName, displayOrganizationUnit, username, name, department, cardAssigned,
                displayManualLogin, onButtonInClicked, onButtonOutClicked, onEventTypeSelected, eventType, cardSerial, deviceWorkMode,
                isPinCheckInOutEnabled, onPrijavaPinomClicked, userModeInOut, userModeInOutState, onUserModeInOutStateChanged
            )
        } else {
            MainViewLandscape(
                modifier, paddingValues, displayCoordinates, geoLatitude, city, poi, geoLongitude, address, time, date,
                mainScreenInOutState, cardSerial, userPhoto, displayUserName, displayOrganizationUnit, username, name, department,
                cardAssigned, displayManualLogin, onButtonInClicked, onButtonOutClicked, onEventTypeSelected, eventType, deviceWorkMode,
                isPinCheckInOutEnabled, onPrijavaPinomClicked, onSendUnsentEvents, onSyncDataClick, onSettings, onLogout, topBarState,
                loginScreenEnabled, userModeInOut, userModeInOutState, onUserModeInOutStateChanged
            )
        }
        // PIN entry gets only its two callbacks, no padding or modifier, so none of the main view
        // data shows while a PIN is typed.
        MainScreenViewState.ShowingPINEnterView -> PinEntryView(onPinButtonOkClick, onPinButtonCancelClick)
        // The two special event variants take the same values, but the last two arguments are
        // given in opposite order. Each call must stay in step with its own function's signature
        // when either one changes.
        MainScreenViewState.ShowingSpecialEventTypeView -> if (isPortrait) {
            SpecialEventTypeViewPortrait(onResetEventTypeClick, modifier, paddingValues, eventType, countDownSeconds, onPrijavaPinomClicked, isPinCheckInOutEnabled)
        } else {
            SpecialEventTypeViewLandscape(onResetEventTypeClick, modifier, paddingValues, eventType, countDownSeconds, isPinCheckInOutEnabled, onPrijavaPinomClicked)
        }
    }
}

/** Top bar in the primary colour, holding the app menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun mainScreenTopBar(
    onSendUnsentEvents: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onSyncData: () -> Unit,
    visible: Boolean,
    loginScreenEnabled: Boolean
) {
    // The title is the app name resource. The same visible flag that controls the
    // AnimatedVisibility wrapper in MainScreen is passed on to AppMenu, so the menu gets true
    // whenever this bar is shown.
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary
        ),
        actions = { AppMenu(onSendUnsentEvents, onSettings, onLogout, onSyncData, visible, loginScreenEnabled) }
    )
}

/** MainScreen with sample data, for the previews below. */
@Composable
private fun MainScreenSample(mainViewInOutState: MainViewInOutState, name: String, department: String, deviceWorkMode: String, eventType: EventType) {
    // displayManualLogin is false, so deviceWorkMode and eventType decide what shows in the
    // controls row. userModeInOut is false, so the CurrentState image is used instead of the
    // switch. The view state is fixed at ShowingMainView, and windowSizeClass is taken from the
    // preview's own configuration.
    MainScreen(
        mainScreenInOutState = mainViewInOutState, time = "14:23", date = "23.12.2024", address = "Primerna ulica 1a",
        geoLatitude = "latitude", geoLongitude = "longitude", poi = "poi", city = "Požarevac", name = name,
        department = department, username = "mmarkovic", userPhoto = null, displayUserName = true,
        displayOrganizationUnit = true, displayCoordinates = true, displayManualLogin = false, cardAssigned = true,
        cardSerial = "A56DA445", onButtonInClicked = {}, onButtonOutClicked = {}, onSendUnsentEvents = {}, onSettings = {},
        onLogout = {}, onSyncDataClick = {}, windowSizeClass = currentWindowAdaptiveInfo(), deviceWorkMode = deviceWorkMode,
        onEventTypeSelected = {}, eventType = eventType, onResetEventTypeClick = {},
        mainScreenViewState = MainScreenViewState.ShowingMainView, onPrijavaPinomClicked = {}, onPinButtonOkClick = {},
        onPinButtonCancelClick = {}, loginScreenEnabled = true, userModeInOut = false,
        userModeInOutState = UserModeInOutState.In, onUserModeInOutStateChanged = {}
    )
}

// Previews of MainScreen filled with sample data.
@Composable
fun MainScreen_Preview_Tablet_Landscape() {
    // The Idle state picks idle_background in CurrentState. WORK_MODE_OUT with manual login off
    // shows TypesOfEventChoice with VOZILO_PROLAZ selected.
    AppTheme {
        MainScreenSample(MainViewInOutState.Idle, "Marko Marković", "Odeljenje za računovodstvo",
            DeviceWorkMode.WORK_MODE_OUT.stringValue, EventType.VOZILO_PROLAZ)
    }
}

/**
 * Unlike the tablet preview, this one starts in the In state with a regular pass selected.
 */
@Composable
fun MainScreen_Preview_Phone_Landscape() {
    AppTheme {
        // The In state picks the mn_check_in background, so this differs from the tablet sample in
        // both image and selected event type.
        MainScreenSample(MainViewInOutState.In, "Marko Marković", "Odeljenje za računovodstvo",
            DeviceWorkMode.WORK_MODE_OUT.stringValue, EventType.REGULARNI_PROLAZ)
    }
}

// Uses long texts to check how the layout copes on a narrow screen.
@Composable
fun MainScreen_Preview_Phone_Portrait() {
    AppTheme {
        // Long name and department strings show how UserCard copes with text that does not fit its
        // width in the portrait column.
        MainScreenSample(MainViewInOutState.In, "Marko Marković sa veoma dugackim imenom",
            "Odeljenje za računovodstvo i informatiku", DeviceWorkMode.WORK_MODE_OUT.stringValue, EventType.SLUZBENI_PROLAZ)
    }
}

/** MainScreen message preview, PhoneLandscape layout */
@Preview(device = Devices.DEFAULT, name = "PhoneLandscape")
@Composable
fun MainScreen_Message_Preview_Phone_Landscape() {
    // Uses WORK_MODE_IN_OUT, one of the three modes that show TypesOfEventChoice, with
    // SLUZBENI_PROLAZ selected and the In background.
    AppTheme {
        MainScreenSample(MainViewInOutState.In, "Alex Example", "Sam Sample",
            DeviceWorkMode.WORK_MODE_IN_OUT.stringValue, EventType.SLUZBENI_PROLAZ)
    }
}

/** MainScreen message preview, TabletLandscape layout */
@Preview(device = Devices.TABLET, name = "TabletLandscape")
@Composable
fun MainScreen_Message_Preview_Tablet_Landscape() {
    // On a tablet device spec the smallest width passes the 600dp check, so the top bar stays
    // visible in landscape and MainViewLandscape draws no menu of its own. The Out state shows the
    // mn_check_out background.
    AppTheme {
        MainScreenSample(MainViewInOutState.Out, "Alex Example", "Sam Sample",
            DeviceWorkMode.WORK_MODE_IN_OUT.stringValue, EventType.SLUZBENI_PROLAZ)
    }
}
