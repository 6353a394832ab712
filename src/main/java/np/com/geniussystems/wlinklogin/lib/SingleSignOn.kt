/*
 * Runs a single-sign-on flow inside a host FragmentActivity, borrowing an account held by another
 * installed app. init registers the two result launchers and a non-exported receiver for the
 * login-result action. login checks the contacts permission on API 23+ and then opens the system
 * account chooser, or falls back to a QR/SMS menu or an error broadcast when that app is missing.
 * After an account is picked, its auth token is fetched on a background thread and validated
 * through the API service manager in a coroutine. Every failure or cancellation is broadcast to
 * the inner receiver, which turns it into a SingleSignOnCallback call.
 */
package np.com.geniussystems.wlinklogin.lib

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.auth0.android.jwt.JWT

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager

/**
 * The two flags decide whether the fallback menu is offered and what it shows; appId and
 * clientIdentifier go both to token validation and to that menu.
 */
class SingleSignOn(
    private val activity: FragmentActivity,
    private val enableQRLogin: Boolean,
    private val enableSMSLogin: Boolean,
    private val appId: String,
    private val clientIdentifier: String
)
{
    /**
     * Assigned in init; until then the safe calls on it do nothing.
     */
    private var mAccountManager: AccountManager? = null

    /**
     * Nothing in this class assigns it; getCellNumber reads it as a JWT.
     */
    var mwClientToken: String? = null

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>

    /**
     * With no callback set, receiver events are dropped silently.
     */
    private var callback: SingleSignOnCallback? = null

    /**
     * One instance is kept so that deinit unregisters the same object init registered.
     */
    private val receiver = LoginBroadCastReceiver()


    /**
     * Passing null clears the callback.
     */
    fun setOnSingleSignOnCallback(callback: SingleSignOnCallback?) {
        this.callback = callback
    }


    private fun registerLauncher() {


        // Only RESULT_OK with a usable network goes on to fetch a token; a cancelled chooser, no
        // network or a failed fetch all end in goBack.
        resultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                if (checkNetwork(activity)) {
                    val data: Intent? = result.data
                    // The chooser returns the picked account's name and type as extras, which
                    // rebuild the Account below.
                    val accountType: String? = data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
                    val authTokenType = "Full access"
                    val authAccount = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    var accountManagerFuture: AccountManagerFuture<Bundle>? = null

                    try {
                        // Passing the activity lets the authenticator start its own screen if it
                        // needs one; with no callback or handler the result is read only through
                        // the future.
                        accountManagerFuture =
                            mAccountManager?.getAuthToken(
                                Account(authAccount, accountType),
                                authTokenType, null, activity, null, null
                            )
                        // The future blocks, so the token is fetched off the main thread
                        Thread {
                            try {
                                // This blocks until the authenticator finishes. A cancel or
                                // failure is caught below and ends in goBack.
                                val tokenBundle: Bundle? = accountManagerFuture?.result
                                val token: String? = tokenBundle?.getString(AccountManager.KEY_AUTHTOKEN)
                                Log.d("myWorldLink", "GetToken Bundle keys ${tokenBundle?.keySet()}")
                                // The posted block runs later on the UI thread, and the validation
                                // call then runs in a GlobalScope coroutine that is not tied to
                                // the activity's lifecycle.
                                activity.runOnUiThread {
                                    val mApiService = WlinkApiService("https://worldlink.com.np", token.toString())

                                    val mApiServiceManager = WlinkApiServiceManager(mApiService)

                                    GlobalScope.launch {

                                        val response = try {
                                            // The response exposes isSuccessful, body and
                                            // errorBody; only an IOException is caught here.
                                            mApiServiceManager.validateToken(
                                                appId, clientIdentifier)
                                        } catch (e: IOException) {
                                            // A network failure is reported as an HTTP failure is.
                                            val intent = Intent("np.com.worldlink.LOGIN_RESULT")
                                            intent.putExtra("is_error", true)
                                            intent.putExtra("code", -1)
                                            intent.putExtra("message", e.message)
                                            activity.sendBroadcast(intent)
                                            return@launch
                                        }
                                        // Three outcomes: HTTP success with body.error true
                                        // broadcasts an error carrying the server code; HTTP
                                        // success otherwise, including a null body, opens
                                        // UserSelectionActivity; HTTP failure broadcasts code -1
                                        // with the error body text.
                                        if (response.isSuccessful) {
                                            val body = response.body()
                                            if (body !=null && body.error == true) {
                                                val intent = Intent("np.com.worldlink.LOGIN_RESULT")
                                                intent.putExtra("is_error", true)

                                                intent.putExtra("code", body.code)
                                                intent.putExtra("message", "")

                                                activity.sendBroadcast(intent)
                                            } else {
                                                // This branch broadcasts nothing; it hands the
                                                // validated token, possibly null, to
                                                // UserSelectionActivity.
                                                val intent =
                                                    Intent(activity, UserSelectionActivity::class.java)
                                                intent.putExtra("is_error", false)
                                                intent.putExtra("token", body?.response?.token )
                                                activity.startActivity(intent)
                                            }
                                        } else {
                                            val responseErrorBody = response.errorBody()?.string()
                                            val intent = Intent("np.com.worldlink.LOGIN_RESULT")
                                            intent.putExtra("is_error", true)
                                            intent.putExtra("code", -1)
                                            intent.putExtra("message", responseErrorBody)
                                            activity.sendBroadcast(intent)
                                        }

                                    }
                                }


                            } catch (e: Exception) {
                                // Only exceptions thrown before runOnUiThread returns end up here,
                                // such as a cancelled or failed future; failures inside the posted
                                // block or the coroutine are not caught by this handler.
                                e.printStackTrace()
                                goBack()
                            }
                        }.start()

                    } catch (e: Exception) {
                        // Catches failures while requesting the token or starting the thread.
                        goBack()
                    }


                } else {
                    Toast.makeText(
                        activity,
                        "No Intenet",
                        Toast.LENGTH_SHORT
                    ).show()
                    goBack()

                }
            } else {
                goBack()
            }
        }
    }

    /**
     * On API 23+ the result is true only when the active network has a Wi-Fi or cellular
     * transport, so an Ethernet-only network gives false; below that it uses the older isConnected
     * flag. With no active network, result stays false.
     */
    private fun checkNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var result = false
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {

                connectivityManager.run {
                    connectivityManager.activeNetwork?.run {
                        connectivityManager.getNetworkCapabilities(this)?.run {
                            result = when {
                                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                                hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                                else -> false
                            }
                        }
                    }
                }

            }
            else -> {
                connectivityManager.run {
                    connectivityManager.activeNetworkInfo?.run {
                        result = isConnected
                    }
                }

            }
        }
        return result
    }

    /**
     * Marked from=back_press, which the receiver checks first and reports as onLoginError(null),
     * with no message.
     */
    private fun goBack(){
        val intent = Intent("np.com.worldlink.LOGIN_RESULT")
        intent.putExtra("from","back_press")
        activity.sendBroadcast(intent)
    }

    /**
     * Launchers must be registered while registering for activity results is still allowed,
     * normally before the activity is started, so init has to run early and before login.
     */
    fun init() {
        registerLauncher()
        requestPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // A denied permission triggers no callback.
                getAccounts()
            }
        }




        mAccountManager = AccountManager.get(activity)
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter("np.com.worldlink.LOGIN_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
    /**
     * Exceptions are printed and swallowed, so the caller's callback is not told about them.
     */
    fun login()
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API 23 there are no runtime permissions to request.
                requestAccountManagerPermission()
            } else {
                getAccounts()
            }
        } catch (e: Exception) {
            System.out.print(e)
        }
    }


    /**
     * A null token throws at !!, and a bad token or a missing claim also ends in "", so callers
     * get an empty string, never an exception.
     */
    fun getCellNumber(): String {

        return try {
            JWT(mwClientToken!!).getClaim("cell_number").asString() ?: ""
        }catch (ex:Exception){
             ""
        }
    }

    /**
     * Three cases: already granted goes straight to getAccounts; the rationale case shows a dialog
     * whose Ok button requests the permission; otherwise the permission is requested at once.
     */
    private fun requestAccountManagerPermission() {

        if (ContextCompat.checkSelfPermission(
                activity,
                android.Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            getAccounts()
        } else if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
            // Show an explanation to the user.

            showPermissionRequestExplanation(
                activity,
                "READ CONTACT",
                "REQUEST"
            ) {
                // Runs only if the user taps Ok; dismissing the dialog leaves the flow idle.
                requestPermissionLauncher.launch(android.Manifest.permission.READ_CONTACTS)
            }
        } else {
            requestPermissionLauncher.launch(android.Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * The package name also serves as the only account type allowed in the chooser.
     */
    private fun getAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val appName = "np.com.worldlink.worldlinkapp"
            if(isAppInstalled(appName)) {
                val intent =
                    AccountManager.newChooseAccountIntent(null, null, arrayOf(appName), null, null, null, null)

                resultLauncher.launch(intent)

            }else{
                // If either alternative login is enabled, the secondary menu gets both flags and
                // the identifiers.
                if(enableQRLogin || enableSMSLogin) {
                    val intent = Intent(activity, SecondaryLoginMenu::class.java)
                    intent.putExtra("is_qr_enabled", enableQRLogin)
                    intent.putExtra("is_sms_enabled", enableSMSLogin)
                    intent.putExtra("appid", appId)
                    intent.putExtra("client_identifier", clientIdentifier)
                    activity.startActivity(intent)
                }else{
                    // is_app_installed=false is the only case in which the receiver shows the
                    // install dialog.
                    val intent = Intent("np.com.worldlink.LOGIN_RESULT")
                    intent.putExtra("is_error",true)
                    intent.putExtra("is_app_installed",false)
                    activity.sendBroadcast(intent)
                }
            }


        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that maps to
     * false.
     */
    private fun isAppInstalled(packagename: String): Boolean {
        val packageManager: PackageManager = activity.packageManager
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Reads the "token" and "account_type" user data and only logs them; toString turns a missing
     * value into the text "null".
     */
    private fun getExistingAccountAuthToken(
        account: Account,
        authTokenType: String
    ) {
        val userData: String = mAccountManager?.getUserData(account, "token").toString()
        val userAccountType: String = mAccountManager?.getUserData(account, "account_type").toString()
        Log.e("myWorldlink", "USER DATA $userData $userAccountType")
    }


    /**
     * retry runs only from the Ok button; the dialog has no negative button.
     */
    private fun showPermissionRequestExplanation(
        context: Context,
        permission: String,
        message: String,
        retry:(()->Unit)? = null
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("$permission Required")
        builder.setMessage(message)
        builder.setPositiveButton("Ok") { _, _->
            retry?.invoke()
        }
        builder.show()
    }
    /**
     * Tries the store's market scheme first and falls back to the web page when no app handles
     * that scheme.
     */
    private fun gotoPlaystore() {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "np.com.worldlink.worldlinkapp")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + "np.com.worldlink.worldlinkapp"
                    )
                )
            )
        }
    }
    /**
     * Must follow init, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    fun deinit(){
        activity.unregisterReceiver(receiver)
    }


    /**
     * Decision order: back_press, then error (with the install dialog when the app is missing),
     * then success.
     */
    private inner class LoginBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A missing is_error reads as false and a missing is_app_installed reads as true, so
            // the install dialog appears only when the extra is explicitly false.
            val isError = intent?.getBooleanExtra("is_error",false)
            val isAppInstalled = intent?.getBooleanExtra("is_app_installed",true)
            // Checked before is_error, so a back_press broadcast always yields onLoginError(null).
            if(intent?.getStringExtra("from") == "back_press")
            {
                callback?.onLoginError(null)
            }else {
                if (isError == true) {

                    if (!isAppInstalled!!) {
                        val dialog = AlertDialog.Builder(ctx!!).create()
                        dialog.setTitle(R.string.dialog_app_not_installed)
                        dialog.setMessage("Please install myWorldLink app")
                        dialog.setButton(
                            Dialog.BUTTON_POSITIVE, "Install"
                        ) { _, _ ->

                            gotoPlaystore()

                        }
                        dialog.setButton(
                            Dialog.BUTTON_NEGATIVE, "Cancel"
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }


                        dialog.show()
                    }
                    // Also fires after the install dialog; the code and message extras from the
                    // broadcast are not forwarded, only the fixed text.
                    callback?.onLoginError("Login Failed")
                } else {
                    // Any broadcast without back_press and without a true is_error lands here and
                    // passes its token and username extras.
                    callback?.onLoginSuccess(
                        intent?.getStringExtra("token"),
                        intent?.getStringExtra("username")
                    )
                }
            }

        }

    }

}
