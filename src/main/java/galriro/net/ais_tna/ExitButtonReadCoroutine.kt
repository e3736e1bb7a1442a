/*
 * Suspendable task that only asks the owning activity to open the door.
 */
package galriro.net.ais_tna

internal class ExitButtonReadCoroutine(val activity: MainActivity) {
    suspend fun run() {
        activity.openDoor()
    }
}
