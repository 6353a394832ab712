/*
 * Reads the scanned text as a token, checks it with the server inside a coroutine tied to the
 * activity's lifecycle, and then either opens the user list or broadcasts an error. onCreate
 * stores appId and clientIdentifier from the starting intent and launches the scanner at once.
 * onActivityResult handles only results carrying BAR_CODE_REQUEST_CODE, and the activity finishes
 * after either outcome.
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.lifecycleScope

import com.google.zxing.integration.android.IntentIntegrator

import java.io.IOException

import kotlinx.coroutines.launch

import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.base.BaseActivity
import np.com.geniussystems.wlinklogin.lib.helper.Constant

/**
 * Scans the QR code that holds the user's WorldLink token and validates it as SingleSignOn's
 * account path does: success opens UserSelectionActivity, a server error sends the LOGIN_RESULT
 * broadcast, and a cancelled scan ends as Back does.
 */
class BarCodeScannerActivity : BaseActivity() {
    private var appId: String? = null
    private var clientIdentifier: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appId = intent.getStringExtra(Constant.APP_ID)
        clientIdentifier = intent.getStringExtra(Constant.CLIENT_IDENTIFIER)
        // The request code lets onActivityResult tell the scan's result apart from any other
        // result this activity receives.
        IntentIntegrator(this).setRequestCode(Constant.BAR_CODE_REQUEST_CODE).initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != Constant.BAR_CODE_REQUEST_CODE) return
        // parseActivityResult gives null contents for a cancelled scan, so that case leaves the
        // same way as pressing Back.
        val token = IntentIntegrator.parseActivityResult(resultCode, data)?.contents
        if (token == null) {
            onBackPressed()
            return
        }
        // The scanned text is the token this request carries, so a new service and manager are
        // built for each scan.
        val apiServiceManager = WlinkApiServiceManager(WlinkApiService("https://worldlink.com.np", token))
        lifecycleScope.launch {
            // An IOException, such as an unreachable server, becomes a null response. That takes
            // the error branch below with code -1 and an empty message.
            val response = try {
                apiServiceManager.validateToken(appId.toString(), clientIdentifier.toString())
            } catch (e: IOException) {
                null
            }
            val body = response?.body()
            // A successful HTTP status is not enough, because a body whose error flag is true
            // still fails. A missing flag or a missing body passes, since null != true.
            if (response?.isSuccessful == true && body?.error != true) {
                val intent = Intent(this@BarCodeScannerActivity, UserSelectionActivity::class.java)
                intent.putExtra("token", body?.response?.token)
                startActivity(intent)
            } else {
                val intent = Intent(Constant.RECEIVER_ACTION)
                intent.putExtra("is_error", true)
                intent.putExtra("code", body?.code ?: -1)
                intent.putExtra("message", response?.errorBody()?.string() ?: "")
                sendBroadcast(intent)
            }
            // This runs on both branches, so the scanner leaves the back stack whichever way
            // validation went.
            finish()
        }
    }
}
