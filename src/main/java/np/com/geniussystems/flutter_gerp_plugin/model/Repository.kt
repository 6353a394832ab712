/*
 * Holds one process-wide checkout event, created on first access and shared by every reader,
 * including GerpSdkViewModel.
 */
package np.com.geniussystems.flutter_gerp_plugin.model

import android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.event.SingleLiveEvent
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result

object Repository {
    val checkout by lazy { SingleLiveEvent<Result<Checkout>>() }
}
