/*
 * A single shared access object for the pois table, which it reaches through the
 * TnaSQLiteOpenHelper singleton. insert writes a list of PoiRow values inside one transaction and
 * can clear the table first. getAllPois reads every row back into PoiRow objects, using the column
 * names from PoiRow's companion.
 */
package galriro.net.ais_tna.database

import android.app.Application
import android.content.ContentValues

class PoiDao private constructor(val appContext: Application) {

    companion object {
        @Volatile
        private var instance: PoiDao? = null

        /**
         * Double-checked locking builds at most one instance. The Application from the first call
         * is kept, and arguments to later calls are ignored.
         */
        fun getInstance(appContext: Application): PoiDao =
            instance ?: synchronized(this) {
                instance ?: PoiDao(appContext).also { instance = it }
            }
    }

    /**
     * Because the delete and all the inserts share one transaction, an exception from any of them
     * rolls the whole batch back, including the delete. SQLiteDatabase.insert returns -1 on a
     * failed row instead of throwing, so such a row is skipped and the rest still commit.
     */
    fun insert(listOfPois: List<PoiRow>, withDelete: Boolean) {
        val db = TnaSQLiteOpenHelper.getInstance(appContext).writableDatabase
        db.beginTransaction()
        try {
            if (withDelete) db.delete("pois", null, null)
            for (poi in listOfPois) {
                val poiContentValues = ContentValues()
                poiContentValues.put(PoiRow.ID, poi.id)
                poiContentValues.put(PoiRow.ID_NAME, poi.idName)
                poiContentValues.put(PoiRow.POI_NAME, poi.poiName)
                poiContentValues.put(PoiRow.DESCRIPTION, poi.description)
                poiContentValues.put(PoiRow.STATION_TYPE, poi.stationType)
                poiContentValues.put(PoiRow.GPSX, poi.gpsx)
                poiContentValues.put(PoiRow.GPSY, poi.gpsy)
                poiContentValues.put(PoiRow.RANGE, poi.range)

                db.insert("pois", null, poiContentValues)
            }
            // Without this call, endTransaction rolls everything back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getAllPois(): List<PoiRow> {
        val listOfPois = ArrayList<PoiRow>()
        // The shared database stays open; only the cursor is closed.
        val db = TnaSQLiteOpenHelper.getInstance(appContext).readableDatabase
        val selectQuery = "SELECT * FROM pois"
        db.rawQuery(selectQuery, null).use {
            // For an empty table moveToFirst returns false and the method returns an empty list.
            if (it.moveToFirst()) do {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the table.
                val row = PoiRow(
                    it.getLong(it.getColumnIndexOrThrow(PoiRow.ID)),
                    it.getString(it.getColumnIndexOrThrow(PoiRow.ID_NAME)),
                    it.getString(it.getColumnIndexOrThrow(PoiRow.POI_NAME)),
                    it.getString(it.getColumnIndexOrThrow(PoiRow.DESCRIPTION)),
                    it.getInt(it.getColumnIndexOrThrow(PoiRow.STATION_TYPE)),
                    it.getDouble(it.getColumnIndexOrThrow(PoiRow.GPSX)),
                    it.getDouble(it.getColumnIndexOrThrow(PoiRow.GPSY)),
                    it.getInt(it.getColumnIndexOrThrow(PoiRow.RANGE)),
                )
                listOfPois.add(row)
            } while (it.moveToNext())
        }
        return listOfPois
    }

}
