/*
 * Draws the screen with the app logo, the server URL, the login and register buttons and the
 * version label. StartView picks the layout from the current orientation and passes each tap to
 * its callbacks. Buttons reads the server URL from the encrypted preferences while composing.
 * detectMultipleClicks calls its trigger after four quick taps and keeps its count in states that
 * the caller remembers. The previews render StartView in the app theme with callbacks that do
 * nothing.
 */
package galriro.net.ui.views

import android.content.res.Configuration
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.ApiConfig
import galriro.net.ais_tna.BuildConfig
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ui.screens.currentWindowAdaptiveInfo
import galriro.net.ui.theme.AppGreen
import galriro.net.ui.theme.AppTheme

/**
 * Lays out the start screen and only forwards events; it navigates nowhere itself. Orientation
 * comes from LocalConfiguration, so a rotation recomposes it with the other layout.
 */
@Composable
fun StartView(
    onOpenLoginScreenClicked: () -> Unit,
    onRegisterClick: () -> Unit,
    windowSizeClass: WindowSizeClass,
    onBackPressed: () -> Unit,
    onShowServerUrlDialog: () -> Unit
) {
    // Any orientation other than portrait, including an undefined one, takes the side-by-side
    // layout.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    
    val clickCount = remember { mutableIntStateOf(0) }
    val firstClickTime = remember { mutableLongStateOf(0L) }
    val interactionSource = remember { MutableInteractionSource() }

    // System back goes to the caller instead of the default back behaviour.
    BackHandler(
        onBack = { onBackPressed() }
    )

    // In portrait, logo and buttons each take half the height through weight 1f. In landscape,
    // they each take half the width.
    if (isPortrait) {
        Column (
            modifier = Modifier
                .background(AppGreen)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // (a) logo grafika
            LogoImage(
                modifier = Modifier.weight(1f)
            )

            // The arguments are positional in Buttons' parameter order, so the modifier goes third
            // even though Buttons declares it with a default.
            Buttons(
                onOpenLoginScreenClicked,
                onRegisterClick,
                Modifier.weight(1f),
                isPortrait,
                onShowServerUrlDialog
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .fillMaxHeight()
                .background(AppGreen),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // In the Row the logo also fills its half, so Crop covers the whole left side.
            LogoImage(
                modifier = Modifier.weight(1f)
                    .fillMaxSize()
            )

            // The button column takes the right half, and its bottom arrangement keeps the content
            // at the lower edge.
            Buttons(
                onOpenLoginScreenClicked,
                onRegisterClick,
                Modifier.weight(1f),
                isPortrait,
                onShowServerUrlDialog
            )
        }
    }


}

/**
 * Draws the lower part of the start screen. Each control only calls back, and none of them changes
 * the stored URL.
 */
@Composable
private fun Buttons(
    onOpenLoginScreenClicked: () -> Unit,
    onRegisterClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPortrait: Boolean,
    onServerUrlChangeClicked: () -> Unit
) {
    // True in previews and other inspection renders.
    val inPreviewMode = LocalInspectionMode.current
    // Bottom arrangement pushes the URL row, buttons and version text to the lower edge of this
    // half.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val context = LocalContext.current

        // Inspection mode shows a fixed URL instead of reading
        // TnaApplication.encryptedSharedPreferences.
        val serverUrl = if (inPreviewMode) {
            "http://test.server.com/"
        } else {
            // The default applies both when the key is absent and when getString returns null, so
            // serverUrl is never null.
            TnaApplication.encryptedSharedPreferences.getString(
                context.getString(R.string.PREF_KEY_SERVER_URL),
                ApiConfig.TNA_API_DEFAULT_SERVER_URL
            ) ?: ApiConfig.TNA_API_DEFAULT_SERVER_URL
        }

        // The 0.8/0.7 width fraction matches the two buttons below, so the URL row lines up with
        // them. Tapping anywhere on the row opens the server URL dialog.
        val serverUrlModifier = Modifier
            .fillMaxWidth(if(isPortrait) 0.8f else 0.7f)
            .height(48.dp)
            .clickable { onServerUrlChangeClicked() }

        // The preference read is not observable state, so a changed URL appears only when Buttons
        // composes again.
        Row(
            modifier = serverUrlModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The icon has no content description, so accessibility services read only the URL
            // text beside it.
            Icon(
                Icons.Default.Computer,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Text wraps by default, so a long URL takes more lines inside the fixed 48 dp row.
            Text(
                text = serverUrl,
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.bodyLarge
            )

        }

        // 10 dp gaps separate the URL row from the first button and the two buttons from each
        // other.
        Spacer(modifier = Modifier.height(10.dp))

        // Both buttons use a white container with AppGreen text, the reverse of the green
        // background.
        Button(
            onClick = onOpenLoginScreenClicked,
            modifier = Modifier
                .fillMaxWidth(if(isPortrait) 0.8f else 0.7f),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = AppGreen),
            content = {
                Text(stringResource(R.string.btn_link_to_login_screen))
            }
        )

        Spacer(modifier = Modifier.height(10.dp))

        Button(
            onClick = onRegisterClick,
            modifier = Modifier
                .fillMaxWidth(if(isPortrait) 0.8f else 0.7f),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = AppGreen),
            content = {
                Text(stringResource(R.string.btn_link_to_register_screen))
            }
        )

        // The version label is a fixed string. Debug builds append " (DEBUG)".
        Text(
            text = "v3.50.alpha05" + if (BuildConfig.DEBUG) " (DEBUG)" else "",
            modifier = Modifier.padding(5.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 12.sp
        )
    }
}

