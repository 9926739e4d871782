/*
 * Maps a Parse "Corrida" row to typed Kotlin properties, each reading or writing one stored field
 * by key. Setters drop null, so none of these properties can clear a field. The companion queries
 * run on the IO dispatcher and return rides either as paged history for one client or as a single
 * ride with its rating loaded.
 */
package com.galnodor.models

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@ParseClassName("Corrida")
class Ride: ParseObject() {

    var destiny: String?
        get() = getString("final_destino_texto")
        set(value) { if (value != null) put("final_destino_texto", value) }

    var destinyLatLng: JSONArray?
        get() = getJSONArray("final_coordenadas")
        set(value) { if (value != null) put("final_coordenadas", value) }

    val driver: ParseObject?
        get() = getParseObject("taxista")

    /**
     * A missing price yields an empty string rather than null.
     */
    val estimatedPrice: String
        get() = getString("preco_estimado") ?: ""

    var methodPayment: ParseObject?
        get() = getParseObject("metodo_pagamento")
        set(value) {  if (value != null) put("metodo_pagamento", value) }

    var origin: String?
        get() = getString("origem")
        set(value) { if (value != null) put("origem", value) }

    var originGeoPoint: ParseGeoPoint?
        get() = getParseGeoPoint("origemGeoPoint")
        set(value) { if (value != null) put("origemGeoPoint", value) }

    var rating: ParseObject?
        get() = getParseObject("avaliacao")
        set(value) { if (value != null) put("avaliacao", value) }

    /**
     * fetchIfNeeded loads the related service's data when only a pointer is held, so reading this
     * property may block on the network.
     */
    val service: ParseObject?
        get() = getParseObject("servico")?.fetchIfNeeded()

    // Reads the first [latitude, longitude] pair of the stored coordinate array
    var destinyPosition: ParseGeoPoint?
        get() {
            // Stays null when the key is absent, the array is empty or an entry is not numeric,
            // because the catch swallows the error.
            var pos: ParseGeoPoint? = null
            try {
                val jsonArray = getJSONArray("destino_coordenadas")
                if (jsonArray != null) {
                    val firstCoordinate = jsonArray.getJSONArray(0)
                    if (firstCoordinate != null) {
                        // Index 0 is latitude and index 1 is longitude, which matches the nested
                        // [[lat, lng]] list the setter writes.
                        pos = ParseGeoPoint(firstCoordinate.getDouble(0), firstCoordinate.getDouble(1))
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return pos
        }
        set(value) { if (value != null) put("destino_coordenadas", listOf(listOf(value.latitude, value.longitude))) }

    var status: ParseObject?
        get() = getParseObject("status")
        set(value) { if (value != null) put("status", value) }

    var total: Number?
        get() = getNumber("total")

        set(value) { if (value != null) put("total", value) }

    companion object {
        suspend fun getAllRides(
            skipRides: Int = 0,
            client: Client
        ) = withContext(Dispatchers.IO) {
            val query = ParseQuery.getQuery(Ride::class.java)
            query.orderByDescending("createdAt")
            query.whereEqualTo("cliente", client)
            // Only rides that already have a driver assigned are returned.
            query.whereExists("taxista")
            query.limit = 10
            // Pages hold ten rides, so skipRides 20 returns the 21st to 30th newest rides.
            query.skip = skipRides
            query.find()

        }

        suspend fun getById(id: String) = withContext(Dispatchers.IO) {
            val query = ParseQuery.getQuery(Ride::class.java)
            query.whereEqualTo("objectId", id)
            // Loads the rating object in the same response, so rating is populated without a
            // second fetch.
            query.include("avaliacao")
            query.first
        }
    }
}
