/*
 * Fixes one username and amount at construction and sends them on each payment call.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import io.reactivex.Single

class PaymentApiService(
    private val username: String,
    private val amount: Int
) : PaymentApiBaseService() {

    fun payment(): Single<String> = paymentServiceInterface.payment(amount, username)
}
