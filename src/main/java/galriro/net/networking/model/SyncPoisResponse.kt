package galriro.net.networking.model

import galriro.net.ais_tna.database.PoiRow

/** Odgovor servera za sinkronizaciju POI-ja. */
data class SyncPoisResponse(
    val msg: String,
    val success: Boolean,
    val data: List<PoiRow>
)
