package androidx.compose.ui.viewinterop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding

/**
 * Stand-in for Compose's ui-viewbinding AndroidViewBinding, which the registries here do not serve:
 * inflates the binding inside an AndroidView and runs update on it. Fragments that the layout's
 * FragmentContainerViews added are removed when it leaves the composition, so it can be shown again.
 */
@Composable
fun <T : ViewBinding> AndroidViewBinding(
    factory: (inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) -> T,
    modifier: Modifier = Modifier,
    update: T.() -> Unit = {}
) {
    val context = LocalContext.current
    val binding = remember { mutableStateOf<T?>(null) }
    AndroidView(
        factory = { ctx -> factory(LayoutInflater.from(ctx), FrameLayout(ctx), false).also { binding.value = it }.root },
        modifier = modifier,
        update = { binding.value?.update() }
    )
    DisposableEffect(Unit) {
        onDispose {
            val fragmentManager = (context as? FragmentActivity)?.supportFragmentManager ?: return@onDispose
            binding.value?.root?.let { containers(it) }?.forEach { container ->
                fragmentManager.findFragmentById(container.id)?.let {
                    fragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
                }
            }
        }
    }
}

private fun containers(view: View): List<FragmentContainerView> = when (view) {
    is FragmentContainerView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { containers(view.getChildAt(it)) }
    else -> emptyList()
}
