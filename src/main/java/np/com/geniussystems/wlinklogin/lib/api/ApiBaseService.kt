package np.com.geniussystems.wlinklogin.lib.api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base service class for API communication
 * Handles HTTP client setup and service interface creation
 *
 * @property baseURL Base URL for API calls
 * @property token Authentication token for API calls
 */
abstract class ApiBaseService(private val baseURL: String, private val token: String) {
    companion object {
        /**
         * In seconds; applied separately to connect, read and write.
         */
        private const val REQUEST_TIMEOUT = 20L
    }

    /**
     * Creates an instance of the API service interface
     * @return Configured API service interface
     */
    protected fun getServiceInterface(): IApiService {
        // Each call builds a new Retrofit and OkHttpClient, so calls share no client or connection
        // pool.
        return getClient(baseURL).create(IApiService::class.java)
    }

    /**
     * Creates Retrofit client with custom OkHttp configuration
     *
     * @param baseURL Base URL for API calls
     * @return Configured Retrofit client
     */
    private fun getClient(baseURL: String): Retrofit {
        // Retrofit requires baseURL to end with "/" for the relative paths in IApiService.
        return Retrofit.Builder()
            .baseUrl(baseURL)
            .client(initOkHttp())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Initialize OkHttpClient with interceptors and timeout settings
     * Adds required headers (Accept, Content-Type) and authentication if available
     *
     * @return Configured OkHttpClient
     */
    private fun initOkHttp(): OkHttpClient {
        val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient().newBuilder()
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
        okHttpClientBuilder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request: Request = chain.request()
                val builder = request.newBuilder()
                // addHeader appends, so any header the request already carries stays next to
                // these.
                builder.addHeader("Accept", "application/json")
                builder.addHeader("Content-Type", "application/x-www-form-urlencoded")
                // With an empty token no Authorization header is sent.
                if (token.isNotEmpty()) builder.addHeader("Authorization", "Bearer $token")
                return chain.proceed(builder.build())
            }
        })

        return okHttpClientBuilder
            .build()
    }
}
