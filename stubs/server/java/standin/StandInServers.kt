// Starts the login and payment stand-in servers (see README) and keeps them up until stopped.
package standin

fun main() {
    LoginServer().start()
    val payment = PaymentServer().apply { start() }
    println("login stand-in: https://isp-portal.example and https://worldlink.com.np on 127.0.0.1:443")
    println("payment stand-in: ${payment.url("/")} (unpaid; pass it as baseurl or baseUrl)")
    Thread.currentThread().join()
}
