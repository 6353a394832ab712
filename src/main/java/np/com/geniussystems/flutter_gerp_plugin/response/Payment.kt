/*
 * Maps a payment JSON object onto fields through Gson names. Every field is a nullable String, so
 * a missing key leaves null.
 */
package np.com.geniussystems.flutter_gerp_plugin.response

import com.google.gson.annotations.SerializedName

data class Payment(
    @SerializedName("action_url") val actionUrl: String? = null,
    @SerializedName("amount") val amount: String? = null,
    @SerializedName("product") val product: String? = null,
    @SerializedName("payment_for") val paymentFor: String? = null,
    @SerializedName("customer_code") val customerCode: String? = null
)
