/*
 * Shows the settings page as a Material 3 scaffold whose content is an XML layout inflated through
 * view binding, which holds a fragment container. The system back gesture and the app-bar arrow
 * both call the same onBackPressed callback, so the caller decides where navigation goes.
 * Snackbars are drawn from the passed host state, or from the default one.
 */
package galriro.net.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidViewBinding
import androidx.fragment.app.Fragment
import galriro.net.ais_tna.R
import galriro.net.ais_tna.databinding.SettingsFragmentLayoutBinding

/**
 * The default SnackbarHostState is constructed anew on every recomposition, so callers that show
 * snackbars should pass their own remembered instance.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    snackbarHostState: SnackbarHostState = SnackbarHostState(),
    onBackPressed: () -> Unit
){

    //NAZAD
    BackHandler { onBackPressed() }

    // The inner padding that Scaffold gives is applied to the bound view, so the inflated layout
    // starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(id = R.string.title_activity_settings)
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            onBackPressed()
                        }
                    ) { Icon(Icons.Default.ArrowBack, null) }
                },
                actions = {},
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState) { data ->
                Snackbar(data)
            }
        }
    ) { padding ->
        AndroidViewBinding(SettingsFragmentLayoutBinding::inflate, modifier = modifier.padding(padding)) {
            fragmentContainerView.getFragment<Fragment>()
        }
    }
}

@Preview(showBackground = true)
@Composable
fun SettingsScreen_Preview() {
    // The no-op callback means back actions do nothing in the preview, and the other parameters
    // take their defaults.
    SettingsScreen(
        onBackPressed = {}
    )
}
