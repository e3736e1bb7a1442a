/*
 * Declares the Retrofit API for an Android client that talks to a single PHP endpoint. Every call
 * except the event upload sends form fields, and the "action" value picks the server operation.
 * The companion object builds the service lazily from a server URL kept in encrypted preferences
 * and shares that one instance. It can replace the instance once a new URL passes a format check
 * and a HEAD ping; that check runs on the IO dispatcher and reports back on the main thread. The
 * nested interceptors log response bodies in chunks or answer matching actions with canned JSON
 * without touching the network.
 */
package galriro.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import galriro.net.ais_tna.R
import galriro.net.ais_tna.SendEventData
import galriro.net.ais_tna.TnaApplication
import galriro.net.networking.model.LoginResponse
import galriro.net.networking.model.RegisterUserResponse
import galriro.net.networking.model.RequestPasswordResponse
import galriro.net.networking.model.SendEventsToServerResponse
import galriro.net.networking.model.SyncAccessRightsResponse
import galriro.net.networking.model.SyncPoisResponse
import galriro.net.networking.model.SyncUserResponse
import galriro.net.utility.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * All methods are suspend functions returning retrofit2.Response, so a non-2xx status does not
 * throw; callers must check isSuccessful or the code before reading body(), which can be null.
 * Each form method expects its matching action constant from the companion as the first argument.
 */
interface TnaAPIServerInterface {

    /**
     * Pass LOGIN_ACTION and SENDER_ANDROID here. The password goes out as a plain form field, so
     * the transport of the configured base URL decides how it travels.
     */
    @FormUrlEncoded
    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun loginUser(@Field("action") action: String,
                          @Field("email") email: String,
                          @Field("password") password: String,
                          @Field("organisation") organisation: String,
                          @Field("imei") imei: String,
                          @Field("sender") sender: String): Response<LoginResponse>


    /**
     * Uses "username" rather than "email" as the identifying field, unlike loginUser.
     */
    @FormUrlEncoded
    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun requestNewPassword(@Field("action") action: String,
                                   @Field("username") username: String,
                                   @Field("organisation") organisation: String
                                      ): Response<RequestPasswordResponse>


    /**
     * Sends both "username" and "email"; pair it with REGISTER_ACTION and SENDER_ANDROID.
     */
    @FormUrlEncoded
    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun registerUser(@Field("action") action: String,
                             @Field("username") username: String,
                             @Field("email") email: String,
                             @Field("password") password: String,
                             @Field("organisation") organisation: String,
                             @Field("sender") sender: String): Response<RegisterUserResponse>

    /**
     * Pair with SYNCHRONIZE_POIS_ACTION; the organisation is the only filter sent.
     */
    @FormUrlEncoded
    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun syncPOIs(@Field("action") action: String,
                         @Field("organisation") organisation: String): Response<SyncPoisResponse>


    /**
     * Pair with SYNCHRONIZE_USERS_ACTION. badMockedSyncUsersResponse below mirrors the shape this
     * call expects.
     */
    @FormUrlEncoded
    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun synchronizeUsers(@Field("action") action: String,
                                 @Field("organisation") organisation: String): Response<SyncUserResponse>

    /**
     * Pair with SYNCHRONIZE_ACCESS_RIGHTS_ACTION. Besides the organisation, it sends the device
     * identifier and work mode; mockAccessRightsJson mirrors the shape of the reply.
     */
    @FormUrlEncoded
    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun syncAccessRights(@Field("action") action: String,
                                 @Field("organisation") organisation: String,
                                 @Field("imei") imei :String,
                                 @Field("work_mode") workMode :String): Response<SyncAccessRightsResponse>

    @POST("tna_kostolomac/sadmin/ajax/androidApi.php")
    suspend fun sendEventsToServer(@Body requestData: SendEventData): Response<SendEventsToServerResponse>

