/*
 * A screen that takes a registered mobile number and requests a PIN for it, then opens
 * OTPVerificationActivity. onCreate reads the appid and client_identifier extras and wires the
 * button. Each tap checks connectivity and the number's length, then shows the shared dialog and
 * runs requestPin in a lifecycle-bound coroutine. On failure it shows a toast and stays on this
 * screen. On success it passes the number and both extras to the verification screen and closes
 * itself.
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson

import java.io.IOException

import kotlinx.coroutines.launch

import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.api.model.LoginErrorResponse2
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestBody
import np.com.geniussystems.wlinklogin.lib.base.BaseActivity
import np.com.geniussystems.wlinklogin.lib.helper.SingletonDialog

class OTPRequestActivity : BaseActivity() {
    /**
     * This is the shared SingletonDialog instance, set in onCreate; the same object is shown
     * before the call and dismissed after it.
     */
    var progressbar: SingletonDialog? = null
    private var etRegisteredNumber: EditText? = null
    private var continueButton: Button? = null
    /**
     * appId and clientIdentifier stay null when their extras are absent.
     */
    var appId: String? = null
    var clientIdentifier: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otprequest)


        progressbar = SingletonDialog.instance
        continueButton = findViewById(R.id.btn_request)
        etRegisteredNumber = findViewById(R.id.et_phone_number)


        if (intent != null) {
            this.appId = intent.getStringExtra("appid")
            this.clientIdentifier = intent.getStringExtra("client_identifier")
        }

        continueButton?.setOnClickListener {
            // Connectivity is checked before the number, so an offline tap always shows the
            // no-network toast.
            if (checkNetwork(this)) {
                val cellNumber: String = etRegisteredNumber?.text.toString()
                // Only the length is checked: a 9-character entry is refused, and any text of 10
                // or more characters passes, whether or not it is all digits.
                if (cellNumber.isNotEmpty() && cellNumber.length >= 10) {

                    progressbar?.show(
                        this@OTPRequestActivity, getString(R.string.sending_verification_code)
                    )


                    // A new service and manager are built on every tap, each with a fixed base
                    // URL.
                    val service = WlinkApiService("https://isp-portal.example", "")
                    val apiService = WlinkApiServiceManager(service)
                    // lifecycleScope cancels this coroutine if the activity is destroyed before
                    // requestPin returns.
                    lifecycleScope.launch {
                        val request = PinRequestBody(
                            cellNumber,
                            "sdk", "cctv", "android", "en"
                        )

                        // Only an IOException is caught and turned into a null response; any other
                        // exception is not caught here.
                        val response = try {
                            // The toString() calls send a missing extra as the text "null".
                            apiService.requestPin(
                                appId.toString(),
                                clientIdentifier.toString(),
                                "0.1",
                                request
                            )
                        } catch (e: IOException) {
                            null
                        }
                        // The dialog closes after requestPin returns; the next screen opens only
                        // when the server accepted the request.
                        progressbar?.dismiss()
                        // Three cases count as failure: a null response, a non-2xx status, or a
                        // 2xx body whose error flag is true. For example, after an IOException,
                        // response?.isSuccessful is null, which is not true, so this branch runs.
                        if (response?.isSuccessful != true || response?.body()?.error == true) {
                            // A refused number comes back in the error shape whose cellNumber list
                            // holds the message.
                            val error = runCatching {
                                // runCatching turns a malformed error body into null instead of
                                // throwing.
                                Gson().fromJson(response?.errorBody()?.string(), LoginErrorResponse2::class.java)
                            }.getOrNull()
                            // The message is chosen in this order: the first cellNumber entry,
                            // then the body's message, then the HTTP status message, then the
                            // literal fallback. So a caught IOException ends at the fallback text.
                            val message = error?.response?.cellNumber?.getOrNull(0)
                                ?: response?.body()?.message ?: response?.message() ?: "No Intenet"
                            Toast.makeText(this@OTPRequestActivity, message, Toast.LENGTH_SHORT).show()
                            // Leaving the coroutine keeps this screen open, so the user can
                            // correct the number and tap again.
                            return@launch
                        }
                        val otpVerificationIntent =
                            Intent(baseContext, OTPVerificationActivity::class.java).also {
                                it.putExtra("cell_number", cellNumber)
                                it.putExtra("appid", appId)
                                it.putExtra("client_identifier", clientIdentifier)
                            }
                        startActivity(otpVerificationIntent)
                        // finish() removes this screen, so pressing back on the verification
                        // screen does not return here.
                        finish()

                    }


                } else {
                    Toast.makeText(this@OTPRequestActivity, "Please, Enter valid mobile number.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@OTPRequestActivity, "No Intenet", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On API 23 and later, this returns true only when the default network has a Wi-Fi or cellular
     * transport. A default network with only another transport, such as Ethernet, counts as
     * offline. Older versions fall back to activeNetworkInfo.isConnected. A missing network or
     * missing capabilities gives false.
     */
    private fun checkNetwork(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // representation of the default network
            connMgr.activeNetwork?.let { network ->

                // representation of the network capabilities
                connMgr.getNetworkCapabilities(network)?.run {
                    return@run when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true

                        else -> false
                    }
                }
            } ?: false
        } else {
            connMgr.activeNetworkInfo?.run {
                return@run isConnected
            } ?: false
        }
    }
}
