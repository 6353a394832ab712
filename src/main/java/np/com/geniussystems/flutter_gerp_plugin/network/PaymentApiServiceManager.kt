/*
 * Runs the payment request on the IO scheduler and reports the outcome to an IPaymentEvent
 * listener on the main thread. Every subscription is held in one CompositeDisposable, so destroy
 * can cancel requests still in flight.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.event.IPaymentEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

class PaymentApiServiceManager(private val apiService: PaymentApiService) {

    private val TAG = "PaymentApiServiceManager"
    private val disposable = CompositeDisposable()

    /**
     * Each call starts a separate request with its own callback, which gets exactly one success or
     * failure.
     */
    fun startPayment(paymentEvent: IPaymentEvent) {
        disposable.add(
            apiService.payment()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                    object : DisposableSingleObserver<String>() {
                        override fun onSuccess(response: String) {
                            paymentEvent.onPaymentSuccess(response)
                        }

                        override fun onError(error: Throwable) {
                            paymentEvent.onPaymentFailure(error)
                        }
                    }
                )
        )
    }

    /**
     * Once disposed, the composite disposes later startPayment subscriptions immediately, and
     * their callbacks are not delivered.
     */
    fun destroy() {
        disposable.dispose()
    }
}
