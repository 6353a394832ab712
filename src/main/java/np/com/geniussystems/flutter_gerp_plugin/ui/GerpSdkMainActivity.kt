/*
 * A payment screen that posts the configured username and amount to a payment page in a WebView,
 * then reports the outcome through Repository.checkout. onCreate sends the first form POST.
 * MyWebViewClient shows a progress bar while pages load. On the configured origin, it resends
 * payment-path requests through OkHttp with an Authorization header, and it turns a
 * "/payment/confirm" URL's query parameters into a Checkout result. The cancel item, or backing
 * out before confirmation, posts a "Cancelled " error instead. onCreateOptionsMenu must have
 * stored the menu before the client toggles its items.
 */
package np.com.geniussystems.flutter_gerp_plugin.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.utils.EncodingUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.io.InputStream
import java.net.URLEncoder

import np.com.geniussystems.flutter_gerp_plugin.R
import np.com.geniussystems.flutter_gerp_plugin.api.Config
import np.com.geniussystems.flutter_gerp_plugin.api.Store
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result
import np.com.geniussystems.flutter_gerp_plugin.model.Repository
import np.com.geniussystems.flutter_gerp_plugin.utils.redirectPage

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class GerpSdkMainActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var webview: WebView
    lateinit var progressBar: ProgressBar
    lateinit var menu: Menu
    /**
     * Set to true once a confirm URL finishes loading, so onBackPressed then leaves without going
     * back through history or posting a cancellation.
     */
    var paymentComplete = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gerp_sdk_main)
        toolbar = findViewById(R.id.toolbar)
        webview = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        toolbar.title = "Payment"
        setSupportActionBar(toolbar)
        initWebView(webview)
        // A null Store.config posts nothing and leaves the WebView blank. For example, username
        // "ram a" and amount 100 give "username=ram+a&amount=100".
        Store.config?.let { config ->
            val data =
                "username=" + URLEncoder.encode(
                    config.username,
                    "UTF-8"
                ) + "&amount=" + URLEncoder.encode(
                    "${config.amount}",
                    "UTF-8"
                )

            // An empty baseUrl closes the screen without posting any result.
            if(config.baseUrl != "") {
                webview.postUrl(config.baseUrl + "genius/payment/", EncodingUtils.getBytes(data, "BASE64"))
            } else{
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is kept for hideOption and showOption. If Android passes null, the lateinit
        // field stays unset.
        menu?.also {
            this.menu = it
        }
        menuInflater.inflate(R.menu.main_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.action_cancel ->{
                // Cancel posts an error before leaving. Done posts nothing, because the confirm
                // handler has already posted the Checkout data.
                Repository.checkout.postValue(Result.fromError(Throwable("Cancelled ")))
                super.onBackPressed()
            }
            R.id.action_done ->{
                super.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private  fun initWebView(webView: WebView) {
        // Cache, cookies and WebView database files are cleared before each payment, so no earlier
        // session carries over. The client captures Store.config as it is at this moment.
        webView.clearCache(true)
        clearCookies()
        deleteDatabase("webview.db")
        deleteDatabase("webviewCache.db")
        webView.webViewClient = MyWebViewClient(Store.config)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = false
            allowContentAccess = true
        }
    }

    private fun clearCookies() {
        // Newer APIs clear and flush through CookieManager, and older ones go through
        // CookieSyncManager. Any exception is swallowed so that a failure here does not stop the
        // screen from opening.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncManager = CookieSyncManager.createInstance(this)
                cookieSyncManager.startSync()
                val cookieManager: CookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncManager.stopSync()
                cookieSyncManager.sync()
            }
        } catch (e: Exception){
        }
    }

    private fun hideOption(id: Int) {
        // This reads the lateinit menu, so it throws if onCreateOptionsMenu has not run yet.
        val item: MenuItem = menu.findItem(id)
        item.isVisible = false
    }

    private fun showOption(id: Int) {
        val item: MenuItem = menu.findItem(id)
        item.isVisible = true
    }

    override fun onBackPressed() {
        if(paymentComplete){
            super.onBackPressed()
        }else if(webview.copyBackForwardList().currentIndex > 1){
            webview.goBack()
        }else{
            Repository.checkout.postValue(Result.fromError(Throwable("Cancelled ")))
            super.onBackPressed()
        }
    }

    private inner class MyWebViewClient(val config: Config?) : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
            webview.visibility = View.GONE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The page stays hidden behind the progress bar for 1500 ms after it finishes.
            // Handler() binds to the calling thread's looper, which is the main thread for this
            // callback.
            Handler().postDelayed({
                progressBar.visibility = View.GONE
                webview.visibility = View.VISIBLE
            }, 1500)

            url?.let {
                // This matches the substring anywhere in the URL, including the query. Any missing
                // parameter becomes "". For example, "...?payment_id=7&product=X" gives paymentId
                // "7", product "X" and empty strings for the rest.
                if("/payment/confirm" in  it) {
                    hideOption(R.id.action_cancel)
                    showOption(R.id.action_done)
                    val data = Uri.parse(url)

                    val checkout = Checkout(
                        product = data.getQueryParameter("product") ?: "",
                        paymentId = data.getQueryParameter("payment_id") ?: "",
                        paymentMethod = data.getQueryParameter("payment_method") ?: "",
                        transactionId = data.getQueryParameter("transaction_id") ?: "",
                        customerCode = data.getQueryParameter("customer_code") ?: ""
                    )
                    // This is posted on every load of a confirm URL, so reloading that page posts
                    // the result again.
                    Repository.checkout.postValue(Result.fromData(checkout))
                    paymentComplete = true
                }else{
                    print(url)
                }
            }
        }
         override fun  shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // On API 23 and later, every navigation is loaded back into this same WebView as a
            // plain load. A null request turns into the string "null".
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val url = request?.url.toString()
                view?.loadUrl(url)
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val url = request?.url.toString()
                // Only requests whose URL contains "/genius/payment/" and whose origin matches
                // baseUrl are replaced. Everything else loads normally. WebView calls this method
                // off the main thread, which lets the blocking OkHttp call run here.
                if(url.contains("/genius/payment/") && isConfigOrigin(request?.url)){
                    getNewResponse(url, config)
                }else{
                    super.shouldInterceptRequest(view, request)
                }
            }else{
                super.shouldInterceptRequest(view, request)
            }
        }

        private fun isConfigOrigin(uri: Uri?): Boolean {
            val baseUrl = config?.baseUrl
            if (uri == null || baseUrl.isNullOrEmpty()) return false
            val base = Uri.parse(baseUrl)
            return base.host != null &&
                    uri.scheme.equals(base.scheme, ignoreCase = true) &&
                    uri.host.equals(base.host, ignoreCase = true) &&
                    uri.port == base.port
        }

    }

    // Re-sends an intercepted payment request as an authorized form POST.
    private fun getNewResponse(url: String?, config: Config?): WebResourceResponse? {
        // Any exception yields null, which tells the WebView to load the original request itself.
        return try {
            // Redirects are not followed, so a 3xx response comes back here and can be handled by
            // redirectPage.
            val client: OkHttpClient =
                OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(false)
                    .build()
            // A null config adds the literal string "null" as each value.
            val formBody = FormBody.Builder()
                .add("username", config?.username.toString())
                .add("amount", config?.amount.toString())
                .build();
            // trim strips leading and trailing characters at or below a space. A null url leaves
            // request and response null.
            val request: Request? = url?.trim { it <= ' ' }?.let {url->
                Request.Builder()
                    .url(url)
                    .addHeader("Authorization", config?.token.toString())
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Access-Control-Allow-Origin", "*")
                    .addHeader("Access-Control-Allow-Methods", "DELETE, POST, GET, OPTIONS")
                    .addHeader(
                        "Access-Control-Allow-Headers",
                        "Content-Type, Access-Control-Allow-Headers, Authorization, " +
                                "X-Requested-With"
                    )
                    .post(formBody)
                    .build()
            }
            val response = request?.let { client.newCall(it).execute() }
            // A non-null result from redirectPage is returned in place of the response body.
            redirectPage(response)?.let { return it }
            // If the header is absent, "utf-8" is used. The value becomes the WebResourceResponse
            // encoding, and the MIME type is left null.
            val encoding: String? = response?.header("content-encoding", "utf-8")
            val responseStream: InputStream? = response?.body?.byteStream()
            // The body stream is passed to the WebView to read and is not closed here.
            WebResourceResponse(
                null,
                encoding,
                responseStream
            )
        } catch (error: Exception) {
            error.printStackTrace()
            null
        }
    }

}
