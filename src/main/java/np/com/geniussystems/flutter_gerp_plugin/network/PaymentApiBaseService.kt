/*
 * Builds the Retrofit client that subclasses use to reach the payment endpoint. Each read of
 * paymentServiceInterface builds a new Retrofit and OkHttp client from BASE_URL. Those clients use
 * 60-second timeouts and the RxJava 2 call adapter. On that path they also use the scalars
 * converter, so replies come back as plain strings.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

abstract class PaymentApiBaseService {
    companion object {
        private const val TAG = "PaymentApiBaseService"
        private const val REQUEST_TIMEOUT = 60L
        /**
         * This value is shared by every instance and read each time a client is built. It must
         * hold a valid base URL before paymentServiceInterface is used, because Retrofit rejects a
         * malformed one.
         */
        var BASE_URL = ""
    }

    /**
     * This is a getter, not a cached value: each access builds a fresh client, so a change to
     * BASE_URL applies from the next call.
     */
    protected val paymentServiceInterface: IPaymentApiService
        get() = getClient(true).create(IPaymentApiService::class.java)

    private fun getClient(bypassGsonConverter: Boolean = false): Retrofit {
        val retrofitBuilder = Retrofit.Builder()

        retrofitBuilder.run {
            // base url
            baseUrl(BASE_URL)
            // adding okhttp client
            client(initOkHttp())
            // adding rx java 2 call adapter factory
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // adding gson convertor factory if not bypassed
            if (!bypassGsonConverter)
                addConverterFactory(GsonConverterFactory.create())
            else addConverterFactory(ScalarsConverterFactory.create())
        }
        return retrofitBuilder.build()
    }

    private fun initOkHttp(): OkHttpClient {
        val httpClient = OkHttpClient()
            .newBuilder()
            // connect timeout
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            // read timeout
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            // write timeout
            .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
        // logging interceptor: bodies only when debug logging is turned on for TAG
        httpClient.addInterceptor(HttpLoggingInterceptor().apply {
            // The logging level is checked once per client build, so changing the tag's level
            // affects only clients built afterward.
            level = if (Log.isLoggable(TAG, Log.DEBUG)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        })

        httpClient.addInterceptor { chain ->
            val request = chain.request().newBuilder().build()
            chain.proceed(request)
        }
        return httpClient.build()
    }

}
