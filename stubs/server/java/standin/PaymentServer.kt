// Stand-in for the payment servers (a billing service can't be had here): plain http on loopback.
// Every payment stays unpaid (declined) until a test's own markPaid call; what arrives is recorded.
// A paid payment's form post is answered with a redirect to its confirm page, an unpaid one with a
// page that leads there.
package standin

import java.net.InetAddress
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PaymentServer {
    /** One request as the server received it: its path, Authorization header and form fields. */
    data class Received(val path: String, val authorization: String?, val form: Map<String, String>)

    private val server = MockWebServer()
    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val stores = listOf("/channels", "/movies", "/packages", "/tv-shows", "/coupon-discount")
    val received = CopyOnWriteArrayList<Received>()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun url(path: String): String = server.url(path).toString()

    /** Sets a payment paid: a top-up by its username, a store purchase by its token. */
    fun markPaid(key: String) {
        paid += key
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val token = request.getHeader("Authorization")
        // A form body read as the query of a URL, which decodes it the same way.
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl().let { url ->
            url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        }
        received += Received(path, token, form)
        return when {
            path.endsWith("/genius/payment/") -> topUp(form)
            stores.any { path.endsWith(it) } && token != null ->
                if (token in paid) redirect("/payment/confirm?status=success") else page("Pay for your purchase", "/payment/confirm?status=failed")
            path.endsWith("/payment/confirm") -> page("Payment " + (request.requestUrl!!.queryParameter("status") ?: "done"), null)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun topUp(form: Map<String, String>): MockResponse {
        val amount = form["amount"]?.toIntOrNull() ?: 0
        if (amount <= 0) return MockResponse().setResponseCode(422).setBody("amount must be above 0")
        val user = form["username"] ?: ""
        val transaction = if (user in paid) "T${received.size}" else ""
        val confirm = "/payment/confirm?product=wallet&payment_id=P${received.size}&payment_method=wallet" +
            "&transaction_id=$transaction&customer_code=${URLEncoder.encode(user, "UTF-8")}"
        return if (user in paid) redirect(confirm) else page("Pay NPR $amount", confirm)
    }

    private fun redirect(location: String) = MockResponse().setResponseCode(303).setHeader("Location", location)

    /** An HTML page that leads on to next, when given, by a meta refresh. */
    private fun page(title: String, next: String?): MockResponse {
        val refresh = next?.let { "<meta http-equiv=\"refresh\" content=\"0; url=$it\">" } ?: ""
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><head>$refresh<title>$title</title></head><body>$title</body></html>")
    }
}
