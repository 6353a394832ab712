/*
 * Tests the payment plugin through its Dart channel against a local PaymentServer. A top-up opens
 * a splash screen and then the checkout WebView, a store purchase opens EPaymentActivity, and
 * startPayment is called directly. browse drives the WebView by hand through the client's
 * interception and meta refreshes, while press and tap drive the menu items and buttons. okHttpLog
 * captures what OkHttp logs, so tests can check that usernames, page text and purchase details
 * stay out of it. Outcomes are read as the call Dart receives after the finished screen's result
 * reaches MainActivity.
 */
package np.com.geniussytem.expresswifi

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.event.IPaymentEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.URI
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import io.flutter.plugin.common.MethodCall
import np.com.geniussystems.flutter_gerp_plugin.R
import np.com.geniussystems.flutter_gerp_plugin.SplashActivity
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity
import np.com.geniussystems.flutter_gerp_plugin.network.PaymentApiBaseService
import np.com.geniussystems.flutter_gerp_plugin.network.PaymentApiService
import np.com.geniussystems.flutter_gerp_plugin.network.PaymentApiServiceManager
import np.com.geniussystems.flutter_gerp_plugin.ui.GerpSdkMainActivity
import okhttp3.OkHttpClient
import standin.PaymentServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException

/**
 * Channel name used for every Dart call and reply in these tests.
 */
