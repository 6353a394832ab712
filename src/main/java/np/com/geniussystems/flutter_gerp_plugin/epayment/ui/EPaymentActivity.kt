/*
 * Runs a WebView payment flow for the purchase described by a map in the launching Intent, then
 * returns RESULT_OK or RESULT_CANCELED to the caller with the purchase type as the "type" extra.
 * onCreate builds an EPaymentStore from that map, colours the top bar and loads a URL chosen by
 * the purchase type. The WebView client intercepts the first request once, resends it through
 * OkHttp as a form POST with the token and purchase fields, and gives the reply to the WebView.
 * Page start and finish callbacks switch the progress bar and the Done and Cancel buttons, and set
 * paymentComplete, which onBackPressed reads to pick the result code.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import np.com.geniussystems.flutter_gerp_plugin.R
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore
import np.com.geniussystems.flutter_gerp_plugin.utils.redirectPage

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class EPaymentActivity : FragmentActivity() {

    lateinit var webview: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnCancel: LinearLayout
    lateinit var btnDone: LinearLayout
    lateinit var llBar: LinearLayout
    lateinit var tvCancel: TextView
    lateinit var tvDone: TextView
    /**
     * Set once a page whose URL contains "/payment/confirm" starts loading, and never cleared, so
     * any later back press returns RESULT_OK.
     */
    var paymentComplete = false
    var confirmExit = false
    var storeData: HashMap<*, *>? = null
    var ePaymentStore: EPaymentStore? = null
    /**
     * One-shot switch shared by both shouldInterceptRequest overloads: only the first intercepted
     * request is resent as a POST, and the wimoPayment branch clears it before loading so no
     * request is resent.
     */
    var postData = true

    companion object {
        /**
         * Key of the Intent extra holding the HashMap of purchase details.
         */
        const val ARG_EPAYMENT_STORE = "estore"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_e_payment)

        webview = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        btnCancel = findViewById(R.id.btnCancel)
        btnDone = findViewById(R.id.btnDone)
        llBar = findViewById(R.id.llBar)
        tvCancel = findViewById(R.id.tvCancel)
        tvDone = findViewById(R.id.tvDone)

        // Every key read below is cast to String, so a missing key or a non-String value throws
        // here instead of yielding a partial store.
        storeData = intent.extras?.get(ARG_EPAYMENT_STORE) as HashMap<*, *>

        if (storeData != null) {
            ePaymentStore = EPaymentStore(
                storeData!!["token"] as String,
                storeData!!["baseUrl"] as String,
                storeData!!["resellerId"] as String,
                storeData!!["subscriberId"] as String,
                storeData!!["serial"] as String,
                storeData!!["quantity"] as String,
                storeData!!["resourceId"] as String,
                storeData!!["subscriptionModel"] as String,
                storeData!!["type"] as String,
                storeData!!["barColorHex"] as String,
                storeData!!["barContentColorHex"] as String,
                storeData!!["discountCoupon"] as String,
            )
        }

        // The colour strings must be in a form Color.parseColor accepts, e.g. "#1E88E5" or
        // "#801E88E5".
        llBar.setBackgroundColor(Color.parseColor(ePaymentStore?.barColorHex))
        tvCancel.setTextColor(Color.parseColor(ePaymentStore?.barContentColorHex))
        tvDone.setTextColor(Color.parseColor(ePaymentStore?.barContentColorHex))

        webview.webViewClient = CustomWebViewClient()
        webview.setBackgroundColor(ContextCompat.getColor(this, R.color.main_background_color))
        webview.settings.javaScriptEnabled = true
        webview.settings?.domStorageEnabled = true
        webview.settings?.allowUniversalAccessFromFileURLs = false
        webview.settings?.allowFileAccessFromFileURLs = false

        if (ePaymentStore != null) {
            // A type matching none of these branches loads no page.
            when (ePaymentStore?.type) {
                EPaymentStore.channel -> {
                    // For example, baseURL B, resellerId R, subscriberID S and serial X give
                    // B/resellers/R/subscribers/S/serial/X/subscriptions/-/channels; the movie and
                    // package branches differ only in the last segment.
                    webview.loadUrl(
                        "${ePaymentStore?.baseURL}/resellers/${ePaymentStore?.resellerId}" +
                            "/subscribers/${ePaymentStore?.subscriberID}" +
                            "/serial/${ePaymentStore?.serial}/subscriptions/-/channels"
                    )
                }
                EPaymentStore.movie -> {
                    webview.loadUrl(
                        "${ePaymentStore?.baseURL}/resellers/${ePaymentStore?.resellerId}" +
                            "/subscribers/${ePaymentStore?.subscriberID}" +
                            "/serial/${ePaymentStore?.serial}/subscriptions/-/movies"
                    )
                }
                EPaymentStore.packages -> {
                    webview.loadUrl(
                        "${ePaymentStore?.baseURL}/resellers/${ePaymentStore?.resellerId}" +
                            "/subscribers/${ePaymentStore?.subscriberID}" +
                            "/serial/${ePaymentStore?.serial}/subscriptions/-/packages"
                    )
                }
                // Shows and coupon discounts use a different path layout, with the resource id in
                // the path for coupons.
                EPaymentStore.shows -> {
                    webview.loadUrl(
                        "${ePaymentStore?.baseURL}/subscriber/subscriptions/v1/namespaces/" +
                            "${ePaymentStore?.resellerId}/subscribers/${ePaymentStore?.subscriberID}" +
                            "/stbs/${ePaymentStore?.serial}/tv-shows"
                    )
                }
                EPaymentStore.discountCoupon -> {
                    webview.loadUrl(
                        "${ePaymentStore?.baseURL}/subscriber/subscription/v1/subscribers/" +
                            "${ePaymentStore?.subscriberID}" +
                            "/movies/${ePaymentStore?.resourceID}/coupon-discount"
                    )
                }
                // Loaded as a plain GET; postData is cleared first, so the interceptor lets this
                // request through unchanged.
                EPaymentStore.wimoPayment -> {
                    postData = false
                    webview.loadUrl(ePaymentStore?.baseURL.toString())
                }
            }
        }

        // Cancel always returns RESULT_CANCELED, even after the confirm page, and calls the
        // superclass back handling so the WebView history walk in this class's override is
        // skipped.
        btnCancel.setOnClickListener {
            val intent = Intent()
            intent.putExtra("type", ePaymentStore?.type)
            setResult(Activity.RESULT_CANCELED, intent)
            super.onBackPressed()
        }
    }

    override fun getAssets(): AssetManager {
        return resources.assets
    }

    override fun onPause() {
        super.onPause()
        Log.d("Payment", "onPause")
    }

    /**
     * Finishing in onStop ends the flow as soon as the screen is hidden; the caller gets whatever
     * result was set, or the platform default RESULT_CANCELED if none was.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

    /**
     * After the confirm page, back returns RESULT_OK; before it, back steps through the WebView
     * history and returns RESULT_CANCELED only from the first entry.
     */
    override fun onBackPressed() {
        if (paymentComplete) {
            val intent = Intent()
            intent.putExtra("type", ePaymentStore?.type)
            setResult(Activity.RESULT_OK, intent)
            super.onBackPressed()
        } else {
            // An index above zero means an earlier page exists in this WebView's history.
            if (webview.copyBackForwardList().currentIndex > 0) {
                webview.goBack()
            } else {
                val intent = Intent()
                intent.putExtra("type", ePaymentStore?.type)
                setResult(Activity.RESULT_CANCELED, intent)
                super.onBackPressed()
            }
        }
    }

    /**
     * Both exit-menu callbacks route through onBackPressed, so the result code follows the same
     * paymentComplete and history rules.
     */
    fun onExitMenuConfirm() {
        confirmExit = true
        onBackPressed()
    }

    fun onExitMenuCancel() {
        onBackPressed()
    }

    inner class CustomWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // The WebView stays hidden behind the progress bar for 1.5 seconds after each page
            // finishes, then the two swap.
            val handler = Handler()
            handler.postDelayed({
                progressBar.visibility = View.GONE
                webview.visibility = View.VISIBLE
            }, 1500)

            // A success or retailer URL swaps Cancel for Done. Done returns RESULT_OK only if
            // paymentComplete was set in onPageStarted; a URL matched only by
            // "user_agent=retailer" without "/payment/confirm" leaves the flag false, so Done then
            // acts as a back step.
            if (url != null && (url.contains("payment/confirm?status=success") ||
                url.contains("user_agent=retailer"))
            ) {
                btnDone.visibility = View.VISIBLE
                btnCancel.visibility = View.GONE
                btnDone.setOnClickListener {
                    onBackPressed()
                }
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Every page start resets the bar to Cancel and hides the WebView until onPageFinished
            // shows it again.
            btnDone.visibility = View.GONE
            btnCancel.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            webview.visibility = View.GONE

            if (url != null && url.contains("/payment/confirm")) {
                paymentComplete = true
            }
        }

        /**
         * WebView calls interception off the main thread, which is why getNewResponse can block on
         * a network call here.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            url: String
        ): WebResourceResponse? {
            // Returning null lets the WebView load the request itself.
            return if (postData) {
                postData = false
                getNewResponse(url)
            } else {
                null
            }
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url.toString()
            // This overload shares postData with the one above, so whichever WebView calls first
            // uses up the single POST.
            return if (postData) {
                postData = false
                getNewResponse(url)
            } else {
                null
            }
        }

        // Replays the request as a form POST carrying the purchase details
        private fun getNewResponse(url: String): WebResourceResponse? {

            Log.d("webview_url_test", url)

            return try {
                val client = OkHttpClient()
                val httpClient: OkHttpClient.Builder = client.newBuilder()
                val logging = HttpLoggingInterceptor()
                // Bodies are logged only when the "Payment" tag is loggable at DEBUG, and the
                // Authorization header is always redacted.
                logging.level = if (Log.isLoggable("Payment", Log.DEBUG)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                logging.redactHeader("Authorization")
                // Redirects are not followed, so a 3xx reply reaches redirectPage as it is instead
                // of being resolved by OkHttp.
                httpClient.addInterceptor(logging).followRedirects(false)
                    .followSslRedirects(false)

                val okHttpClient = httpClient.build()

                // Field names follow the type: channel_id, movie_id, package_sale_id or tv_show_id
                // with qty, or coupon plus movie_id for coupon discounts; every body has
                // payment_gateway "epayment" and subscription_model.
                val params = when (ePaymentStore!!.type) {
                    EPaymentStore.channel -> FormBody.Builder()
                        .add("qty", ePaymentStore?.quantity.toString())
                        .add("channel_id", ePaymentStore?.resourceID.toString())
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", ePaymentStore?.subscriptionModel.toString())
                        .build()
                    EPaymentStore.movie -> FormBody.Builder()
                        .add("qty", ePaymentStore?.quantity.toString())
                        .add("movie_id", ePaymentStore?.resourceID.toString())
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", ePaymentStore?.subscriptionModel.toString())
                        .build()
                    EPaymentStore.packages -> FormBody.Builder()
                        .add("qty", ePaymentStore?.quantity.toString())
                        .add("package_sale_id", ePaymentStore?.resourceID.toString())
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", ePaymentStore?.subscriptionModel.toString())
                        .build()
                    EPaymentStore.shows -> FormBody.Builder()
                        .add("qty", ePaymentStore?.quantity.toString())
                        .add("tv_show_id", ePaymentStore?.resourceID.toString())
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", ePaymentStore?.subscriptionModel.toString())
                        .build()
                    EPaymentStore.discountCoupon -> FormBody.Builder()
                        .add("coupon", ePaymentStore?.discountCoupon.toString())
                        .add("movie_id", ePaymentStore?.resourceID.toString())
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", ePaymentStore?.subscriptionModel.toString())
                        .build()
                    else -> null
                }

                // trim drops leading and trailing characters up to and including space, and the
                // token is sent as the Authorization value exactly as stored.
                val request = Request.Builder().url(url.trim { it <= ' ' }).addHeader(
                    "Authorization",
                    ePaymentStore?.token.toString()
                ).addHeader("Content-Type", "application/x-www-form-urlencoded").post(params!!)
                    .build()

                // A synchronous call that blocks this interception thread until the server
                // replies.
                val response: Response = okHttpClient.newCall(request).execute()
                // A non-null result from redirectPage is returned to the WebView instead of the
                // raw response.
                redirectPage(response)?.let { return it }
                // No MIME type is given; the encoding is the content-encoding header, or "utf-8"
                // if it is absent, and the body is streamed to the WebView.
                WebResourceResponse(
                    null,
                    response.header("content-encoding", "utf-8"),
                    response.body?.byteStream()
                )
            } catch (e: Exception) {
                // Any failure, including a network error, yields null, so the WebView falls back
                // to loading the URL itself, this time without the POST fields.
                e.printStackTrace()
                null
            }
        }
    }
}
