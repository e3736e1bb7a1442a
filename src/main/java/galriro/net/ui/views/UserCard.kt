/*
 * Shows a user card that pairs a photo with identity text. It sits on a lifted, animated surface
 * while the check state is In or Out, and lies flat in any idle state. A null photo is replaced by
 * a drawable chosen from the same state. Three flags decide the text: card assignment, then
 * username versus name, then an optional department line. The card's click handling goes through
 * detectMultipleClicks, which is given remembered counter and timestamp state and an action that
 * opens the system NFC settings.
 */
package galriro.net.ui.views

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.MainViewInOutState
import galriro.net.ais_tna.R
import galriro.net.ais_tna.showToast
import galriro.net.ui.theme.backgroundColor
import galriro.net.ui.theme.onBackgroundColor

@Composable
fun UserCard(
    userPhoto: Bitmap?,
    uiState: MainViewInOutState,
    displayUserName: Boolean,
    displayOrganizationUnit: Boolean,
    username: String,
    name: String,
    department: String,
    isCardAssigned: Boolean,
    modifier: Modifier = Modifier
) {
    // Only the two active states raise the card. For example, In gives 8.dp of shadow, while Idle,
    // IdleIn and IdleOut all give 0.dp.
    val initialElevation = if (uiState == MainViewInOutState.In || uiState == MainViewInOutState.Out) 8.dp else 0.dp
    // Changing the target animates the elevation instead of jumping to it, and the card reads the
    // current frame through elevation.value.
    val elevation = animateDpAsState(targetValue = initialElevation, label = "")

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The counter and the timestamp below are kept with remember, so they survive recomposition
    // and detectMultipleClicks can compare values across separate clicks.
    val clickCount = remember { mutableIntStateOf(0) }
    val lastClickTime = remember { mutableLongStateOf(0L) }
    // One interaction source is remembered so the same instance is passed to the modifier on every
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    // Opens the system NFC settings; failures are reported with a toast
    val onClick = {
        try {
            // The intent targets the settings screen action, so the outcome depends on whether the
            // device has an activity that handles it.
            val intent = Intent(Settings.ACTION_NFC_SETTINGS)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This branch covers devices with no activity for the NFC settings action, and it
            // shows its own toast message.
            context.showToast("NFC pode\u0161avanja nisu dostupna.",coroutineScope)
        } catch (e: SecurityException) {
            // The specific catches come before the general Exception, so each known failure gets
            // its own message before the fallback applies.
            context.showToast("Nemate dozvolu za otvaranje NFC pode\u0161avanja.",coroutineScope)
        } catch (e: Exception) {
            e.printStackTrace()
            // Only this fallback also prints the stack trace. Afterwards the lambda ends in Unit,
            // so it keeps the () -> Unit type whatever the try expression evaluates to.
            context.showToast("Do\u0161lo je do gre\u0161ke prilikom otvaranja NFC pode\u0161avanja.",coroutineScope)
        }
        Unit
    }

    // The caller's modifier is applied first, so any size or placement it sets comes before the
    // fixed 8.dp padding and the click handling.
    Card(
        modifier = modifier
            .padding(8.dp)
            .detectMultipleClicks(
                interactionSource,
                clickCount,
                lastClickTime,
                onClick
            ),
        colors = CardColors(
            containerColor = backgroundColor,
            contentColor = onBackgroundColor,
            disabledContainerColor = backgroundColor,
            disabledContentColor = onBackgroundColor
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = elevation.value
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Absolute.SpaceEvenly,

        ) {
            // A supplied bitmap always takes precedence. The state-based drawable is used only
            // when no photo is given.
            if (userPhoto == null) {
                // The when is an expression here, so it must cover every state. In maps to the
                // check-in image, Out maps to the check-out image, and all three idle states share
                // one image.
                val resId = when (uiState) {
                    MainViewInOutState.In -> R.drawable.user_photo_check_in
                    MainViewInOutState.Out -> R.drawable.user_photo_check_out
                    MainViewInOutState.Idle,
                    MainViewInOutState.IdleIn,
                    MainViewInOutState.IdleOut -> R.drawable.user_photo_idle
                }

                // The 0.5f weight, matched by the text column's 0.5f, splits the row width evenly
                // between the image and the text.
                Image(
                    painter = painterResource(id = resId),
                    contentDescription = "User photo",
                    modifier = Modifier
                        .height(300.dp)
                        .weight(0.5f)
                        .size(dimensionResource(R.dimen.icon_size)),
                    contentScale = ContentScale.Fit,

                )
            }
            else {
                Image(
                    bitmap = userPhoto.asImageBitmap(),
                    contentDescription = "User photo",
                    modifier = Modifier
                        .height(300.dp)
                        .weight(0.5f)
                        .size(dimensionResource(R.dimen.icon_size)),
                    contentScale = ContentScale.Fit,

                )
            }
            // The column fills the row's height and centres its lines vertically, so one line and
            // three lines both sit level with the photo.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(0.5f)
                    .padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,

            ) {
                // An unassigned card skips all the identity fields and shows only the not-assigned
                // string, whatever the display flags say.
                if (isCardAssigned) {
                    // Showing the username hides both the name and the department, so
                    // displayOrganizationUnit matters only on the name branch.
                    if (displayUserName) {
                        Text(
                            text = username,
                            fontSize = integerResource(R.integer.textSizeNormal).sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    } else {
                        Text(
                            text = name,
                            fontSize = integerResource(R.integer.textSizeNormal).sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Department is shown only when the name is shown. For example,
                        // displayUserName=false with displayOrganizationUnit=true gives the name,
                        // a spacer, the department and a second spacer.
                        if (displayOrganizationUnit) {
                            Text(
                                text = department,
                                fontSize = integerResource(R.integer.textSizeNormal).sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }
                } else {
                     // Each text line uses the textSizeNormal integer resource as sp, is bold, and
                     // is cut to two lines with an ellipsis.
                     Text(
                        text = context.getString(R.string.card_not_assigned),
                        fontSize = integerResource(R.integer.textSizeNormal).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }
}


@Preview
@Composable
fun UserCardPreview() {
    // isCardAssigned is false here, so this preview shows the not-assigned text. It also shows the
    // check-in drawable, because the photo is null and the state is In, and the raised elevation
    // that In produces.
    UserCard(
        userPhoto = null,
        uiState = MainViewInOutState.In,
        displayUserName = false,
        displayOrganizationUnit = true,
        username = "Username",
        name = "Name",
        department = "Department",
        isCardAssigned = false
    )
}