    /**
     * Holds the shared service instance, the OkHttp client it uses, the action names the server
     * understands, and the URL switching and ping helpers.
     */
    companion object {
        // @Volatile makes a write from one thread visible to the unlocked read in
        // initializeServiceIfNeeded on other threads.
        @Volatile
        private var tnaRetrofitApiService: TnaAPIServerInterface? = null
        // HEADERS level logs request and response lines plus headers but not bodies.
        private val interceptor =
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS }
        // Shared by every Retrofit instance built here, including ones made after a URL change, so
        // the logging setup survives a switch. pingServer builds its own client instead.
        val client = OkHttpClient.Builder().addInterceptor(interceptor)
            .build()

        // These strings are sent verbatim as the "action" form field and must match what the
        // server expects. They are also the keys MockedResponse looks up.
        const val LOGIN_ACTION = "login"
        const val REQUEST_NEW_PASS_ACTION = "request_new_pass"
        const val REGISTER_ACTION = "register"
        const val SYNCHRONIZE_USERS_ACTION = "synchronize"
        const val SYNCHRONIZE_POIS_ACTION = "get_pois"
        const val SYNCHRONIZE_ACCESS_RIGHTS_ACTION = "sync_access_rights"

        const val SENDER_ANDROID = "android"


        // Entry point for callers: returns the cached service, building it from stored preferences
        // on first use.
        fun getApiService(context: Context) =
            initializeServiceIfNeeded(context)

        // Double-checked locking. The first read skips the lock once an instance exists. The
        // second read inside synchronized stops two threads that both saw null from each building
        // a service.
        private fun initializeServiceIfNeeded(context: Context): TnaAPIServerInterface {
            return tnaRetrofitApiService ?: synchronized(this) {
                tnaRetrofitApiService ?: createApiService(context).also { tnaRetrofitApiService = it }
            }
        }

        // Only the first build reads the URL from preferences. Later preference changes take
        // effect only through updateApiServiceWithNewUrl, or once the cached instance is gone.
        private fun createApiService(context: Context): TnaAPIServerInterface {

            // getString returns the default when the key is absent. The elvis still covers a null
            // return, so baseUrl is non-null below.
            val baseUrl = TnaApplication.Companion.encryptedSharedPreferences.getString(context.getString(R.string.PREF_KEY_SERVER_URL), ApiConfig.TNA_API_DEFAULT_SERVER_URL)
                ?: ApiConfig.TNA_API_DEFAULT_SERVER_URL

            Log.d("RetrofitServiceManager", "Creating Retrofit with URL: $baseUrl")

            // Retrofit rejects a base URL without a trailing slash, so a stored value ending in
            // "api" becomes "api/". This also keeps the relative @POST path appended after the
            // last segment rather than replacing it.
            val formattedBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

            // Converters are tried in the order added. Scalars goes first so String or primitive
            // bodies are handled as plain text; the model response types here fall through to
            // Gson.
            return Retrofit.Builder()
                .baseUrl(formattedBaseUrl)

                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())

