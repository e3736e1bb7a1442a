/*
 * Shows a looping Lottie animation from a raw resource on a black full-screen background, as a
 * square half the screen height tall. A coroutine started once on entry shows it for ten seconds
 * and fades it out over one second. It then keeps moving it to a random spot, fading it in,
 * holding it ten seconds and fading it out. The coroutine writes position and opacity into three
 * Animatable values, which the LottieAnimation modifiers read.
 */
package galriro.net.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

@Composable
fun ScreenSaver(lottieAnimation : Int , onBackPressed: () -> Unit) {
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(lottieAnimation))
    // IterateForever restarts playback each time it ends, so progress keeps cycling while the
    // screen is shown.
    val progress by animateLottieCompositionAsState(composition, iterations = LottieConstants.IterateForever)

    BackHandler(onBack = { onBackPressed() })

    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.dp
    val screenHeightDp = configuration.screenHeightDp.dp

    val density = LocalDensity.current
    val screenWidthPx = with(density) { screenWidthDp.toPx() }
    val screenHeightPx = with(density) { screenHeightDp.toPx() }

    // Width copies the height so the box is square, e.g. 960 px per side on a 1080 by 1920 px
    // screen.
    val animationHeight  = screenHeightPx / 2
    val animationWidth = animationHeight



    var xPosition = remember { Animatable(0f) }
    var yPosition = remember { Animatable(0f) }
    var alpha = remember { Animatable(1f) }

    LaunchedEffect(Unit) {
        // Wait 10 seconds
        delay(10000)

        // Fade out the animation
        alpha.animateTo(0f, animationSpec = tween(durationMillis = 1000))

        // Repeat the process
        while (true) {
            // Move to a new location on the screen
            val newX = Random.nextFloat() * (screenWidthPx - animationWidth)
            // With that example, newX falls in 0 to 120 px and newY in 0 to 960 px, so the whole
            // square stays on screen because offsets place its top-left corner.
            val newY = Random.nextFloat() * (screenHeightPx - animationHeight)

            // Snapping happens while alpha is still 0 after the fade-out, so the jump is not seen.
            launch { xPosition.snapTo(newX) }
            launch { yPosition.snapTo(newY) }

            // Fade in the animation
            alpha.animateTo(1f, animationSpec = tween(durationMillis = 1000))

            // Wait 10 seconds
            delay(10000)

            // Fade out the animation
            alpha.animateTo(0f, animationSpec = tween(durationMillis = 1000))
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        LottieAnimation(
            composition = composition,
            progress = progress,
            modifier = Modifier
                .size(with(density) { animationHeight.toDp() })
                .offset { IntOffset(xPosition.value.toInt(), yPosition.value.toInt()) }
                .alpha(alpha.value)
        )
    }
}
