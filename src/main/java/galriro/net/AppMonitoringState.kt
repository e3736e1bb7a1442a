/*
 * Names the states the app can report, each paired with its own flag string.
 */
package galriro.net

enum class AppMonitoringState(val flag: String) {

    /**
     * Each flag is distinct, so a flag identifies exactly one state.
     */
    ALL_OK("FLAG0000"),
    APP_STARTED("FLAG0001"),
    APP_VERSION_UPDATED("FLAG0002"),

    NETWORK_ERROR("FLAG0003"),

    SYNC_SUCCESS("FLAG0004"),
    SYNC_FAILED("FLAG0005"),

    BATTERY_POWERED("FLAG0006"),
    EXTERNAL_POWERED("FLAG0007"),

    EXIT_BUTTON_PRESSED("FLAG0008"),
    ;
}
