/*
 * Bridges a Flutter method channel named "flutter_gerp_plugin" to two native flows: a wallet
 * top-up that starts SplashActivity, and an e-payment screen that is started with an "estore"
 * object. Each call starts its activity for a result under its own request code and answers Dart
 * with true straight away. The real outcome comes back later through onActivityResult, which
 * passes it to Dart as a channel call. The activity field is set only when the plugin attaches to
 * an activity, so a method call before that fails on the uninitialised lateinit field.
 */
package np.com.geniussystems.flutter_gerp_plugin

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.Serializable
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity

class FlutterGerpPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToActivity and not cleared on detach, so it keeps pointing at the last
     * attached activity.
     */
    private lateinit var activity: Activity
    /**
     * Kept so the result listener can be removed from the same binding it was added to.
     */
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_gerp_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Calls are dispatched by method name, and any name other than the three below gets
        // notImplemented.
        if (call.method == "top_up_start") {

            val i = Intent(activity.applicationContext, SplashActivity::class.java)
            // Arguments must arrive as a map, and "amount" must be an Int or the cast below
            // throws. The other values go through toString, so a missing key becomes the text
            // "null".
            val arguments = call.arguments as HashMap<*, *>
            i.putExtra("username", arguments["username"].toString())
            i.putExtra("amount", arguments["amount"] as Int)
            i.putExtra("product", arguments["product"].toString())
            i.putExtra("token", arguments["token"].toString())
            i.putExtra("baseurl", arguments["baseurl"].toString())

            // 2021 marks a top-up, and onActivityResult matches this code to send top_up_success
            // or top_up_failed.
            activity.startActivityForResult(i, 2021)
            // True here only means the activity was started, not that the top-up went through.
            result.success(true)

        } else if (call.method == "obtain") {
            val i = Intent(activity.applicationContext, EPaymentActivity::class.java)
            val arguments = call.arguments as HashMap<*, *>
            // The "estore" value is passed along as is and must be Serializable, or the cast
            // throws.
            val estore = arguments["estore"] as Serializable
            i.putExtra("estore", estore)

            activity.startActivityForResult(i, 2020)
            result.success(true)

        } else if (call.method == "wimo_payment") {
            val i = Intent(activity.applicationContext, EPaymentActivity::class.java)
            val arguments = call.arguments as HashMap<Any, Any>
            val estore = arguments["estore"] as Serializable

            i.putExtra("estore", estore)

            // "obtain" and "wimo_payment" both use 2020, so both report back through the same
            // obtain_success and obtain_failed events.
            activity.startActivityForResult(i, 2020)
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Config changes go through the same detach and attach path, so the listener is removed
        // and then added again on the new binding.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    /**
     * For 2020, OK sends obtain_success, and CANCELED sends obtain_failed with the "type" extra,
     * or "Failed" when there is no data. For 2021 the same happens for top-up, using the "error"
     * extra. Any other result code sends nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 2020) {
            if (resultCode == Activity.RESULT_OK) {
                channel.invokeMethod("obtain_success", "Purchased successfully")
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    // getStringExtra may return null, which toString turns into the text "null".
                    val error: String = data.getStringExtra("type").toString()
                    channel.invokeMethod("obtain_failed", error)
                } else {
                    channel.invokeMethod("obtain_failed", "Failed")
                }

            }
        } else if (requestCode == 2021) {
            if (resultCode == Activity.RESULT_OK) {
                channel.invokeMethod("top_up_success", "Wallet Top UP successfully")
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    val error: String = data.getStringExtra("error").toString()
                    channel.invokeMethod("top_up_failed", error)
                } else {
                    channel.invokeMethod("top_up_failed", "Failed")
                }
            }
        }
        // Returning true claims every result, including request codes this plugin did not start.
        return true
    }

}
