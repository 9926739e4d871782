package com.galnodor.services.geocoding

import java.lang.reflect.Proxy
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class GeocodingClientTest {
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val asked = mutableListOf<HttpUrl>()

    @After
    fun stop() = server.shutdown()

    /** The Retrofit behind a service, with its client sending every request to [server] (the path kept). */
    private fun toServer(service: Any): Retrofit {
        val handler = Proxy.getInvocationHandler(service)
        val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }
            .apply { isAccessible = true }.get(handler) as Retrofit
        val client = (retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor(Interceptor { chain ->
            val url = chain.request().url().also { asked += it }
            chain.proceed(chain.request().newBuilder()
                .url(url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()).build())
        }).build()
        return retrofit.newBuilder().client(client).build()
    }

    @Test
    fun locationIqServiceAddsKeyFormatAndPackageHeader() {
        val service = GeocodingClient.createLocationIqService("chave-iq")
        val retrofit = toServer(service)
        assertEquals("https://api.locationiq.com/v1/", retrofit.baseUrl().toString())
        val client = retrofit.callFactory() as OkHttpClient
        assertEquals(listOf(12_000, 12_000, 12_000), listOf(client.connectTimeoutMillis(), client.readTimeoutMillis(), client.writeTimeoutMillis()))
        assertTrue(client.retryOnConnectionFailure() && client.followRedirects() && client.followSslRedirects())

        server.enqueue(MockResponse().setBody("""[{"place_id":"7","display_name":"Rua A, Centro","lat":"-23.5","lon":"-46.6"}]"""))
        server.enqueue(MockResponse().setBody("""{"place_id":"8","display_name":"Av. B","lat":"-22.9","lon":"-43.2"}"""))
        val api = retrofit.create(com.galnodor.services.api.GeocodeApi::class.java)
        val found = api.autocomplete("Rua A", "br", "-47,-24,-46,-23", 1, 5, "pt").execute().body()!!
        assertEquals("Rua A, Centro", found[0].displayName)
        assertEquals(-23.5, found[0].lat, 1e-9)
        assertEquals("Av. B", api.reverseGeocode(-22.9, -43.2).execute().body()!!.displayName)

        assertEquals("api.locationiq.com", asked[0].host())
        assertEquals("us1.locationiq.com", asked[1].host())
        val auto = server.takeRequest()
        assertEquals("com.galnodor.passageiro.debug", auto.getHeader("package"))
        with(auto.requestUrl!!) {
            assertEquals("/v1/autocomplete.php", encodedPath())
            assertEquals(listOf("Rua A", "br", "1", "5", "pt", "chave-iq", "json"),
                listOf("q", "countrycodes", "bounded", "limit", "accept-language", "key", "format").map { queryParameter(it) })
        }
        val reverse = server.takeRequest().requestUrl!!
        assertEquals("/v1/reverse.php", reverse.encodedPath())
        assertEquals(listOf("-22.9", "-43.2", "chave-iq", "json"), listOf("lat", "lon", "key", "format").map { reverse.queryParameter(it) })
    }

    @Test
    fun mapBoxServiceAddsTheAccessTokenOnly() {
        val retrofit = toServer(GeocodingClient.createMapBoxService("token-mb"))
        assertEquals("https://api.mapbox.com/geocoding/v5/", retrofit.baseUrl().toString())
        server.enqueue(MockResponse().setBody("""{"features":[{"text":"Centro","place_name":"Centro, São Paulo","center":[-46.6,-23.5]}]}"""))
        val found = retrofit.create(com.galnodor.services.api.MapBoxService::class.java).search("Centro", "br", "-46.6,-23.5", "pt", 3).execute().body()!!
        assertEquals("Centro, São Paulo", found.features[0].placeName)
        val sent = server.takeRequest()
        assertEquals("/geocoding/v5/mapbox.places/Centro.json", sent.requestUrl!!.encodedPath())
        assertEquals("token-mb", sent.requestUrl!!.queryParameter("access_token"))
        assertEquals("3", sent.requestUrl!!.queryParameter("limit"))
        assertNull(sent.getHeader("package"))
    }

    @Test
    fun packageHeaderOnlyWhenAsked() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        GeocodingClient.createClient().build().newCall(Request.Builder().url(server.url("/a")).build()).execute().close()
        GeocodingClient.createClient(false).build().newCall(Request.Builder().url(server.url("/b")).build()).execute().close()
        assertEquals("com.galnodor.passageiro.debug", server.takeRequest().getHeader("package"))
        assertNull(server.takeRequest().getHeader("package"))
    }
}
