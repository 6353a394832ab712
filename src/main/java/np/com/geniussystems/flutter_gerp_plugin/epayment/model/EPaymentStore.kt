/*
 * Carries token, base URL, subscription and bar colour settings in one serializable value;
 * discountCoupon is the only optional constructor argument.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment.model

import java.io.Serializable

data class EPaymentStore(
    val token: String,
    val baseURL: String,
    val resellerId: String,
    val subscriberID: String,
    val serial: String,
    val quantity: String,
    val resourceID: String,
    val subscriptionModel: String,
    val type: String,
    val barColorHex: String,
    val barContentColorHex: String,
    val discountCoupon: String = ""
    ) : Serializable {
    /**
     * Shared string constants; shows holds show, and this discountCoupon is separate from the
     * constructor property of the same name.
     */
    companion object {
        val channel = "channel"
        val movie = "movie"
        val packages = "packages"
        val shows =  "show"
        val discountCoupon = "discountCoupon"
        val wimoPayment = "wimoPayment"
    }
}
