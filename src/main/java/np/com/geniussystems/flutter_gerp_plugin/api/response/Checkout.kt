/*
 * Holds five text fields describing one checkout, serializable through Java serialization.
 */
package np.com.geniussystems.flutter_gerp_plugin.api.response

import java.io.Serializable

data class Checkout (
    val product: String,
    val paymentId: String,
    val paymentMethod: String,
    val transactionId: String,
    val customerCode: String
): Serializable