                .client(client)
                .build()
                .create(TnaAPIServerInterface::class.java)
        }

        // Replaces the cached instance outright without taking the lock, so calls made after this
        // use the new host. This replaces only the in-memory instance; createApiService still
        // reads the preference on a fresh build.
        fun updateApiServiceWithNewUrl(newUrl: String, context: Context) {
            Log.d("RetrofitServiceManager", "Updating Retrofit with new URL: $newUrl")
            // Same slash normalisation as createApiService, for the same Retrofit base URL rule.
            val formattedNewUrl = if (newUrl.endsWith("/")) newUrl else "$newUrl/"

            tnaRetrofitApiService = Retrofit.Builder()
                .baseUrl(formattedNewUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(TnaAPIServerInterface::class.java)
        }

        // There are three outcomes: the format check fails, the ping fails, or both pass. Only the
        // last swaps the service and calls onUrlValid. Each outcome runs its callback exactly
        // once, on the main thread.
        fun validateAndSetApiUrl(newUrl: String, context: Context, onUrlValid: () -> Unit, onUrlInvalid: () -> Unit) {



            // The IO dispatcher is needed because pingServer runs a blocking OkHttp execute().
            // This scope is not tied to any lifecycle, so the work continues even if the caller
            // goes away.
            CoroutineScope(Dispatchers.IO).launch {
                if (Utils.isValidUrl(newUrl)) {
                    val isReachable = pingServer(newUrl)
                    if (isReachable) {
                        // The swap and onUrlValid run in the same main-thread runnable. By the
                        // time the callback fires, getApiService already returns the service for
                        // the new URL.
                        Handler(Looper.getMainLooper()).post {
                            updateApiServiceWithNewUrl(newUrl, context)
                            onUrlValid()
                        }
                    } else {
                        // The host was unreachable, did not answer 200, or redirected.
                        Handler(Looper.getMainLooper()).post {
                            onUrlInvalid()
                        }
                    }
                } else {
                    // The format check failed, so no network request is made.
                    Handler(Looper.getMainLooper()).post {
                        onUrlInvalid()
                    }
                }
            }
        }

        // Sends a HEAD request to the API endpoint without following redirects; reachable only on HTTP 200
        fun pingServer(baseUrl: String): Boolean {
            // Builds the same endpoint path the interface posts to. For example, a base ending in
            // "/" and one without both resolve to ".../tna_kostolomac/sadmin/ajax/androidApi.php".
            val fullUrl = if (baseUrl.endsWith("/")) "${baseUrl}tna_kostolomac/sadmin/ajax/androidApi.php"
            else "$baseUrl/tna_kostolomac/sadmin/ajax/androidApi.php"

            // A fresh client with redirects turned off makes any 3xx answer count as unreachable,
            // because the code is not 200. It also bypasses the shared client's logging
            // interceptor.
            val client = OkHttpClient.Builder().followRedirects(false).build()
            val request = Request.Builder().url(fullUrl).head().build()

            return try {
                // isSuccessful alone would accept any 2xx. Requiring 200 rejects 204 and similar
                // codes. The response is closed once read.
                client.newCall(request).execute().use { response -> response.isSuccessful && response.code == 200 }
            } catch (e: Exception) {
                // Any exception thrown during execution, such as a DNS failure, timeout or refused
                // connection, is logged and reported as unreachable rather than propagated.
                Log.e("RetrofitServiceManager", "Ping failed for $fullUrl", e)
                false
            }
        }

        // Canned JSON in the access-rights response shape: a msg and success flag plus ten card
        // records. Each record has a validity window, daily hours, a comma-separated day list and
        // an is_blacklisted flag of 0 or 1. It is only referenced when it is passed into a
        // MockedResponse map.
        val mockAccessRightsJson = """{"msg":"success",
"success":true,
  "data": [
    {
      "card_serial": "1234567890",
      "start_datetime": "2024-08-15 08:00:00",
      "end_datetime": "2024-08-15 17:00:00",
      "daily_start_time": "08:00:00",
      "daily_end_time": "17:00:00",
      "valid_days": "1,2,3,4,5",
      "is_blacklisted": 0
    },
    {
      "card_serial": "0987654321",
      "start_datetime": "2024-08-16 09:00:00",
      "end_datetime": "2024-08-16 18:00:00",
      "daily_start_time": "09:00:00",
      "daily_end_time": "18:00:00",
      "valid_days": "1,3,5",
      "is_blacklisted": 1
    },
    {
      "card_serial": "1122334455",
      "start_datetime": "2024-08-17 07:30:00",
      "end_datetime": "2024-08-17 16:30:00",
      "daily_start_time": "07:30:00",
      "daily_end_time": "16:30:00",
      "valid_days": "2,4,6",
      "is_blacklisted": 0
    },
    {
      "card_serial": "5566778899",
      "start_datetime": "2024-08-18 10:00:00",
      "end_datetime": "2024-08-18 19:00:00",
      "daily_start_time": "10:00:00",
      "daily_end_time": "19:00:00",
      "valid_days": "1,2,3,4,5,6",
      "is_blacklisted": 0
    },
    {
      "card_serial": "6677889900",
      "start_datetime": "2024-08-19 08:15:00",
      "end_datetime": "2024-08-19 17:15:00",
      "daily_start_time": "08:15:00",
      "daily_end_time": "17:15:00",
      "valid_days": "1,2,3,4,5",
      "is_blacklisted": 1
    },
    {
      "card_serial": "7788990011",
      "start_datetime": "2024-08-20 07:00:00",
      "end_datetime": "2024-08-20 15:00:00",
      "daily_start_time": "07:00:00",
      "daily_end_time": "15:00:00",
      "valid_days": "1,3,5",
      "is_blacklisted": 0
    },
    {
      "card_serial": "8899001122",
      "start_datetime": "2024-08-21 09:30:00",
      "end_datetime": "2024-08-21 18:30:00",
      "daily_start_time": "09:30:00",
      "daily_end_time": "18:30:00",
      "valid_days": "2,4,6",
      "is_blacklisted": 1
    },
    {
      "card_serial": "9900112233",
      "start_datetime": "2024-08-22 06:45:00",
      "end_datetime": "2024-08-22 15:45:00",
      "daily_start_time": "06:45:00",
      "daily_end_time": "15:45:00",
      "valid_days": "1,2,3,4,5,6,7",
      "is_blacklisted": 0
    },
    {
      "card_serial": "0011223344",
      "start_datetime": "2024-08-23 11:00:00",
      "end_datetime": "2024-08-23 20:00:00",
      "daily_start_time": "11:00:00",
      "daily_end_time": "20:00:00",
      "valid_days": "2,4,6",
      "is_blacklisted": 0
    },
    {
      "card_serial": "1122335566",
      "start_datetime": "2024-08-24 07:45:00",
      "end_datetime": "2024-08-24 16:45:00",
      "daily_start_time": "07:45:00",
      "daily_end_time": "16:45:00",
      "valid_days": "1,3,5,7",
      "is_blacklisted": 1
    }
  ]
}"""


        // Canned string in the user-sync response shape. Each entry carries account, card and unit
        // fields plus a base64 "thumbnail" string.
        val badMockedSyncUsersResponse =
            """{
"msg": "Data synchronized successfullyyy",
"success": true,
"data": [
    {
        "korisnicko_ime": "13539",
        "ime": "Ana",
        "prezime": "Ilić",
        "serijski_kartice": "575",
        "pid": "0",
        "uid": "9677CB2C",
        "naziv_org_jed": "010310 FTIP",
        "thumbnail": "/9j/4AAQSkZJRgABAQAAAQABAAD//gA+Q1JFQVRPUjogZ2QtanBlZyB2MS4wICh1c2luZyBJSkcgSlBFRyB2OTApLCBkZWZhdWx0IHF1YWxpdHkK/9sAQwAIBgYHBgUIBwcHCQkICgwUDQwLCwwZEhMPFB0aHx4dGhwcICQuJyAiLCMcHCg3KSwwMTQ0NB8nOT04MjwuMzQy/9sAQwEJCQkMCwwYDQ0YMiEcITIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy/8AAEQgAHgAbAwEiAAIRAQMRAf/EAB8AAAEFAQEBAQEBAAAAAAAAAAABAgMEBQYHCAkKC//EALUQAAIBAwMCBAMFBQQEAAABfQECAwAEEQUSITFBBhNRYQcicRQygZGhCCNCscEVUtHwJDNicoIJChYXGBkaJSYnKCkqNDU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6g4SFhoeIiYqSk5SVlpeYmZqio6Slpqeoqaqys7S1tre4ubrCw8TFxsfIycrS09TV1tfY2drh4uPk5ebn6Onq8fLz9PX29/j5+v/EAB8BAAMBAQEBAQEBAQEAAAAAAAABAgMEBQYHCAkKC//EALURAAIBAgQEAwQHBQQEAAECdwABAgMRBAUhMQYSQVEHYXETIjKBCBRCkaGxwQkjM1LwFWJy0QoWJDThJfEXGBkaJicoKSo1Njc4OTpDREVGR0hJSlNUVVZXWFlaY2RlZmdoaWpzdHV2d3h5eoKDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uLj5OXm5+jp6vLz9PX29/j5+v/aAAwDAQACEQMRAD8A9R2c8CvM4YfPje7866FxIqzu8iEghuQqtg56gYGeg9K9C1DWdP03IuZl3j/lmvLE9cY7fjXMXUu8zvtmUJK3lpjAUh+4PTgdsg8H0xzVlojowyTbTNXw3cy3Okt5xZjHJsBZSDjAI649f6dq0Soz0FU9KvbKLT7aFpfLuLhBPtlwrvuJx9TxjHUYFW23bjxWkVZJMyk1zOx5/qcpk1vUVbaRFcuc4+6N2P8AP0rRjvxHo9xdTBLiQS4dHGd4KgjJ3f7Lc4A4PORk8XJfStq11M4DSzYeRz3OSemPc1ZfULn7NIisqh9u4AZz1x164yfzrVxT3M1Jxd0W7nULm48sXFzLKFGAHbKr0+6Ow4HTH8q9MLNnjGK8T1G7cXkKBR8xLE55PQDJ79ea9asr9rnT7aeRQHliR2C9MkA0pIpH/9k="
    },
    {
        "korisnicko_ime": "14432",
        "ime": "Mira",
        "prezime": "Jovanović",
        "serijski_kartice": "605",
        "pid": "0",
        "uid": "9671C72C",
        "naziv_org_jed": "010324 ODELENJE PRIPREME I PRAĆENJA PROIZVODNJE",
        "thumbnail": "/9j/4AAQSkZJRgABAQAAAQABAAD//gA+Q1JFQVRPUjogZ2QtanBlZyB2MS4wICh1c2luZyBJSkcgSlBFRyB2OTApLCBkZWZhdWx0IHF1YWxpdHkK/9sAQwAIBgYHBgUIBwcHCQkICgwUDQwLCwwZEhMPFB0aHx4dGhwcICQuJyAiLCMcHCg3KSwwMTQ0NB8nOT04MjwuMzQy/9sAQwEJCQkMCwwYDQ0YMiEcITIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy/8AAEQgAHgAbAwEiAAIRAQMRAf/EAB8AAAEFAQEBAQEBAAAAAAAAAAABAgMEBQYHCAkKC//EALUQAAIBAwMCBAMFBQQEAAABfQECAwAEEQUSITFBBhNRYQcicRQygZGhCCNCscEVUtHwJDNicoIJChYXGBkaJSYnKCkqNDU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6g4SFhoeIiYqSk5SVlpeYmZqio6Slpqeoqaqys7S1tre4ubrCw8TFxsfIycrS09TV1tfY2drh4uPk5ebn6Onq8fLz9PX29/j5+v/EAB8BAAMBAQEBAQEBAQEAAAAAAAABAgMEBQYHCAkKC//EALURAAIBAgQEAwQHBQQEAAECdwABAgMRBAUhMQYSQVEHYXETIjKBCBRCkaGxwQkjM1LwFWJy0QoWJDThJfEXGBkaJicoKSo1Njc4OTpDREVGR0hJSlNUVVZXWFlaY2RlZmdoaWpzdHV2d3h5eoKDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uLj5OXm5+jp6vLz9PX29/j5+v/aAAwDAQACEQMRAD8A9b1a+XS9Ivb4x+YbWB5vLzgttUnGfw/WvBl0PUdZhl1zVr29e9ulEkAQZEm4AqTjOB1+UdBj0xXp/wAT/E+maVoU2kXLzm7vrdxEINp2Y6FwSCFJ46HOG9K5bRGafwxYyW7W9xLFAqCVXH7r5R8jAZwQMA9KyqycUrG2HgpNpna+AtS1PUPDUbaoFaaKV4UcHJdUO3J98hh74zXT7fYV5f4D8QWHh+yNjqN1YmSa5MjXVveROjlwvLL5m8HPHCAADJwMmvTtynng/lWiMnueMePb6SPxVdzStDLZ+crQS3ct4IYnRFUiPyQFDhhJk7jyMfKQc8jY6pclHE2q6heOsmFlh15bReg6LMm7IORngVo6nrOsaj4z8QWEN1JE1nJdNbPBN9mMKiU5HyKd4YkFgRklQdw5zjWmqWD6Ylrp8Fol8FMjtPpSSbyqZYGSSSTjAJ4Qc9hk1HKm7dfREpCajdKsvnkM8chQS/ab6C/kfB6b0Csg2+h9BkdvojS72S80myupvLWWaBJHCNlQSoJwQTxz6mvm+51G3gkh+3wpMwh3PDa2sFuB5qArhwh3fKSclAVIGPWvoPw7cK/hnSnRXCNZwlQ772AKDq2Bk++BVxjYdj//2Q=="
    },"""

    }
    /**
     * Interceptor used for logging network requests and responses with support for chunked logging.
     * This interceptor logs details about the network requests and responses, particularly handling
     * large responses by splitting them into manageable chunks to avoid truncation in the log output.
     */
    class ChunkedLoggingInterceptor : Interceptor {

        /**
         * Application-level interceptor. The request goes through unchanged; only the response
         * body is read and rebuilt.
         */
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()

            // nanoTime is monotonic, so the difference measures elapsed time. Dividing by 1e6
            // gives milliseconds as a Double, so 2,500,000 ns prints as 2.5ms.
            val t1 = System.nanoTime()
            Log.d("appdebug->",
                    "Sending request: ${request.url} " +
                            "on ${chain.connection()} \n${request.headers}"
            )

            // Everything after this line runs once the network or the next interceptor has
            // produced a response.
            val response = chain.proceed(request)
            val t2 = System.nanoTime()

            // Read the body once; it is re-attached to the returned response below
            val responseBody = response.body?.string() ?: ""
            // Logs the headers and timing; the body goes out separately through logLongMessage.
            Log.d("appdebug->",
                    "Received response for ${response.request.url} " +
                            "in ${(t2 - t1) / 1e6}ms \n${response.headers}"
            )

            // Log the response body in chunks
            logLongMessage("ChunkedInterceptor", responseBody)

            // Recreate the response with the body after logging
            return response.newBuilder()
                .body(responseBody.toResponseBody(response.body?.contentType()))
                .build()
        }

        /**
         * Splits the message into pieces of at most 1000 characters and logs each under the same
         * tag.
         */
        private fun logLongMessage(tag: String, message: String) {
            val maxLogSize = 1000 // Max length of log chunk
            // The range runs to length/1000 inclusive. A 2500-character body logs 0–1000,
            // 1000–2000 and 2000–2500. When the length is an exact multiple, such as 2000, the
            // last pass logs an empty string, and an empty body logs one empty line.
            for (i in 0..(message.length / maxLogSize)) {
                val start = i * maxLogSize
                // coerceAtMost keeps the final slice inside the string so substring never goes
                // past the end.
                val end = (start + maxLogSize).coerceAtMost(message.length)
                Log.d(tag, message.substring(start, end))
            }
        }
    }


    /**
     * Answers requests whose "action" form field is a key in mockResponses with that value as a
     * 200 JSON body, and never calls the network for them. All other requests proceed normally.
     */
    class MockedResponse(private  val mockResponses: Map<String, String>): Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val request = chain.request()
                val action = getFieldFromRequestBody(request, "action")

                if (mockResponses.keys.contains(action)) {
                    // The key check above already guarantees a value, so the fallback text is only
                    // reached if the map changes between the two lookups.
                    val mockResponse = mockResponses[action] ?: "unknown action"
                    // A response built this way has no handshake or network data. Its code,
                    // message and body are all that callers see.
                    return okhttp3.Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                        .message("OK").body(mockResponse.toResponseBody("application/json".toMediaTypeOrNull())).build()
                }
                return chain.proceed(request)

            }


            /**
             * Scans the form pairs in order and returns the first value whose name matches.
             * Non-form bodies, such as the JSON upload, and bodyless requests return null, which
             * is never a key of the non-null map.
             */
            private fun getFieldFromRequestBody(request: Request, fieldName: String): String? {
                val requestBody = request.body
                if (requestBody is FormBody) {
                    for (i in 0 until requestBody.size) {
                        if (requestBody.name(i) == fieldName) {
                            return requestBody.value(i)
                        }
                    }
                }
                return null
            }

    }
}
