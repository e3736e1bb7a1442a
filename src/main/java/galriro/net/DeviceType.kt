/*
 * Lists known device kinds with four identifying strings, and finds one case-insensitively by
 * manufacturer, display text or device type.
 */
package galriro.net

enum class DeviceType(val manufacturer:String, val textForDisplay:String, val model:String, val deviceType:String) {
    GENERIC("Unknown", "Generic", "Generic", "Generic"),
    HF_X05("Proline", "HF-X05","HF-X05", "HF-X05"),
    TELPO("rockchip", "TELPO","F2", "rk3399_all")
    ;
    companion object {
        fun fromManufacturer(manufacturer: String): DeviceType? {
            // Returns the first match or null; for example "ROCKCHIP" finds TELPO.
            return entries.find { it.manufacturer.equals(manufacturer, ignoreCase = true) }
        }

        fun fromModel(model: String): DeviceType? {
            // Compares against textForDisplay, not model: "telpo" returns TELPO, while "F2"
            // returns null.
            return entries.find { it.textForDisplay.equals(model, ignoreCase = true) }
        }

        fun fromDeviceType(deviceType: String): DeviceType? {
            return entries.find { it.deviceType.equals(deviceType, ignoreCase = true) }
        }
    }
}
