/*
 * String keys for the plugin's method channel: the channel name, plus top-up, wimo payment and
 * obtain actions with their success, error and failed variants.
 */
package np.com.geniussystems.flutter_gerp_plugin.utils

object MethodChannelConstant {
    const val CHANNEL_NAME = "flutter_gerp_plugin"
    const val TOP_UP_START = "top_up_start"
    const val WIMO_PAYMENT = "wimo_payment"
    const val WIMO_PAYMENT_SUCCESS = "wimo_payment_success"
    const val WIMO_PAYMENT_ERROR = "wimo_payment_error"
    const val TOP_UP_SUCCESS = "top_up_success"
    const val TOP_UP_FAILED = "top_up_failed"
    const val OBTAIN = "obtain"
    const val OBTAIN_FAILED = "obtain_failed"
    const val OBTAIN_SUCCESS = "obtain_success"
}
