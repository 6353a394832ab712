/*
 * Runs the login plugin end to end. Dart's init starts SSOFragment, and the tests then walk
 * whichever route the flags open: the account app's token, the SMS code screens or a QR scan, all
 * against a local LoginServer. Each test ends with the result SSOFragment hands back to
 * MainActivity and the call Dart then receives. setUp gives each test a fresh server, AppRun,
 * Wi-Fi connection and contacts permission. The helpers keep Android's order: init first, then
 * each screen the app started, then result, which waits for SSOFragment to be finishing.
 */
package np.com.geniussytem.expresswifi

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.auth0.android.jwt.JWT
import com.google.zxing.client.android.Intents
import com.mukesh.OtpView

import kotlinx.coroutines.runBlocking

import np.com.geniussystems.flutter.plugin.flutter_mywlink_login.SSOFragment
import np.com.geniussystems.wlinklogin.lib.BarCodeScannerActivity
import np.com.geniussystems.wlinklogin.lib.OTPRequestActivity
import np.com.geniussystems.wlinklogin.lib.OTPVerificationActivity
import np.com.geniussystems.wlinklogin.lib.R
import np.com.geniussystems.wlinklogin.lib.SecondaryLoginMenu
import np.com.geniussystems.wlinklogin.lib.SingleSignOn
import np.com.geniussystems.wlinklogin.lib.UserSelectionActivity
import np.com.geniussystems.wlinklogin.lib.api.GeniusApiService
import np.com.geniussystems.wlinklogin.lib.api.GeniusApiServiceManager
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

