/*
 * Builds Retrofit services for the LocationIQ and Mapbox geocoding APIs on top of OkHttp.
 * createClient prepares an uncached builder with 12-second timeouts, an optional package header
 * and, on old Android versions, TLS 1.2. createLocationIqService extends that builder with key and
 * format query parameters, while createMapBoxService only appends access_token. Both base URLs end
 * in a slash, which Retrofit requires for relative endpoint paths.
 */
package com.galnodor.services.geocoding

import android.os.Build
import android.util.Log
import com.galnodor.core.TlsSocketFactory
import com.galnodor.services.api.GeocodeApi
import com.galnodor.services.api.MapBoxService
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlin.jvm.JvmStatic
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.TlsVersion
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client for create Services
 */
object GeocodingClient {
    private val TAG = "RetrofitClient"

    private val LOCATION_IQ_BASE_URL = "https://api.locationiq.com/v1/"
    private val MAP_BOX_BASE_URL = "https://api.mapbox.com/geocoding/v5/"

    /**
     * Any packageOn other than true, including null, leaves out the package header. The builder is
     * returned unbuilt, so callers can still add interceptors.
     */
    @JvmStatic
    fun createClient(packageOn: Boolean? = true): OkHttpClient.Builder {
        val client =
            OkHttpClient.Builder().retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .cache(null)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
        if (packageOn == true) client.addInterceptor(PackageHeaderInterceptor)
        return enableTls12(client)
    }

    private fun enableTls12(client: OkHttpClient.Builder): OkHttpClient.Builder {
        // Runs only on API levels 16 through 21 inclusive. Any exception is logged, and the
        // builder is still returned.
        if (Build.VERSION.SDK_INT in 16..21) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null)
                client.sslSocketFactory(TlsSocketFactory(sc.socketFactory))

                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()

                // The list holds a TLS 1.2-only modern spec and the compatible TLS spec, plus
                // cleartext so plain http URLs remain allowed.
                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                client.connectionSpecs(specs)

            } catch (exc: Exception) {
                Log.e(TAG, "Error while setting TLS 1.2", exc)
            }

        }
        return client
    }

    object PackageHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // addHeader appends rather than replaces, so a request that already has a package
            // header ends up carrying both values.
            return chain.proceed(request.newBuilder()
                .addHeader(
                    "package",
                    "com.galnodor.passageiro.debug"
                ).build())
        }
    }

    class AccessTokenInterceptor(private val token: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // addQueryParameter appends, so a URL that already has access_token gets a second one.
            val newUrl = request.url().newBuilder()
                .addQueryParameter("access_token", token)
                .build()
            val newRequest = request.newBuilder()
                .url(newUrl)
                .build()
            return chain.proceed(newRequest)
        }
    }

    @JvmStatic
    fun createLocationIqService(locationToken: String?): GeocodeApi {
        val okHttp = createClient()

        // Added after createClient's package interceptor, so it runs later in the chain. Every
        // LocationIQ request gets key and format=json appended.
        okHttp.addInterceptor(object : Interceptor{
            override fun intercept(chain: Interceptor.Chain): Response {
                val newUrl = chain.request().url().newBuilder()
                    .addQueryParameter("key", locationToken)
                    .addQueryParameter("format", "json")
                    .build()
                val newRequest = chain.request().newBuilder()
                    .url(newUrl)
                    .build()
                return chain.proceed(newRequest)
            }
        })


        val retrofit = Retrofit.Builder()
            .baseUrl(LOCATION_IQ_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttp.build())
            .build()
        return retrofit.create(GeocodeApi::class.java)
    }

    fun createMapBoxService(token: String): MapBoxService {
        // A bare builder: none of createClient's timeouts, package header or TLS changes apply to
        // Mapbox requests.
        val okHttp = OkHttpClient.Builder()

        okHttp.addInterceptor(AccessTokenInterceptor(token))

        val retrofit = Retrofit.Builder()
            .baseUrl(MAP_BOX_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttp.build())
            .build()
        return retrofit.create(MapBoxService::class.java)
    }
}
