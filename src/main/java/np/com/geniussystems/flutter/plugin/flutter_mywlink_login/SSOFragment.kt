/*
 * Hosts the native sign-on flow. It reads the launch extras, runs a SingleSignOn login and
 * finishes with a result intent whose extras FlutterMywlinkLoginPlugin reads back.
 */
package np.com.geniussystems.flutter.plugin.flutter_mywlink_login

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import np.com.geniussystems.wlinklogin.lib.SingleSignOn
import np.com.geniussystems.wlinklogin.lib.SingleSignOnCallback

class SSOFragment : AppCompatActivity(), SingleSignOnCallback {
    private var singleSignOn: SingleSignOn? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sso_fragment)
        callSSOInit()
    }

    fun callSSOInit() {
        // The extras must be present or the !! throws; a missing string becomes "null" through
        // toString, and a missing flag reads as false.
        val appId = intent.extras!!.getString(SSOConstants.APP_ID).toString()
        val clientIdentifier = intent.extras!!.getString(SSOConstants.CLIENT_IDENTIFIER).toString()
        val enableQRLogin = intent.extras!!.getBoolean(SSOConstants.ENABLE_QR_LOGIN)
        val enableSMSLogin = intent.extras!!.getBoolean(SSOConstants.ENABLE_SMS_LOGIN)
        singleSignOn = SingleSignOn(
            this, enableQRLogin, enableSMSLogin, appId, clientIdentifier
        )
        // init runs before the callback is set and before login starts, so the callback is in
        // place when the login reports back.
        singleSignOn!!.init()
        singleSignOn?.setOnSingleSignOnCallback(this)
        singleSignOn?.login()
    }

    override fun onLoginSuccess(token: String?, username: String?) {
        val intent = Intent()
        intent.putExtra("token", token)
        intent.putExtra("username", username)
        // RESULT_OK with "token" and "username" extras is what the plugin turns into its success
        // call.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onLoginError(message: String?) {
        val intent = Intent()
        intent.putExtra("error", message)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the SingleSignOn instance whenever the activity is destroyed, whether or not a
        // result was set.
        singleSignOn?.deinit()

    }
}