/**
 * Public and taking any modifier, so the caller sets the size; with the default modifier the image
 * takes the drawable's own size.
 */
@Composable
fun LogoImage(modifier: Modifier = Modifier) {
    // Crop fills the given bounds and keeps the aspect ratio, cutting off whatever overflows.
    Image(
        painter = painterResource(id = R.drawable.back_logo),
        contentDescription = null, // Ostavi null ako nema alternativnog opisa
        modifier = modifier,
        contentScale = ContentScale.Crop // Počne od centra ekrana
    )
}

/**
 * Each annotation renders a separate preview on the given device spec.
 */
@Preview(device = "spec:width=411dp,height=891dp", showBackground = true, showSystemUi = true)
@Preview(device = "spec:id=reference_phone,shape=Normal,width=480,height=960,unit=dp,dpi=480")
@Preview(device = "spec:id=reference_tablet,shape=Normal,width=800,height=1280,unit=dp,dpi=240")
@Composable
fun StartViewPreview_Phone_Portrait() {
    val windowSizeClass = currentWindowAdaptiveInfo()
    // AppTheme supplies the colorScheme.onPrimary and typography that Buttons reads, as in the
    // running app.
    AppTheme {
        // The callbacks do nothing, so taps in the preview have no effect.
        StartView(
            onOpenLoginScreenClicked = {},
            onRegisterClick = {},
            windowSizeClass = windowSizeClass,
            onBackPressed = {},
            onShowServerUrlDialog = {}
        )
    }
}

/**
 * 853 by 480 dp is wider than tall, so a preview that reports landscape draws the Row branch.
 */
@Preview(widthDp = 853, heightDp = 480)
@Composable
fun StartViewPreview_Tablet_Landscape() {
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        StartView(
            onOpenLoginScreenClicked = {},
            onRegisterClick = {},
            windowSizeClass = windowSizeClass,
            onBackPressed = {},
            onShowServerUrlDialog = {}
        )
    }
}

/**
 * Modifier koji detektira 4 klika/dodira unutar 2 sekunde.
 * Kada se desi, poziva onTrigger.
 */
fun Modifier.detectMultipleClicks(
    interactionSource: MutableInteractionSource,
    clickCount: MutableState<Int>,
    firstClickTime: MutableState<Long>,
    onTrigger: () -> Unit
): Modifier {
    // indication = null shows no ripple for these taps. The caller-supplied interactionSource and
    // states let the count survive recomposition.
    return this.then(
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            // elapsedRealtime is monotonic, so changing the wall clock cannot distort the 2000 ms
            // window.
            val currentTime = SystemClock.elapsedRealtime()

            // Only the first tap of a cycle sets the start time. Later taps leave it alone, so the
            // window is measured from that tap.
            if (clickCount.value == 0) {
                firstClickTime.value = currentTime
            }

            // The count goes up before the check, so the fourth tap is the one compared and taps
            // one to three only record. Eight quick taps therefore trigger twice.
            clickCount.value++

            if (clickCount.value == 4) {
                // Clicks are counted in groups of four. If a group spans more than 2000 ms, it is
                // dropped whole and counting starts again from zero, without sliding the window.
                // For example, taps at 0, 1500, 1900 and 2100 ms give 2100 > 2000, so there is no
                // trigger.
                val totalTime = currentTime - firstClickTime.value

                // The bound is inclusive, so exactly 2000 ms between the first and fourth tap
                // still triggers.
                if (totalTime <= 2000) {
                    // onTrigger runs inside the click handler on the main thread, before the count
                    // is reset.
                    onTrigger()
                }

                // reset za novi ciklus
                clickCount.value = 0
            }
        }
    )
}