private const val PLUGIN = "flutter_gerp_plugin"

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val server = PaymentServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    @Test
    fun paidTopUpReportsSuccessToDart() {
        // Only a paid account gets a confirm page with a transaction, which is what lets Done
        // report success.
        server.markPaid("alice")
        val call = topUp(AppRun(), "alice") {
            with(it.webview.settings) {
                // All three file-access settings must be off in the checkout WebView.
                assertEquals(listOf(false, false, false), listOf(allowUniversalAccessFromFileURLs, allowFileAccessFromFileURLs, allowFileAccess))
            }
            // The payment page is followed through its refreshes before Done is pressed.
            browse(it.webview, server.url("/genius/payment/"))
            press(it, R.id.action_done)
        }
        assertEquals("top_up_success", call.method)
        val sent = server.received.first()
        assertEquals("tok-alice", sent.authorization)
        // The server must receive the username and amount as a form, with the token as the
        // Authorization header.
        assertEquals(mapOf("username" to "alice", "amount" to "500"), sent.form)
    }

    @Test
    fun paidStorePurchaseReportsSuccessAndSendsItsDetails() {
        // Store purchases are marked paid by their token; store gives this one tok-channel.
        server.markPaid("tok-channel")
        val app = AppRun()
        val (request, pay) = store(app, "channel")
        // The first page is the one EPaymentActivity loaded itself; browse follows it from there
        // while OkHttp's log is captured.
        val log = okHttpLog { browse(pay.webview, shadowOf(pay.webview).lastLoadedUrl) }
        // The purchase details sent in the form must not reach the log.
        assertTrue(log.toString(), log.none { "channel_id" in it })
        tap(pay.btnDone)
        app.returnResult(request, pay)
        assertEquals("obtain_success", app.nextCall(PLUGIN).method)
        val sent = server.received.first()
        assertEquals("tok-channel", sent.authorization)
        // qty, channel_id and subscription_model come from store's quantity, resourceId and
        // subscriptionModel; payment_gateway is added by the app.
        val details = mapOf("qty" to "2", "channel_id" to "42", "payment_gateway" to "epayment", "subscription_model" to "monthly")
        assertEquals(details, sent.form)
    }

    @Test
    fun startPaymentHandsTheServersPageToOnPaymentSuccess() {
        var page = ""
        // pay returns the success string, which holds the server's page.
        val log = okHttpLog { page = pay("alice", 500) as String }
        assertTrue(page, "Pay NPR 500" in page)
        // Neither the username nor the page text may be logged.
        assertTrue(log.toString(), log.none { "alice" in it || "Pay NPR" in it })
        assertEquals(mapOf("amount" to "500", "username" to "alice"), server.received.single().form)
    }

    @Test
    fun topUpCancelledOrDeclinedReportsFailureToDart() {
        val app = AppRun()
        // Both ways out, the Cancel item and Back, must report the same failure text.
        val cancelled = listOf<(GerpSdkMainActivity) -> Unit>({ press(it, R.id.action_cancel) }, { it.onBackPressed() })
        for (leave in cancelled) {
            val call = topUp(app, "bob", leave)
            assertEquals("top_up_failed", call.method)
            // The argument includes its trailing space, exactly as the app sends it.
            assertEquals("Cancelled ", call.arguments)
        }
        // The server declines an unpaid top-up: its confirm page has an empty transaction_id.
        val declined = topUp(app, "bob") {
            browse(it.webview, server.url("/genius/payment/"))
            press(it, R.id.action_done)
        }
        assertEquals("top_up_failed", declined.method)
        assertEquals("Failed", declined.arguments)
    }

    @Test
    fun storeLoadsThePageOfEachTypeAndCancelReportsTheType() {
        val app = AppRun()
        val base = server.url("/api")
        val pages = mapOf(
            "channel" to "/resellers/r1/subscribers/s1/serial/stb1/subscriptions/-/channels",
            "movie" to "/resellers/r1/subscribers/s1/serial/stb1/subscriptions/-/movies",
            "packages" to "/resellers/r1/subscribers/s1/serial/stb1/subscriptions/-/packages",
            "show" to "/subscriber/subscriptions/v1/namespaces/r1/subscribers/s1/stbs/stb1/tv-shows",
            "discountCoupon" to "/subscriber/subscription/v1/subscribers/s1/movies/42/coupon-discount",
            "wimoPayment" to "",
        )
        for ((type, page) in pages) {
            // wimoPayment goes through the wimo_payment method; every other type goes through
            // obtain.
            val (_, pay) = store(app, type, if (type == "wimoPayment") "wimo_payment" else "obtain")
            // Each type loads its own path under baseUrl, built from store's ids. For example,
            // channel gives base +
            // /resellers/r1/subscribers/s1/serial/stb1/subscriptions/-/channels, and
            // discountCoupon puts resourceId 42 in its path. wimoPayment loads baseUrl itself.
            assertEquals(base + page, shadowOf(pay.webview).lastLoadedUrl)
        }
        // An unpaid purchase is declined: no Done, and Cancel reports the type.
        val (request, pay) = store(app, "movie")
        browse(pay.webview, shadowOf(pay.webview).lastLoadedUrl)
        // movie was never marked paid, so after browsing, Done stays hidden.
        assertEquals(View.GONE, pay.btnDone.visibility)
        tap(pay.btnCancel)
        app.returnResult(request, pay)
        val call = app.nextCall(PLUGIN)
        // Cancel reports obtain_failed with the purchase type as its argument.
        assertEquals("obtain_failed", call.method)
        assertEquals("movie", call.arguments)
    }

    @Test
    fun startPaymentReportsARefusalToOnPaymentFailure() {
        // The server refuses an amount of 0 with 422, which reaches onPaymentFailure as an
        // HttpException.
        assertEquals(422, (pay("alice", 0) as HttpException).code())
    }

    /**
     * Dart starts a top-up; the checkout screen opens over the splash screen, which stops under
     * it and restarts when it closes, as on a device. Returns what Dart is told.
     */
    private fun topUp(app: AppRun, user: String, act: (GerpSdkMainActivity) -> Unit): MethodCall {
        // These are the keys the plugin reads for top_up_start; baseurl points the checkout at the
        // local server.
        val start = hashMapOf("username" to user, "amount" to 500, "product" to "wallet", "token" to "tok-$user", "baseurl" to server.url("/"))
        assertEquals(true, app.call(PLUGIN, "top_up_start", start).value)
        val request = app.nextIntent()
        // Dart's call starts SplashActivity, which then starts the checkout.
        assertEquals(SplashActivity::class.java.name, request.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, request).setup()
        val checkout = app.next(GerpSdkMainActivity::class.java)
        // The splash is paused and stopped only after the checkout is up, as when one screen
        // covers another.
        splash.pause().stop()
        // Closed even when a step fails: a splash screen left started would take the next test's checkout.
        try {
            act(checkout)
            waitFor { checkout.isFinishing.takeIf { it } }
            // The splash comes back to the front, and its result, not the checkout's, goes to
            // MainActivity.
            splash.restart().resume()
            app.returnResult(request, splash.get())
        } finally {
            splash.close()
        }
        return app.nextCall(PLUGIN)
    }

    /** Dart opens the store for a purchase of this type. Returns the request and the store screen. */
    private fun store(app: AppRun, type: String, method: String = "obtain"): Pair<Intent, EPaymentActivity> {
        val estore = hashMapOf(
            "token" to "tok-$type", "baseUrl" to server.url("/api"), "resellerId" to "r1", "subscriberId" to "s1",
            "serial" to "stb1", "quantity" to "2", "resourceId" to "42", "subscriptionModel" to "monthly", "type" to type,
            "barColorHex" to "#003366", "barContentColorHex" to "#FFFFFF", "discountCoupon" to "SAVE10",
        )
        // The estore map is nested under its own key in the call's arguments.
        assertEquals(true, app.call(PLUGIN, method, hashMapOf("estore" to estore)).value)
        val request = app.nextIntent()
        return request to app.next(EPaymentActivity::class.java, request)
    }

    /**
     * Plays the WebView from url: each page comes through the client's interception, or else
     * loads plainly; it is reported started and finished, and its meta refresh is followed.
     */
    private fun browse(webview: WebView, first: String) {
        // Only the client's hooks are called here; nothing makes the WebView itself load a page.
        val client = shadowOf(webview).webViewClient
        var url: String? = first
        while (url != null) {
            val at: String = url
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(at)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf<String, String>()
            }
            // A null from shouldInterceptRequest means the WebView would load the page itself, so
            // the test fetches it directly instead.
            val page = (client.shouldInterceptRequest(webview, request)?.data ?: URL(at).openStream()).reader().readText()
            client.onPageStarted(webview, at, null)
            client.onPageFinished(webview, at)
            url = Regex("url=([^\"]+)").find(page)?.let { URI(at).resolve(it.groupValues[1]).toString() }
        }
    }

    /** The user presses a menu item, which must be showing. */
    private fun press(checkout: GerpSdkMainActivity, id: Int) {
        val item = checkout.menu.findItem(id)
        // A hidden item fails the test instead of being selected.
        assertTrue(item.isVisible)
        checkout.onOptionsItemSelected(item)
    }

    /** The user taps a button, which must be showing. */
    private fun tap(button: View) {
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
    }

    /** What OkHttp writes to the log while block runs. */
    private fun okHttpLog(block: () -> Unit): List<String> {
        // Copy-on-write because the block may make OkHttp log from its own threads.
        val log = CopyOnWriteArrayList<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { log += record.message }
            override fun flush() {}
            override fun close() {}
        }
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        logger.addHandler(handler)
        try {
            block()
        } finally {
            // The handler is removed in finally, so a failing block leaves nothing on the shared
            // logger.
            logger.removeHandler(handler)
        }
        // Android log messages are added too, so both logs are checked.
        return log + ShadowLog.getLogs().map { it.msg }
    }

    /** startPayment against the stand-in; what its callback got, checked to arrive on the main looper. */
    private fun pay(user: String, amount: Int): Any {
        // BASE_URL is a shared setting assigned here, so it points at this test's server before
        // each call.
        PaymentApiBaseService.BASE_URL = server.url("/")
        var outcome: Any? = null
        var onMain = false
        PaymentApiServiceManager(PaymentApiService(user, amount)).startPayment(object : IPaymentEvent {
            override fun onPaymentFailure(error: Throwable?) {
                onMain = Looper.getMainLooper().isCurrentThread
                outcome = error
            }

            override fun onPaymentSuccess(response: String?) {
                onMain = Looper.getMainLooper().isCurrentThread
                outcome = response
            }
        })
        // waitFor runs the main looper until the callback has set outcome; the callback must also
        // have run on the main looper thread.
        return waitFor { outcome }.also { assertTrue(onMain) }
    }
}