import standin.LoginServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a new LoginTest for each test, so each test gets its own server. Tests that
     * need it down call shutdown themselves.
     */
    private val server = LoginServer()
    private lateinit var app: AppRun

    @Before
    fun setUp() {
        server.start()
        app = AppRun()
        // Connectivity is reported as Wi-Fi so the login screens see a network; online(false)
        // takes it away again.
        online(true)
        // The login screens run as if the user had already granted this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun initHandsItsSettingsToTheLoginAndBackEndsItWithoutError() {
        // With QR on and SMS off, the menu must receive exactly these flags and IDs as extras.
        val (request, sso) = init(qr = true, sms = false)
        val menuIntent = app.nextIntent()
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the check instead of passing by default.
        assertEquals(listOf(true, false, APP_ID, CLIENT), with(menuIntent) {
            listOf(getBooleanExtra("is_qr_enabled", false), getBooleanExtra("is_sms_enabled", true),
                getStringExtra("appid"), getStringExtra("client_identifier"))
        })
        val menu = app.next(SecondaryLoginMenu::class.java, menuIntent)
        // With SMS off, the SMS button is hidden.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.btn_sms_login).visibility)
        menu.onBackPressed()
        // Leaving the menu with Back ends the login with an error call whose argument is null.
        assertEquals(listOf("error", null), result(request, sso))
    }

    @Test
    fun accountAppTokenIsValidatedAndThePickedUserReturned() {
        // With a package of this name installed, the login asks for an account. Without it, as in
        // the last flow test, the app is offered instead.
        installAccountApp()
        val (request, sso) = init(qr = true, sms = true)
        // The account holds a token the server accepts; the user list for it then includes
        // ram_shop.
        chooseAccount(sso, "wl-ram-7f3a")
        pick("ram_shop")
        val (method, arguments) = result(request, sso)
        assertEquals("success", method)
        val success = arguments as Map<*, *>
        assertEquals("ram_shop", success["username"])
        // The returned token is a JWT whose cell_number claim matches the account name
        // chooseAccount created.
        assertEquals("9801234567", JWT(success["token"] as String).getClaim("cell_number").asString())
        // The account app's token must not appear in any log line.
        assertTrue(ShadowLog.getLogs().none { "wl-ram-7f3a" in it.msg })
    }

    @Test
    fun aFailedRefusedOrUnreachableAccountAppTokenEndsTheLogin() {
        installAccountApp()
        // No token (the authenticator fails), a token the server refuses, and the server down.
        for ((token, error) in listOf(null to null, "wl-revoked" to "Login Failed", "wl-ram-7f3a" to "Login Failed")) {
            if (token == "wl-ram-7f3a") server.shutdown()
            val (request, sso) = init(qr = true, sms = true)
            chooseAccount(sso, token)
            assertEquals(listOf("error", error), result(request, sso))
        }
    }

    @Test
    fun thePickedUserStandsWhenTheListTurnsOrCloses() {
        installAccountApp()
        val (request, sso) = init(qr = true, sms = true)
        chooseAccount(sso, "wl-ram-7f3a")
        // The list is built by hand instead of through app.next, so the test keeps the controller
        // and can recreate it as on a rotation.
        val list = Robolectric.buildActivity(UserSelectionActivity::class.java, app.nextIntent()).setup()
        list.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // Recreating the list must not end the login.
        assertFalse(sso.isFinishing)
        pick("ram_home", list.get())
        // The list finishes after the pick; tearing it down afterwards must not undo the user
        // already chosen.
        waitFor { list.get().isFinishing.takeIf { it } }
        list.pause().stop().destroy()
        assertEquals("success", result(request, sso)[0])
    }

    @Test
    fun smsCodeLoginReturnsThePickedUser() {
        val (request, sso) = init(qr = false, sms = true)
        // requestCode walks the menu and the number screen. The code comes from the server's
        // record of what it sent to that number.
        val otp = requestCode(app.next(SecondaryLoginMenu::class.java), "9807654321")
        // Filling the OtpView with the full code submits it; no button is pressed.
        otp.findViewById<OtpView>(R.id.otp_view).setText(server.sentCodes["9807654321"])
        pick("sita_home")
        assertEquals("sita_home", (result(request, sso)[1] as Map<*, *>)["username"])
    }

    @Test
    fun shortNumbersAndRefusedCodesAreToldInToasts() {
        init(qr = false, sms = true)
        val menu = app.next(SecondaryLoginMenu::class.java)
        menu.findViewById<View>(R.id.btn_sms_login).performClick()
        val numberScreen = app.next(OTPRequestActivity::class.java)
        // Nine digits are refused on the device with a toast, and no request reaches the server.
        numberScreen.findViewById<EditText>(R.id.et_phone_number).setText("980123456")
        numberScreen.findViewById<View>(R.id.btn_request).performClick()
        assertEquals("Please, Enter valid mobile number.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        // The server does not know this ten-digit number, so its message is shown as a toast and
        // no activity starts.
        numberScreen.findViewById<EditText>(R.id.et_phone_number).setText("9800000000")
        numberScreen.findViewById<View>(R.id.btn_request).performClick()
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("The cell") } }
        assertEquals("The cell number is not registered.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        // The verification screen is built directly with the extras it would get. This shows the
        // server's refusal as code, colon, message.
        Robolectric.buildActivity(OTPVerificationActivity::class.java, Intent().putExtra("cell_number", "9800000000")
            .putExtra("appid", APP_ID)).setup().get().findViewById<OtpView>(R.id.otp_view).setText("1234")
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("422") } }
        assertEquals("422 : The cell number is not registered.", ShadowToast.getTextOfLatestToast())

        val codeScreen = Robolectric.buildActivity(OTPVerificationActivity::class.java,
            Intent().putExtra("cell_number", "9801234567").putExtra("appid", APP_ID)).setup().get()
        // A wrong code for a known number gives 401 with the server's message.
        codeScreen.findViewById<OtpView>(R.id.otp_view).setText("0000")
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("401") } }
        assertEquals("401 : Invalid verification code", ShadowToast.getTextOfLatestToast())

        // With the server down, the request fails with the same toast as having no network, and
        // the progress dialog must not stay up.
        server.shutdown()
        numberScreen.findViewById<EditText>(R.id.et_phone_number).setText("9801234567")
        numberScreen.findViewById<View>(R.id.btn_request).performClick()
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "No Intenet" } }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun qrCodeLoginValidatesTheScannedToken() {
        val (request, sso) = init(qr = true, sms = false)
        val menu = app.next(SecondaryLoginMenu::class.java)
        // The info dialog opens, and its close icon dismisses it.
        menu.findViewById<View>(R.id.btn_qr_login_info).performClick()
        val info = ShadowDialog.getLatestDialog()
        info.findViewById<View>(R.id.btn_close_icon).performClick()
        assertFalse(info.isShowing)
        // Offline, the QR button only shows a toast; back online, it opens the scanner.
        online(false)
        menu.findViewById<View>(R.id.btn_qr_login).performClick()
        assertEquals("No Intenet", ShadowToast.getTextOfLatestToast())
        online(true)
        menu.findViewById<View>(R.id.btn_qr_login).performClick()
        val scanner = app.next(BarCodeScannerActivity::class.java)
        // The scan result goes in as ZXing returns it, under the intent the scanner started with,
        // so the scanner's request-code check passes.
        shadowOf(scanner).receiveResult(app.nextIntent(), Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "wl-ram-7f3a"))
        pick("ram_home")
        assertEquals("ram_home", (result(request, sso)[1] as Map<*, *>)["username"])
    }

    @Test
    fun refusedOrCancelledScanEndsTheLogin() {
        // A refused token reports Login Failed. A cancelled scan, with no data and
        // RESULT_CANCELED, reports null as Back does.
        for ((scanned, error) in listOf("wl-revoked" to "Login Failed", null to null)) {
            val (request, sso) = init(qr = true, sms = false)
            app.next(SecondaryLoginMenu::class.java).findViewById<View>(R.id.btn_qr_login).performClick()
            val scanner = app.next(BarCodeScannerActivity::class.java)
            val data = scanned?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
            shadowOf(scanner).receiveResult(app.nextIntent(), if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
            assertEquals(listOf("error", error), result(request, sso))
        }
    }

    @Test
    fun withoutTheAccountAppOrAnotherWayTheAppIsOfferedAndLoginFails() {
        val (request, sso) = init(qr = false, sms = false)
        // With no account app and neither other route enabled, a dialog offers to install the
        // account app.
        val dialog = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button opens the store page for that package, and the login still ends with
        // Login Failed.
        assertEquals("market://details?id=$ACCOUNT_APP", app.nextIntent().dataString)
        assertEquals(listOf("error", "Login Failed"), result(request, sso))
    }

    @Test
    fun cellNumberIsTheClientTokensClaim() {
        // The login API is called directly, without any screen. requestPin makes the server record
        // a code for the number, and verifyPin sends that code back to get a token.
        val manager = WlinkApiServiceManager(WlinkApiService("https://isp-portal.example", ""))
        val token = runBlocking {
            manager.requestPin(APP_ID, CLIENT, "0.1", PinRequestBody("9801234567", "sdk", "cctv", "android", "en"))
            manager.verifyPin(APP_ID, CLIENT, "0.1", PinVerifyBody("9801234567", server.sentCodes["9801234567"]!!))
        }.body()!!.response!!.token
        val singleSignOn = SingleSignOn(Robolectric.buildActivity(FragmentActivity::class.java).get(), true, true, APP_ID, CLIENT)
        // getCellNumber has nothing to read until mwClientToken is set; after that it gives the
        // token's cell_number claim.
        assertEquals("", singleSignOn.getCellNumber())
        singleSignOn.mwClientToken = token
        assertEquals("9801234567", singleSignOn.getCellNumber())
    }

    @Test
    fun clientTokenRequestReturnsTheTokens() {
        val manager = GeniusApiServiceManager(GeniusApiService("https://isp-portal.example"))
        // The request carries a client token and a username; the reply must name a Bearer token
        // with an expiresIn of 3600.
        val response = runBlocking { manager.requestClientToken(ClientTokenRequestBody("ct-ram-19d2", "ram_home")) }
        assertEquals("Bearer", response.body()!!.tokenType)
        assertEquals(3600, response.body()!!.expiresIn)
    }

    /** Dart calls init; the app asks for SSOFragment's result, which is started as Android would. */
    private fun init(qr: Boolean, sms: Boolean): Pair<Intent, SSOFragment> {
        // These are the keys the plugin reads for init. The reply must be success before any
        // screen exists.
        val reply = app.call(CHANNEL, "init", hashMapOf("appId" to APP_ID, "clientIdentifier" to CLIENT,
            "enableQRLogin" to qr, "enableSMSLogin" to sms))
        assertEquals("success", reply.outcome)
        // This is the intent MainActivity started for SSOFragment, and result later returns the
        // outcome against it.
        val request = app.nextIntent()
        val controller = Robolectric.buildActivity(SSOFragment::class.java, request)
        // Android hands a receiver the activity that registered it, Robolectric the activity's
        // base context: give that the app's theme too, for the install dialog.
        generateSequence<Context>(controller.get()) { (it as? ContextWrapper)?.baseContext }.last()
            .setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        // setup takes SSOFragment through to resumed, which starts its first screen or dialog.
        return request to controller.setup().get()
    }

    /**
     * Robolectric's package manager then reports the account app as installed.
     */
    private fun installAccountApp() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = ACCOUNT_APP })

    /** The account app holds an account with this token, and the user picks it in the chooser. */
    private fun chooseAccount(sso: SSOFragment, worldlinkToken: String?) {
        val account = Account("9801234567", ACCOUNT_APP)
        val accounts = AccountManager.get(sso)
        shadowOf(accounts).addAccount(account)
        // With a null token no auth token is stored, so reading it fails as a failing
        // authenticator would.
        worldlinkToken?.let { accounts.setAuthToken(account, "Full access", it) }
        // The chooser's result names the account; SSOFragment then reads that account's token.
        shadowOf(sso).receiveResult(app.nextIntent(), Activity.RESULT_OK, Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type))
    }

    private fun requestCode(menu: SecondaryLoginMenu, number: String): OTPVerificationActivity {
        menu.findViewById<View>(R.id.btn_sms_login).performClick()
        val numberScreen = app.next(OTPRequestActivity::class.java)
        numberScreen.findViewById<EditText>(R.id.et_phone_number).setText(number)
        numberScreen.findViewById<View>(R.id.btn_request).performClick()
        return app.next(OTPVerificationActivity::class.java)
    }

    /** UserSelectionActivity lists the token's users; the user taps this one. */
    private fun pick(username: String, screen: UserSelectionActivity = app.next(UserSelectionActivity::class.java)) {
        val list = screen.findViewById<RecyclerView>(R.id.user_selection_list)
        // Rows appear only once the users have loaded, so the test waits for the row with this
        // name and then taps it.
        waitFor { (0 until list.childCount).map { list.getChildAt(it) }
            .find { it.findViewById<TextView>(R.id.tvUserName).text == username } }.performClick()
    }

    /** SSOFragment's result handed back to MainActivity, and what Dart then receives. */
    private fun result(request: Intent, sso: SSOFragment): List<Any?> {
        // returnResult waits until sso is finishing, so the Dart call is read only after the login
        // has ended.
        app.returnResult(request, sso)
        return app.nextCall(CHANNEL).let { listOf(it.method, it.arguments) }
    }

    private fun online(on: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Capabilities with no transport type count as no network, which is what online(false)
        // relies on.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private companion object {
        /**
         * The channel and IDs must match what the plugin and the login screens use; APP_ID and
         * CLIENT are also checked in the menu's extras.
         */
        const val CHANNEL = "flutter_mywlink_login"
        const val APP_ID = "expresswifi"
        const val CLIENT = "expresswifi-android"
        const val ACCOUNT_APP = "np.com.worldlink.worldlinkapp"
    }
}
