/*
 * Plain holder for one point-of-interest row, with defaults for every field.
 */
package galriro.net.ais_tna.database

class PoiRow(
    var id: Long = 0L,
    var idName: String? = null,
    var poiName: String? = null,
    var description: String? = null,
    var stationType: Int = 0,
    var gpsx: Double = 0.0,
    var gpsy: Double = 0.0,
    var range: Int = 0
) {
    /**
     * Column names that PoiDao uses for both inserting and reading the pois table.
     */
    companion object {
        const val ID = "id"
        const val ID_NAME = "id_name"
        const val POI_NAME = "poi_name"
        const val DESCRIPTION = "description"
        const val STATION_TYPE = "station_type"
        const val GPSX = "gpsx"
        const val GPSY = "gpsy"
        const val RANGE = "range"
    }
}
