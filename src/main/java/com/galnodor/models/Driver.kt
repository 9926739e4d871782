package com.galnodor.models

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The driver row ("Taxista") that a ride's "taxista" pointer names. A null value given to a
 * setter removes the field.
 */
@ParseClassName("Taxista")
class Driver : ParseObject() {

    private fun set(key: String, value: Any?) {
        if (value == null) remove(key) else put(key, value)
    }

    var name: String?
        get() = getString("nome")
        set(value) = set("nome", value)

    var phone: String?
        get() = getString("celular")
        set(value) = set("celular", value)

    var plate: String?
        get() = getString("placa")
        set(value) = set("placa", value)

    var model: String?
        get() = getString("modeloMoto")
        set(value) = set("modeloMoto", value)

    var color: String?
        get() = getString("cor_carro")
        set(value) = set("cor_carro", value)

    /** The vehicle as shown to the passenger: model and colour. */
    val vehicle: String?
        get() = listOfNotNull(model, color).filter { it.isNotBlank() }
            .joinToString(" ").ifEmpty { null }

    /** The photo's URL: the stored one, else the URL of the "foto" file. */
    var photoUrl: String?
        get() = getString("fotoUrl") ?: getParseFile("foto")?.url
        set(value) = set("fotoUrl", value)

    val permit: String?
        get() = getString("numero_alvara")

    val location: ParseGeoPoint?
        get() = getParseGeoPoint("localizacao")

    companion object {
        /** The driver row with this objectId (blocking query run on the IO dispatcher). */
        suspend fun getById(id: String): Driver? = withContext(Dispatchers.IO) {
            ParseQuery.getQuery(Driver::class.java).get(id)
        }
    }
}
