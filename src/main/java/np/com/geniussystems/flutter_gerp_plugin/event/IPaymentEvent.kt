/*
 * Callback contract for a payment's outcome, either a failure throwable or a success response.
 */
package android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.event

interface IPaymentEvent {
    fun onPaymentFailure(error: Throwable?)
    fun onPaymentSuccess(response: String?)
}
