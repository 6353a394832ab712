/*
 * Top-up settings passed inside a Bundle, which is why it is Serializable.
 */
package np.com.geniussystems.flutter_gerp_plugin.api

import java.io.Serializable

data class Config(
    val username: String,
    val amount: Int,
    val product: String,
    val token: String,
    val baseUrl: String
) : Serializable
