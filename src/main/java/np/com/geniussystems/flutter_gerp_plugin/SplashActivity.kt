/*
 * Builds a Config from the top-up extras sent by the plugin and hands it to GerpCheckout, then
 * waits for onResult to set the activity result and finish. A missing string becomes empty and a
 * missing amount becomes 0.
 */
package np.com.geniussystems.flutter_gerp_plugin

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import np.com.geniussystems.flutter_gerp_plugin.api.Config
import np.com.geniussystems.flutter_gerp_plugin.api.GerpCheckout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result

class SplashActivity : AppCompatActivity(), GerpCheckout.ICheckOutListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val username = intent.getStringExtra("username") ?: ""
        val amount = intent.getIntExtra("amount", 0)
        val product = intent.getStringExtra("product") ?: ""
        val token = intent.getStringExtra("token") ?: ""
        val baseurl = intent.getStringExtra("baseurl") ?: ""

        val config = Config(
            username,
            amount,
            product,
            token,
            baseurl
        )
        GerpCheckout.create(this, config)
    }

    /**
     * A non-empty transactionId counts as success, and an empty one is returned as canceled with
     * "Failed". An exception is returned as canceled with its message under "error", which the
     * plugin forwards as top_up_failed.
     */
    override fun onResult(response: Result<Checkout>) {
        response.getOrNull()?.let {
            if (it.transactionId != "") {
                // The incoming intent is reused as the result data, so it still carries the
                // original extras as well.
                intent.putExtra("success", "Wallet Top UP successfully")
                setResult(RESULT_OK, intent)
                finish()
            } else {
                intent.putExtra("error", "Failed")
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }
        response.exceptionOrNull()?.let {
            intent.putExtra("error", it.message.toString())
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }
}
