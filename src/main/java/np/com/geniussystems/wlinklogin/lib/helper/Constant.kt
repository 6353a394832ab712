package np.com.geniussystems.wlinklogin.lib.helper

/**
 * Class that holds the constant values that have to be static
 * these are the keys that are required for different use in different classes
 */
object Constant {
    //requestcode for Barcode
    const val BAR_CODE_REQUEST_CODE = 123

    const val IS_APP_INSTALLED = "is_app_installed"
    const val APP_ID = "appid"

    const val IS_QR_ENABLED = "is_qr_enabled"
    const val IS_SMS_ENABLED = "is_sms_enabled"
    /**
     * Holds the same text that BaseActivity puts under the "from" extra, so the two values must
     * stay equal.
     */
    const val IS_BACK_PRESS = "back_press"

    const val CLIENT_IDENTIFIER = "client_identifier"

    //broadcast action used for the login result
    const val RECEIVER_ACTION = "np.com.worldlink.LOGIN_RESULT"
}
