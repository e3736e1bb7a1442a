/*
 * A no-argument function object that flips the captured visibility flag through its setter.
 */
package galriro.net.ui.views

private class PinVisibilityToggle(
    private val setPinVisibility: (Boolean) -> Unit,
    private val pinVisibilityState: Boolean
):()->Unit {
    override fun invoke() {
        setPinVisibility(!pinVisibilityState)
    }
}
