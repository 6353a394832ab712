/*
 * Exposes the checkout event to UI observers by handing out the single instance held in
 * Repository, so every view model shares it.
 */
package np.com.geniussystems.flutter_gerp_plugin.model

import android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.event.SingleLiveEvent
import androidx.lifecycle.ViewModel
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result

class GerpSdkViewModel : ViewModel() {
    val checkout: SingleLiveEvent<Result<Checkout>> by lazy { Repository.checkout }
}
