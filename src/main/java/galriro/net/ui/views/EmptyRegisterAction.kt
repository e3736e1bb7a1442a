/*
 * A file-private singleton no-op callback, usable wherever a () -> Unit is expected.
 */
package galriro.net.ui.views

private object EmptyRegisterAction : () -> Unit {
    override fun invoke() {}
}
