/*
 * Defines the app's colours as Compose properties read from colour resources, and a light Material
 * 3 theme built from them.
 */
package galriro.net.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import galriro.net.ais_tna.R

// The app's colours, read from res/values/colors.xml.
val AppGreen: Color @Composable get() = colorResource(R.color.AppGreen)
/**
 * Each getter is composable, so it resolves its resource on every read and can be used only inside
 * a composition.
 */
val appRedColor: Color @Composable get() = colorResource(R.color.AppRedColor)
val backgroundColor: Color @Composable get() = colorResource(R.color.BackgroundColor)
val onBackgroundColor: Color @Composable get() = colorResource(R.color.OnBackgroundColor)
val grayBackgroundColor: Color @Composable get() = colorResource(R.color.GrayBackgroundColor)
val disabledComponentColor: Color @Composable get() = colorResource(R.color.DisabledComponentColor)

/** Material 3 theme in the app's colours. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built, whatever the system's dark mode is. Scheme colours that are
    // not set here keep the Material 3 light defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.PrimaryColor),
            onPrimary = colorResource(R.color.OnPrimaryColor),
            secondary = colorResource(R.color.SecondaryColor),
            onSecondary = colorResource(R.color.OnSecondaryColor),
            background = backgroundColor,
            onBackground = onBackgroundColor,
            surface = colorResource(R.color.SurfaceColor),
            onSurface = colorResource(R.color.OnSurfaceColor),
            error = colorResource(R.color.ErrorColor),
            onError = colorResource(R.color.OnErrorColor)
        ),
        content = content
    )
}
