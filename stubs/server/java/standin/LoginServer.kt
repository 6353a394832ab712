// Stand-in for the login API servers that the code names (https://isp-portal.example and
// https://worldlink.com.np): a sign-in service can't be had here. It answers the four calls of
// IApiService from the subscribers in subscribers.json, on 127.0.0.1 over HTTPS with the build's
// test certificate; a JVM hosts file (-Djdk.net.hosts.file) points both host names here.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class LoginServer(private val keyStore: File = File("target/test-tls/server.p12")) {
    class User(
        @SerializedName("machine_name") val machineName: String,
        @SerializedName("client_name") val clientName: String,
        @SerializedName("email") val email: String,
        @SerializedName("account_type") val accountType: String,
        @SerializedName("pay_plan") val payPlan: String
    )

    class Subscriber(
        @SerializedName("cell_number") val cellNumber: String,
        @SerializedName("worldlink_token") val worldlinkToken: String,
        @SerializedName("client_token") val clientToken: String,
        @SerializedName("user_list") val userList: List<User>
    )

    private val gson = Gson()
    private val subscribers: List<Subscriber> = gson.fromJson(
        LoginServer::class.java.getResource("/subscribers.json")!!.readText(), Array<Subscriber>::class.java
    ).toList()

    /** The SMS gateway's part: the last code sent to each cell number. */
    val sentCodes = ConcurrentHashMap<String, String>()
    private val server = MockWebServer()

    fun start(port: Int = 443) {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD) }.keyManagers
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    val requestCount get() = server.requestCount

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, JsonObject::class.java) }
        val cellNumber = body?.get("cell_number")?.asString
        val subscriber = subscribers.find { it.cellNumber == cellNumber }
        return when (url.encodedPath.substringAfterLast('/')) {
            "register" -> if (subscriber == null) unknownNumber() else {
                val code = "%04d".format((0..9999).random())
                sentCodes[subscriber.cellNumber] = code
                println("SMS to ${subscriber.cellNumber}: your login code is $code")
                reply(200, mapOf("code" to 200, "error" to false, "message" to "Code sent to ${subscriber.cellNumber}"))
            }
            "login" -> when {
                subscriber == null -> unknownNumber()
                sentCodes[subscriber.cellNumber] != body?.get("code")?.asString ->
                    reply(401, mapOf("code" to 401, "error" to true, "response" to "Invalid verification code"))
                else -> {
                    sentCodes.remove(subscriber.cellNumber)
                    reply(200, mapOf("code" to 200, "error" to false, "response" to mapOf("token" to token(subscriber, url.queryParameter("client_identifier")))))
                }
            }
            "validate-with-worldlink-token" -> {
                val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
                val owner = subscribers.find { it.worldlinkToken == bearer }
                    ?: return reply(401, mapOf("code" to 401, "error" to true, "response" to "Invalid WorldLink token"))
                reply(200, mapOf("code" to 200, "error" to false, "response" to mapOf("token" to token(owner, url.queryParameter("client_identifier")))))
            }
            "subscribers" -> {
                val clientToken = body?.get("client_token")?.asString
                val username = body?.get("username")?.asString
                if (subscribers.any { s -> s.clientToken == clientToken && s.userList.any { it.machineName == username } }) {
                    reply(200, mapOf("access_token" to UUID.randomUUID().toString(), "refresh_token" to UUID.randomUUID().toString(),
                        "token_type" to "Bearer", "expires_in" to 3600))
                } else {
                    reply(401, mapOf("code" to 401, "error" to true, "response" to "Invalid client token"))
                }
            }
            else -> reply(404, mapOf("code" to 404, "error" to true, "response" to "Not found"))
        }
    }

    private fun unknownNumber() =
        reply(422, mapOf("code" to 422, "error" to true, "response" to mapOf("cell_number" to listOf("The cell number is not registered."))))

    private fun reply(status: Int, body: Any) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /** A signed JWT of the subscriber's claims; the app only decodes it. */
    private fun token(subscriber: Subscriber, clientIdentifier: String?): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val now = System.currentTimeMillis() / 1000
        val claims = mapOf(
            "iat" to now, "exp" to now + 3600, "iss" to "isp-portal.example",
            "cell_number" to subscriber.cellNumber.toLong(), "client_identifier" to clientIdentifier,
            "sdk_version" to "0.1", "user_list" to subscriber.userList
        )
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(gson.toJson(claims).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIGNING_KEY, "HmacSHA256")) }
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
        val SIGNING_KEY = "login stand-in signing key".toByteArray()
    }
}
