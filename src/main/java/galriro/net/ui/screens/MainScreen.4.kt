package galriro.net.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import galriro.net.MainViewInOutState
import galriro.net.ais_tna.R
import galriro.net.ui.theme.appRedColor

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
        // Both weighted buttons split the width left after the 16dp spacer equally, so SpaceEvenly
        // adds no gaps.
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

@Composable
private fun CurrentState(
    inOutState: MainViewInOutState,
    modifier: Modifier = Modifier,
) {
    // As an expression, this when must cover every MainViewInOutState. The Idle variants reuse the
    // In and Out backgrounds.
    val stateBackgroundId = when (inOutState) {
        MainViewInOutState.In, MainViewInOutState.IdleIn -> R.drawable.mn_check_in
        MainViewInOutState.Out, MainViewInOutState.IdleOut -> R.drawable.mn_check_out
        MainViewInOutState.Idle -> R.drawable.idle_background
    }

    Image(
        painter = painterResource(stateBackgroundId),
        contentDescription = "uidBackground",
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}

@Composable
fun LottieAnimation(
    modifier: Modifier = Modifier,
    lottieFileId: Int,
) {
    // The composition stays null until the raw resource is parsed, and nothing is drawn until
    // then.
    val preloaderLottieComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(lottieFileId))
    // The animation loops forever while this composable stays in composition.
    val preloaderProgress by animateLottieCompositionAsState(
        preloaderLottieComposition,
        isPlaying = true,
        iterations = LottieConstants.IterateForever,
    )
    // The named arguments composition and progress resolve this call to the Lottie library's
    // overload, not to this wrapper, so it does not recurse.
    LottieAnimation(
        composition = preloaderLottieComposition,
        progress = preloaderProgress,
        modifier = modifier,
    )
}
