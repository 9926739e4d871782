/*
 * Client maps a Parse "Cliente" record onto typed Kotlin properties. Each getter reads one column,
 * and most setters write only when given a non-null value, so assigning null leaves the stored
 * value unchanged; photoLocal is the exception and removes its key instead. The rating and
 * rideFinished values are derived from the "avaliacao" JSON column. updateDeviceInfoInstallation
 * writes device details, the device token and the current user onto the current installation, and
 * only after that save succeeds does it link the installation to this client and save the client.
 * Companion helpers fetch the current user's client, build an id-only reference, or take a client
 * out of a local pin.
 */
package com.galnodor.models

import android.os.Build
import android.util.Log
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

@ParseClassName("Cliente")
class Client : ParseObject() {

    var user: ParseUser?
        get() = getParseUser("user")
        set(value) {
            value?.let { put("user", it) }
        }

    var wallet: Wallet?
        get() = getParseObject("wallet") as Wallet?
        set(value) {
            value?.let { put("wallet", it) }
        }

    /**
     * Parse's getBoolean yields false for a missing column, so an unset client reads as not
     * approved.
     */
    var approved: Boolean
        get() = getBoolean("aprovado")
        set(value) {
            put("aprovado", value)
        }

    var birthDate: Date?
        get() = getDate("birthDate")
        set(value) {
            value?.let { put("birthDate", it) }
        }

    /**
     * The getter copies the stored list into a new ArrayList, or returns an empty one when the
     * column is absent. Adding to or removing from the result stores nothing until the list is
     * assigned back through the setter.
     */
    var cards: ArrayList<HashMap<String, Any>>
        get() {
            val cardsList = getList<HashMap<String, Any>>("cards")
            return if (cardsList != null) ArrayList(cardsList) else ArrayList()
        }
        set(value) {
            put("cards", value)
        }

    var center: ParseObject?
        get() = getParseObject("central")
        set(value) {
            value?.let { put("central", it) }
        }

    var city: ParseObject?
        get() = getParseObject("cidade")
        set(value) {
            value?.let { put("cidade", it) }
        }

    var company: ParseObject?
        get() = getParseObject("empresa")
        set(value) {
            value?.let { put("empresa", it) }
        }

    var cpf: String?
        get() = getString("cpf")
        set(value) {
            value?.let { put("cpf", it) }
        }

    var deviceToken: String?
        get() = getString("device_token")
        set(value) {
            value?.let { put("device_token", it) }
        }

    var driverId: String?
        get() = getString("taxistaId")
        set(value) {
            value?.let { put("taxistaId", it) }
        }

    var email: String?
        get() = getString("email")
        set(value) {
            value?.let { put("email", it) }
        }

    var gender: String?
        get() = getString("gender")
        set(value) {
            value?.let { put("gender", it) }
        }

    /**
     * getBoolean never returns null, so this getter yields false rather than null when the column
     * is unset.
     */
    var hidePhone: Boolean?
        get() = getBoolean("esconder_celular")
        set(value) {
            value?.let { put("esconder_celular", it) }
        }

    var lastRideId: String?
        get() = getString("lastRideId")
        set(value) {
            value?.let { put("lastRideId", it) }
        }

    var motherName: String?
        get() = getString("motherName")
        set(value) {
            value?.let { put("motherName", it) }
        }

    var name: String?
        get() = getString("nome")
        set(value) {
            value?.let { put("nome", it) }
        }

    var phone: String?
        get() = getString("telefone")
        set(value) {
            value?.let { put("telefone", it) }
        }

    /**
     * Unlike the other setters, null here clears the key, so a previously stored photo does not
     * linger.
     */
    var photoLocal: ByteArray?
        get() = getBytes(PHOTO_KEY_NAME)
        set(value) {
            if (value == null) {
                remove(PHOTO_KEY_NAME)
            } else {
                put(PHOTO_KEY_NAME, value)
            }
        }

    var profilePhoto: ParseFile?
        get() = getParseFile("foto_thumbnail")
        set(value) {
            value?.let { put("foto_thumbnail", it) }
        }

