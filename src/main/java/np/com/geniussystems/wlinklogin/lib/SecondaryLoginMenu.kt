/*
 * Shows a login menu offering SMS and QR login, each shown only when its boolean intent extra is
 * true. Choosing an option passes the "appid" and "client_identifier" extras on to
 * OTPRequestActivity or BarCodeScannerActivity and then finishes this screen. The QR path first
 * needs checkNetwork to report Wi-Fi or cellular. An info button beside the QR option opens a
 * dialog that is kept in the alert field.
 */
package np.com.geniussystems.wlinklogin.lib

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import np.com.geniussystems.wlinklogin.lib.base.BaseActivity

class SecondaryLoginMenu : BaseActivity() {
    var llSmsLogin: LinearLayout? = null
    var llQrLogin: LinearLayout? = null
    var ibQrLogin: ImageButton? = null
    /**
     * Holds the dialog made by the latest showAlertDialog call so its close button can cancel it;
     * each call replaces it.
     */
    var alert: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary_login_menu)
        // Missing extras read as false, so an intent without them hides both options and the
        // prompt.
        val isSmsEnabled = intent.getBooleanExtra("is_sms_enabled", false)
        val isQrEnabled = intent.getBooleanExtra("is_qr_enabled", false)
        // These may be null; they are passed on to the next screen unchanged.
        val appId = intent.getStringExtra("appid")
        val clientIdentifier = intent.getStringExtra("client_identifier")
        llSmsLogin = findViewById(R.id.btn_sms_login)
        llQrLogin = findViewById(R.id.btn_qr_login)
        ibQrLogin = findViewById(R.id.btn_qr_login_info)
        if (isSmsEnabled) {
            llSmsLogin?.visibility = View.VISIBLE
        } else {
            llSmsLogin?.visibility = View.GONE
        }
        if (isQrEnabled) {
            llQrLogin?.visibility = View.VISIBLE
            // The info button is shown or hidden together with the QR option.
            ibQrLogin?.visibility=View.VISIBLE
        } else {
            llQrLogin?.visibility = View.GONE
            ibQrLogin?.visibility=View.GONE
        }
        llSmsLogin?.setOnClickListener {
            val otpIntent = Intent(this@SecondaryLoginMenu, OTPRequestActivity::class.java)
            otpIntent.putExtra("appid", appId)
            otpIntent.putExtra("client_identifier", clientIdentifier)
            startActivity(otpIntent)
            // Finishing removes this menu from the back stack, so going back from the OTP screen
            // skips it.
            finish()
        }
        llQrLogin?.setOnClickListener {
            // Only the QR path checks connectivity; SMS login goes ahead offline.
            if (checkNetwork(this)) {
                val qrIntent = Intent(this@SecondaryLoginMenu, BarCodeScannerActivity::class.java)
                qrIntent.putExtra("appid", appId)
                qrIntent.putExtra("client_identifier", clientIdentifier)
                startActivity(qrIntent)
                finish()
            } else {
                Toast.makeText(this,"No Intenet",Toast.LENGTH_SHORT).show()
            }
        }
        ibQrLogin?.setOnClickListener {
            showAlertDialog()
        }
        // The prompt appears only when both options are shown; for example, SMS true and QR false
        // hides it.
        if (isSmsEnabled&&isQrEnabled){
            findViewById<TextView>(R.id.tv_choose_option).visibility= View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tv_choose_option).visibility=View.GONE
        }

    }
    fun showAlertDialog(){
        val  builder = AlertDialog.Builder(this)
        val alertView = layoutInflater.inflate(R.layout.dialog_qrlogin_info,null)
        val iconClose = alertView.findViewById<ImageButton>(R.id.btn_close_icon)
        builder.setView(alertView)
        alert = builder.create()
        // Tapping outside dismisses the dialog, as well as the close icon.
        alert?.setCanceledOnTouchOutside(true)
        alert?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert?.show()
        // The listener is added after show() and cancels the dialog just stored in alert.
        iconClose.setOnClickListener{
            alert?.cancel()
        }
    }
    // True when the active network uses Wi-Fi or cellular transport (API 23+), or is connected on older versions
    private fun checkNetwork(context: Context):Boolean{
        val connectivityManager:ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            // Returns false when there is no active network or its capabilities are unavailable.
            val activeNetwork:Network = connectivityManager.activeNetwork?: return false
            val networkCapabilities:NetworkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)?: return false
            return when{
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)-> true
                // Other transports, such as Ethernet, give false on this path.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)-> true
                else -> false
            }
        }else{
            // On older versions any connected network type counts, Ethernet included, unlike the
            // newer path.
            val activeNetwork:NetworkInfo = connectivityManager.activeNetworkInfo?: return false
            return activeNetwork.isConnected

        }
    }
}
