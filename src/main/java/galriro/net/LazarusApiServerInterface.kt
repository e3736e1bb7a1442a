/*
 * Builds and caches a Retrofit service that POSTs LazarusData to a server whose base URL is read
 * from encrypted preferences. getApiService creates the service lazily under a lock. It returns
 * null, and caches nothing, while no URL is saved, so a later call reads the preferences again.
 * updateApiServiceWithNewUrl swaps the cached instance directly, and every instance shares one
 * OkHttpClient.
 */
package galriro.net

import android.content.Context
import android.util.Log
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Interfejs za komunikaciju s Lazarus API na serveru.
 */
interface LazarusApiServerInterface {
    /**
     * Šalje podatke korisnika i njegov aktivni događaj na Lazarus server.
     * @param data Podaci o korisniku i događaju.
     * @return Odgovor servera.
     */
    @POST("./")
    suspend fun sendDataToLazarus(@Body data: LazarusData): Response<Unit>

    companion object {
        // Volatile so the unlocked first read in initializeServiceIfNeeded sees an instance
        // written under the lock or by updateApiServiceWithNewUrl.
        @Volatile
        private var lazarusRetrofitApiService: LazarusApiServerInterface? = null

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BODY level logs headers and full request and response bodies of every call made
            // through this client.
            level = HttpLoggingInterceptor.Level.BODY
        }

        // Connect timeout is 3 s and read and write timeouts are 2 s, for both the lazily built
        // and the replaced service.
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()

        /**
         * Vraća instancu LazarusApiServerInterface Retrofit servisa, ako je dostupna.
         */
        fun getApiService(context: Context): LazarusApiServerInterface? {
            return initializeServiceIfNeeded(context)
        }

        /**
         * Inicijalizira Retrofit instancu ako još nije kreirana.
         */
        private fun initializeServiceIfNeeded(context: Context): LazarusApiServerInterface? {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a service.
            return lazarusRetrofitApiService ?: synchronized(this) {
                lazarusRetrofitApiService ?: createApiService(context).also {
                    lazarusRetrofitApiService = it
                }
            }
        }

        /**
         * Kreira novu Retrofit instancu za Lazarus API.
         */
        private fun createApiService(context: Context): LazarusApiServerInterface? {
            val ezpozSharedPrefs = TnaApplication.encryptedSharedPreferences
            val savedUrl = ezpozSharedPrefs.getString(context.getString(R.string.PREF_KEY_SERVER_LAZARUS_URL), null)
            if (savedUrl == null) {
                Log.w("appdebug->", "createApiService: Adresa Lazarus servera nije postavljena, ApiService nije kreiran")
                return null
            }

            Log.d("appdebug->", "Creating Lazarus Retrofit with URL: $savedUrl")
            // The scalars converter comes first so plain String bodies go out as text, while other
            // types such as LazarusData fall through to Gson.
            return Retrofit.Builder()
                .baseUrl(savedUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(LazarusApiServerInterface::class.java)
        }

        /**
         * Ažurira Retrofit instancu za Lazarus API s novom URL adresom.
         */
        fun updateApiServiceWithNewUrl(newUrl: String, onSuccess: () -> Unit, onError: () -> Unit) {
            Log.d("RetrofitServiceManager", "Updating Retrofit Lazarus with new URL: $newUrl")
            if (!newUrl.endsWith("/")) {
                onError()
                return
            }

            return try {
                // Only the in-memory instance changes; newUrl is not written to preferences here.
                lazarusRetrofitApiService = Retrofit.Builder()
                    .baseUrl(newUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(LazarusApiServerInterface::class.java)
                onSuccess()
            } catch (e: IllegalArgumentException) {
                // baseUrl throws IllegalArgumentException for a URL it cannot parse, so onError
                // runs instead of onSuccess.
                Log.e("RetrofitServiceManager", "Invalid URL: $newUrl", e)
                onError()
            }
        }
    }
}
