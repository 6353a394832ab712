/*
 * Holds the shared string keys for the channel, the method and callback names, and the map and
 * extra keys used by the plugin and SSOFragment.
 */
package np.com.geniussystems.flutter.plugin.flutter_mywlink_login

object SSOConstants {
    const val INVOKE_METHOD_NAME_INIT = "init"
    const val METHOD_CHANNEL_NAME = "flutter_mywlink_login"
    const val APP_ID = "appId"
    const val CLIENT_IDENTIFIER = "clientIdentifier"
    const val ERROR = "error"
    const val SUCCESS = "success"
    const val TOKEN = "token"
    const val USERNAME = "username"
    const val ENABLE_QR_LOGIN = "enableQRLogin"
    const val ENABLE_SMS_LOGIN = "enableSMSLogin"
}
