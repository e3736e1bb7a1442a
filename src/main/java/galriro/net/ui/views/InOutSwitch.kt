/*
 * Draws a two-state slider: a round knob inside a pill-shaped row that the user can drag or tap
 * between an Out position at the left edge and an In position toward the right. An
 * AnchoredDraggableState holds the knob's offset and settled value. The row's measured size,
 * captured after layout, sets the anchors. The caller's inOutState is pushed into that state
 * whenever it changes. New values go back to the caller through confirmValueChange on drags and
 * through the click handler on taps, and the row's background image follows the current value.
 */
package galriro.net.ui.views

import android.util.Log
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.spring
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.gestures.snapTo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import galriro.net.UserModeInOutState
import galriro.net.ais_tna.R
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InOutSwitch(
    modifier: Modifier = Modifier,
    circleButtonPadding: Dp,
    @DrawableRes backgroundInResource: Int,
    @DrawableRes backgroundOutResource: Int,
    @DrawableRes circleBackgroundInResource: Int,
    @DrawableRes circleBackgroundOutResource: Int,
    inOutState: UserModeInOutState,
    onInOutStateChanged: (UserModeInOutState) -> Unit)
{
    val density = LocalDensity.current

    // Starts at Size.Zero, so until the first layout pass both anchors sit at 0 and the knob has
    // no room to move; onGloballyPositioned fills in the real size.
    val sizePx = remember { mutableStateOf(Size.Zero) }
    val decayAnimationSpec = rememberSplineBasedDecay<Float>()
    // Only the result from the first composition reaches the state, because the state below is
    // remembered without keys; later anchor changes go through updateAnchors in
    // onGloballyPositioned.
    val dragAnchors = remember(sizePx.value) {
        DraggableAnchors {
            UserModeInOutState.Out at with(density) { 0.dp.toPx() }
            UserModeInOutState.In at sizePx.value.width
        }
    }

    // A drag released past half the distance between anchors settles on the far one; with anchors
    // at 0 and 300 px, a release at 160 px from Out lands on In. A fling faster than 125 dp per
    // second, converted to px, moves to the next anchor whatever the position. confirmValueChange
    // forwards each proposed value to the caller and always accepts it.
    val state = remember {
        AnchoredDraggableState(
            initialValue = inOutState,
            anchors = dragAnchors,
            positionalThreshold = { distance: Float -> distance * 0.5f },
            velocityThreshold = { with(density) { 125.dp.toPx() } },
            snapAnimationSpec = spring(
                dampingRatio = 0.75f,
                stiffness = 1500f,
            ),
            decayAnimationSpec = decayAnimationSpec,
            confirmValueChange = { newState ->
                onInOutStateChanged(newState)
                true
            })
    }

    // Restarts whenever the caller passes a new inOutState and jumps there without animation; the
    // check skips the snap when the state already holds that value, for example after a drag the
    // caller echoed back.
    LaunchedEffect(key1 = inOutState) {
        if (state.currentValue != inOutState) {
            state.snapTo(inOutState)
        }
    }

    // These logs run on every recomposition, not only when the value changes.
    Log.d("appdebug->", "InOutSwitch: recomposing with inOutState ${inOutState}")
    Log.d("appdebug->", "InOutSwitch: recomposing with state.currentValue ${state.currentValue}")

    val scope = rememberCoroutineScope()

    // Both painters are resolved on every composition so the paint modifier can swap between them
    // as soon as currentValue flips.
    val backgroundOutPainter = painterResource(id = backgroundOutResource)
    val backgroundInPainter = painterResource(id = backgroundInResource)

    Row(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                sizePx.value = coordinates.size.toSize()
                // the knob travels the full width minus its own diameter, and stays at the
                // caller's value rather than at the anchor nearest to its old offset
                state.updateAnchors(DraggableAnchors {
                    UserModeInOutState.Out at with(density) { 0.dp.toPx() }
                    // For a 400 by 100 px row this puts In at 300 px, so the 100 px knob ends
                    // flush with the right edge.
                    UserModeInOutState.In at sizePx.value.width - sizePx.value.height
                }, inOutState)
            }
            .clip(RoundedCornerShape(sizePx.value.height))
            .background(Color.Transparent)
            .paint(
                painter = if (state.currentValue == UserModeInOutState.Out) backgroundOutPainter else backgroundInPainter,
                contentScale = ContentScale.Crop
            )
            .clickable {
                // Toggles to the opposite anchor using the state's snap spring; the launch ties
                // the animation to this composable's lifetime.
                scope.launch {
                    if (state.currentValue == UserModeInOutState.Out) {
                        state.animateTo(UserModeInOutState.In)
                    } else {
                        state.animateTo(UserModeInOutState.Out)
                    }
                    // animateTo does not ask confirmValueChange, so the caller is told here
                    onInOutStateChanged(state.currentValue)
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // requireOffset throws while the offset is uninitialised, before anchors exist;
        // runCatching turns that into null so the knob is laid out at the row's start with no
        // offset.
        val offset = runCatching { state.requireOffset().roundToInt() }.getOrNull()
        Box(
            modifier = Modifier
                .then(
                    if (offset != null) {
                        Modifier.offset { IntOffset(offset, 0) }
                    } else {
                        Modifier
                    }
                )
                .anchoredDraggable(
                    state = state,
                    orientation = Orientation.Horizontal,
                )
                .size(with(LocalDensity.current) { sizePx.value.height.toDp() })
                .padding(circleButtonPadding)
                .clip(RoundedCornerShape(50))
                .border(2.dp, Color.White, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,

            ) {
            // The icon is half the row height, so a 100 dp tall row gets a 50 dp icon centred in
            // the knob.
            Icon(
                imageVector = Icons.Default.Swipe,
                contentDescription = "Account Circle Icon",
                modifier = Modifier.size(with(LocalDensity.current) { sizePx.value.height.toDp() } / 2),
                tint = Color.White
            )
        }
    }
}

/**
 * Renders the switch at 400 by 100 dp in the In position with a no-op callback.
 */
@Preview
@Composable
fun CustomSwitchPreview() {
    InOutSwitch(
        modifier = Modifier.size(400.dp, 100.dp),
        circleButtonPadding = 4.dp,
        backgroundInResource = R.drawable.mn_check_in,
        backgroundOutResource = R.drawable.mn_check_out,
        circleBackgroundInResource = R.drawable.ic_launcher,
        circleBackgroundOutResource = R.drawable.ic_launcher,
        inOutState = UserModeInOutState.In,
        onInOutStateChanged = {})
}