    var smsVerification: Boolean?
        get() = getBoolean("verificacao_sms")
        set(value) {
            value?.let { put("verificacao_sms", it) }
        }

    /**
     * A missing column returns a new empty JSONObject that is not attached to the record, so any
     * edits to it must be assigned back to be saved.
     */
    var terms: JSONObject
        get() = getJSONObject("terms") ?: JSONObject()
        set(value) {
            put("terms", value)
        }

    val rating: String?
        get() {
            // Absent or JSON-null "average" and a missing "avaliacao" object all read as "0". A
            // number is converted to text, so {"average":4.5} gives "4.5".
            ratingObj?.let { ratingJson ->
                return if (!ratingJson.isNull("average")) ratingJson.getString("average") else "0"
            }
            return "0"
        }

    val rideFinished: String?
        get() {
            ratingObj?.let { ratingJson ->
                return if (!ratingJson.isNull("finished")) ratingJson.getString("finished") else "0"
            }
            return "0"
        }

    val ratingObj: JSONObject?
        get() = getJSONObject("avaliacao")

    // Reads always return the device's current installation; writes store it on the client.
    private var installation: ParseObject
        get() = ParseInstallation.getCurrentInstallation()
        set(value) {
            put("installation", value)
        }

    fun addToBlackList(driver: ParseObject) {
        // addUnique appends the id only if the array does not already hold it, and the change
        // stays local until the client is saved.
        addUnique("blackList", driver.objectId)
    }

    fun addToFavoriteDrivers(driver: ParseObject) {
        addUnique("favoriteDrivers", driver.objectId)
    }

    fun updateDeviceInfoInstallation() {
        Log.d(TAG, "updateDeviceInfoInstallation: ")
        try {
            val deviceInfo = JSONObject()
            deviceInfo.put("android_version", Build.VERSION.SDK_INT)
            deviceInfo.put("manufacturer", Build.MANUFACTURER)
            deviceInfo.put("model", Build.MODEL)
            // The token is set on the installation before the other fields, so it goes out in the
            // same save.
            val installation =
                ParseInstallation.getCurrentInstallation().apply {
                    setDeviceToken(this@Client.deviceToken)
                }
            installation.put("deviceInfo", deviceInfo)
            installation.put("user", ParseUser.getCurrentUser())
            installation.saveInBackground { e ->
                if (e == null) {
                    // This runs only when the installation save reported no error. The setter
                    // stores the installation in the "installation" column, and saveInBackground
                    // then persists that link along with any other pending client changes.
                    this@Client.installation = ParseInstallation.getCurrentInstallation()
                    Log.d(TAG, "updateInstallation: done: success")
                    this@Client.saveInBackground()
                } else {
                    Log.d(TAG, "updateInstallation: done: failure")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {

        private const val PHOTO_KEY_NAME = "PHOTO_KEY"
        private const val TAG = "Client"

        val genderList = listOf("Masculino", "Feminino", "Outro", "Prefiro não informar")

        @Throws(ParseException::class)
        fun getCurrent(): Client {
            // This query runs synchronously on the calling thread, and first throws ParseException
            // when no client matches the current user.
            return ParseQuery.getQuery(Client::class.java)
                .whereEqualTo("user", ParseUser.getCurrentUser())
                .first
        }

        fun getWithId(id: String): Client {
            // The returned object holds only its id; its other fields read as empty until it is
            // fetched.
            return ParseObject.createWithoutData("Cliente", id) as Client
        }

        // Returns the last client pinned under the key; every client found is unpinned from the key.
        @Throws(ParseException::class)
        fun getPinnedClient(key: String): Client? {
            val query = ParseQuery.getQuery(Client::class.java)
            // The query reads the local datastore under the pin name, and a null result returns
            // null without unpinning anything.
            val clients: MutableList<Client> = query.fromPin(key).find() ?: return null
            var client: Client? = null
            for (pinned in clients) {
                // The last element of the query result is the one returned; every match is
                // unpinned from this key.
                if (pinned == clients.last()) {
                    client = pinned
                }
                pinned.unpin(key)
            }
            return client
        }
    }
}
