/*
 * These Robolectric tests cover three parts of the models layer against the ParseServer test
 * backend, which is cleared before each test: RideManager's cached ride and driver, Ride's paged
 * history and field accessors, and Client's lookups, pinning, list fields and installation update.
 * Each test writes rows straight to the backend with the row helper and then reads them back
 * through the code under test. The RideManager test depends on the order of its calls, because
 * each lookup of a different ride id replaces the current ride and the last step makes the backend
 * unreachable.
 */
package com.galnodor.models

import android.os.Build
import android.os.Looper
import com.galnodor.core.RideManager
import com.parse.ParseGeoPoint
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseServer
import com.parse.ParseUser
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RideClientManagerTest {
    /**
     * Clearing the backend before each test stops fixed object ids such as mgrRide1 or cliAna from
     * clashing with rows left by an earlier test.
     */
    @Before
    fun reset() = ParseServer.reset()

    /**
     * Creates a row of the given class, with a chosen object id if one is given, puts each field
     * pair and saves it synchronously. The returned object is the saved instance, so later rows
     * can use it as a pointer.
     */
    private fun row(className: String, id: String? = null, vararg fields: Pair<String, Any>) =
        ParseObject.create(className).apply { id?.let { objectId = it }; fields.forEach { (k, v) -> put(k, v) }; save() }

    @Test
    fun rideManagerReusesTheCachedRideAndDriverUntilAnotherIdIsAsked() = runBlocking {
        val ana = row("Taxista", "mgrDrvAna", "nome" to "Ana", "placa" to "ABC1D23")
        val bia = row("Taxista", "mgrDrvBia", "nome" to "Bia", "placa" to "XYZ9K87")
        row("Corrida", "mgrRide1", "taxista" to ana)
        row("Corrida", "mgrRide2", "taxista" to ana)
        row("Corrida", "mgrRide3", "taxista" to bia)
        // RideManager comes from getInstance, so its cached ride and driver carry over from one
        // call to the next within this test.
        val manager = RideManager.getInstance()

        val first = manager.getRideById("mgrRide1")!!
        assertEquals("mgrRide1", first.objectId)
        // A second lookup of the same id returns the very same object. That object is also what
        // getCurrentRide reports.
        assertSame(first, manager.getRideById("mgrRide1"))
        assertSame(first, manager.getCurrentRide())
        val driver = manager.getDriverByRide("mgrRide1")!!
        assertEquals("Ana" to "ABC1D23", driver.name to driver.plate)

        // A different id yields a new Ride object. mgrRide2 still points at Ana, so the driver
        // object fetched for mgrRide1 comes back by identity.
        val second = manager.getRideById("mgrRide2")!!
        assertNotSame(first, second)
        assertSame(driver, manager.getDriverByRide("mgrRide2"))   // same driver: kept
        // Asking for the driver of mgrRide3 also makes mgrRide3 the current ride, as the next
        // assertion shows.
        assertEquals("Bia", manager.getDriverByRide("mgrRide3")!!.name)
        assertEquals("mgrRide3", manager.getCurrentRide()!!.objectId)

        // a ride with no driver yet, or one that cannot be fetched, has no driver
        row("Corrida", "mgrRide4")
        // mgrRide4 has no taxista pointer, so its driver lookup yields null.
        assertNull(manager.getDriverByRide("mgrRide4"))
        // mgrRide3 is loaded just before the backend goes unreachable. Asking for mgrRide1
        // therefore needs a fetch, and that failed fetch returns null rather than throwing.
        manager.getDriverByRide("mgrRide3")
        ParseServer.setReachable(false)
        assertNull(manager.getDriverByRide("mgrRide1"))
    }

    @Test
    fun historyPagesOfTenNewestWithADriverByIdAndDestination() = runBlocking {
        val client = row("Cliente", "histCli") as Client
        val other = row("Cliente", "histOther")
        val driver = row("Taxista", "histDrv")
        // Twelve rides with both client and driver are saved in order. The two rows after them,
        // one without a driver and one for another client, must be left out of the history.
        val rides = (0 until 12).map { row("Corrida", null, "cliente" to client, "taxista" to driver) }
        row("Corrida", null, "cliente" to client)
        row("Corrida", null, "cliente" to other, "taxista" to driver)

        // Offset 0 gives the ten newest, rides 11 down to 2. Offset 10 gives the remaining two,
        // rides 1 then 0, still newest first.
        assertEquals(rides.reversed().take(10).map { it.objectId }, Ride.getAllRides(0, client).map { it.objectId })
        assertEquals(listOf(rides[1].objectId, rides[0].objectId), Ride.getAllRides(10, client).map { it.objectId })

        val rating = row("Avaliacao", null, "nota" to 5)
        // destino_coordenadas is stored as a JSON array of pairs, and destinyPosition reads the
        // first pair, -23.55 and -46.63. Setting destinyPosition replaces that point, and the
        // getter then returns the new one.
        val stored = row("Corrida", null, "avaliacao" to rating, "taxista" to driver,
            "destino_coordenadas" to JSONArray("[[-23.55, -46.63], [-23.56, -46.64]]"), "preco_estimado" to "18.90")
        val ride = Ride.getById(stored.objectId)
        assertEquals(5, ride.rating!!.getInt("nota"))
        assertEquals("18.90", ride.estimatedPrice)
        assertEquals(-23.55 to -46.63, ride.destinyPosition!!.latitude to ride.destinyPosition!!.longitude)
        ride.destinyPosition = ParseGeoPoint(-23.60, -46.70)
        assertEquals(-23.60 to -46.70, ride.destinyPosition!!.latitude to ride.destinyPosition!!.longitude)
        assertEquals("histDrv", ride.driver!!.objectId)
    }

    @Test
    fun clientLookupsListsAndDeviceInfo() {
        // Signing up makes this user the current ParseUser. Client.getCurrent then finds cliAna
        // through its user pointer, skipping cliOther.
        val user = ParseUser().apply { username = "ana@x.com"; setPassword("segredo1") }
        user.signUp()
        row("Cliente", "cliOther", "nome" to "Outro")
        row("Cliente", "cliAna", "nome" to "Ana", "user" to user)
        assertEquals("cliAna", Client.getCurrent().objectId)
        assertEquals("Outro", Client.getWithId("cliOther").fetch<Client>().name)

        // cliOther and then cliAna are pinned under the same label. getPinnedClient returns
        // cliAna, and a second call returns null, so the first read leaves nothing pinned.
        Client.getWithId("cliOther").fetch<Client>().pin("cliente")
        val b = Client.getCurrent().apply { pin("cliente") }
        assertNull(b.wallet)
        assertEquals("cliAna", Client.getPinnedClient("cliente")!!.objectId)
        assertNull(Client.getPinnedClient("cliente"))

        // blkDrv is added twice, once as a saved row and once as a pointer without data. The saved
        // list still holds its id only once.
        b.addToBlackList(row("Taxista", "blkDrv"))
        b.addToBlackList(ParseObject.createWithoutData("Taxista", "blkDrv"))
        b.addToFavoriteDrivers(row("Taxista", "favDrv"))
        b.deviceToken = "token-fcm"
        b.updateDeviceInfoInstallation()
        // Draining the main looper lets any work posted by updateDeviceInfoInstallation run before
        // the saved rows are read.
        shadowOf(Looper.getMainLooper()).idle()

        val saved = ParseQuery.getQuery(Client::class.java).get("cliAna")
        assertEquals(listOf("blkDrv"), saved.getList<String>("blackList"))
        assertEquals(listOf("favDrv"), saved.getList<String>("favoriteDrivers"))
        // The client's installation pointer must lead to the current installation. That
        // installation carries the device token, the signed-up user and a deviceInfo JSON with the
        // model and SDK level.
        val installation = ParseQuery.getQuery<ParseObject>("_Installation").get(saved.getParseObject("installation")!!.objectId)
        assertEquals(ParseInstallation.getCurrentInstallation().objectId, installation.objectId)
        assertEquals("token-fcm", installation.getString("deviceToken"))
        assertEquals(user.objectId, installation.getParseObject("user")!!.objectId)
        with(installation.getJSONObject("deviceInfo")!!) {
            assertEquals(Build.MODEL, getString("model"))
            assertEquals(Build.VERSION.SDK_INT, getInt("android_version"))
        }
    }
}
