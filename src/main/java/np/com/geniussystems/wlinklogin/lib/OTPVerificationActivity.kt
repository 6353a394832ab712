/*
 * Takes a one-time PIN for the cell number passed in the starting intent and sends it to the
 * verify endpoint. If the response reports success, it opens UserSelectionActivity with the
 * returned token and closes itself. The PIN can be sent in two ways: finishing entry in the OTP
 * view sends it straight away and stores it in otpValue, and the validate button later resends
 * that stored value. Both paths first call checkNetwork, then show the shared progress dialog, and
 * every outcome of the request dismisses it before showing a toast.
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mukesh.OtpView
import java.io.IOException
import kotlinx.coroutines.launch
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.api.model.LoginErrorResponse
import np.com.geniussystems.wlinklogin.lib.api.model.LoginErrorResponse2
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody
import np.com.geniussystems.wlinklogin.lib.base.BaseActivity
import np.com.geniussystems.wlinklogin.lib.helper.SingletonDialog

class OTPVerificationActivity: BaseActivity() {
    private var otpView: OtpView? = null
    private var validateButton: Button? = null
    /**
     * appId and clientIdentifier come from the "appid" and "client_identifier" extras; because the
     * request uses toString(), a missing extra is sent as the text "null".
     */
    var appId:String?=null
    var clientIdentifier:String?=null
    /**
     * Set only by the OTP completion listener, so a button tap before the code is complete sends
     * "null".
     */
    var otpValue:String? = null
    var progressbar: SingletonDialog?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otpactivity)
        progressbar = SingletonDialog.instance
        // Read once for both paths; if the extra is absent, the request body carries an empty
        // string instead.
        val cellNumber = intent?.getStringExtra("cell_number")
        validateButton = findViewById(R.id.validate_button)
        intent?.let {
            appId = it.getStringExtra("appid")
            clientIdentifier = it.getStringExtra("client_identifier")
        }
        otpView = findViewById(R.id.otp_view)
        // The listener receives the complete code, stores it for the validate button and submits
        // it at once.
        otpView?.setOtpCompletionListener { otp ->
            otpValue = otp
            // Connectivity is checked before the dialog is shown, so the offline branch only shows
            // a toast and has no dialog to dismiss.
            if (checkNetwork(this)) {
                progressbar?.show(this, getString(R.string.please_wait))
                // Each submission builds a new service and manager; nothing is kept between
                // attempts.
                val apiService = WlinkApiService("https://isp-portal.example", "")
                val apiServiceManager = WlinkApiServiceManager(apiService)

                // lifecycleScope cancels this coroutine if the activity is destroyed while the
                // request is still running.
                lifecycleScope.launch {
                    // Only IOException is caught here; it dismisses the dialog and ends the
                    // coroutine, so nothing after this block runs for that attempt.
                    val response = try {
                        apiServiceManager.verifyPin(
                            appId.toString(),
                            clientIdentifier.toString(),
                            "0.1",
                            PinVerifyBody(cellNumber ?: "", otp)
                        )
                    } catch (e: IOException) {
                        progressbar?.dismiss()
                        Toast.makeText(baseContext, "No Intenet", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // Only an explicit false counts as success; a null body or an error
                            // flag of true or null falls through to the failure check below.
                            if (it.error == false) {
                                val intent = Intent(
                                    this@OTPVerificationActivity,
                                    UserSelectionActivity::class.java
                                )
                                // If the response carries no token, the extra is stored as null
                                // and UserSelectionActivity receives no usable value.
                                intent.putExtra("token",it.response?.token)
                                progressbar?.dismiss()
                                startActivity(intent)
                                // finish() removes this screen, so pressing back from user
                                // selection does not come back to PIN entry.
                                finish()
                            }
                        }
                        // Without an explicit success the dialog closes and the login is told
                        // to have failed.
                        if (response.body()?.error != false) {
                            progressbar?.dismiss()
                            Toast.makeText(baseContext, "Login Failed", Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        // string() consumes the error body, so it is read once into a local and
                        // both parse attempts use that copy.
                        val errorBody = response.errorBody()?.string()
                        var code: Int? = 0;
                        var message: String? = null
                        // The first shape expects response to be a plain string; if the server
                        // sends an object there, Gson throws JsonSyntaxException and the second
                        // shape is tried instead.
                        try {
                            val errorResponse =
                                Gson().fromJson(errorBody, LoginErrorResponse::class.java)
                            code = errorResponse.code
                            message = errorResponse.response
                        } catch (e: JsonSyntaxException) {
                            val errorResponse =
                                Gson().fromJson(errorBody, LoginErrorResponse2::class.java)
                            code = errorResponse.code
                            // The message is the first entry of the cellNumber list; getOrNull(0)
                            // gives null for an empty list. For example, code 422 with the list
                            // ["invalid"] shows the toast "422 : invalid".
                            message = errorResponse?.response?.cellNumber?.getOrNull(0)
                        }
                        progressbar?.dismiss()
                        Toast.makeText(baseContext, "$code : $message", Toast.LENGTH_SHORT).show()
                    }

                }
            } else {
                Toast.makeText(this, "No Intenet", Toast.LENGTH_SHORT).show()
            }
        }

        // Resends the stored otpValue using the same request and the same success and error
        // handling as the completion listener.
        validateButton?.setOnClickListener {
            if (checkNetwork(this)) {
                progressbar?.show(this, getString(R.string.please_wait))
                val apiService = WlinkApiService("https://isp-portal.example", "")
                val apiServiceManager = WlinkApiServiceManager(apiService)

                lifecycleScope.launch {
                    val response = try {
                        apiServiceManager.verifyPin(
                            appId.toString(),
                            clientIdentifier.toString(),
                            "0.1",
                            PinVerifyBody(cellNumber ?: "", otpValue.toString())
                        )
                    } catch (e: IOException) {
                        progressbar?.dismiss()
                        Toast.makeText(baseContext, "No Intenet", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // Same rule as the completion path: only error == false opens the next
                            // screen.
                            if (it.error == false) {
                                val intent = Intent(
                                    this@OTPVerificationActivity,
                                    UserSelectionActivity::class.java
                                )
                                intent.putExtra("token",it.response?.token)
                                progressbar?.dismiss()
                                startActivity(intent)
                                finish()
                            }
                        }
                        // Without an explicit success the dialog closes and the login is told
                        // to have failed.
                        if (response.body()?.error != false) {
                            progressbar?.dismiss()
                            Toast.makeText(baseContext, "Login Failed", Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        val errorBody = response.errorBody()?.string()
                        var code: Int? = 0;
                        var message: String? = null
                        try {
                            val errorResponse =
                                Gson().fromJson(errorBody, LoginErrorResponse::class.java)
                            code = errorResponse.code
                            message = errorResponse.response
                        } catch (e: JsonSyntaxException) {
                            val errorResponse =
                                Gson().fromJson(errorBody, LoginErrorResponse2::class.java)
                            code = errorResponse.code
                            // Same fallback as above: the first cellNumber entry, or null when the
                            // list is empty.
                            message = errorResponse?.response?.cellNumber?.getOrNull(0)
                        }
                        progressbar?.dismiss()
                        Toast.makeText(baseContext, "$code : $message", Toast.LENGTH_SHORT).show()
                    }

                }
            } else {
                Toast.makeText(this, "No Intenet", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Returns true only when a network exists and its transport is Wi-Fi or cellular; it does not
     * check that the internet is actually reachable.
     */
    private fun checkNetwork(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23, the active Network and its NetworkCapabilities are used; a null result at
        // either step returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork =
                connectivityManager.activeNetwork ?: return false
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork)
                    ?: return false
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                // Any other transport, such as Ethernet, falls to false.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                else -> false
            }
        } else {
            // Below API 23, it uses the older NetworkInfo, where only isConnected decides the
            // result.
            val networkInfo =
                connectivityManager.activeNetworkInfo ?: return false
            return networkInfo.isConnected
        }
    }

}
