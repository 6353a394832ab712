/*
 * Connects a Dart "init" call to a native sign-on screen. The call's map of app id, client
 * identifier and login-mode flags is copied into intent extras, and SSOFragment is started for a
 * result. The outcome comes back later through onActivityResult and is pushed to Dart on the same
 * channel, either as a "success" map or as an "error" message. The current activity is tracked
 * through the ActivityAware callbacks, and each attach registers the plugin as that activity's
 * result listener.
 */
package np.com.geniussystems.flutter.plugin.flutter_mywlink_login

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class FlutterMywlinkLoginPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    private lateinit var appId: String
    private lateinit var clientIdentifier: String
    private var enableQRLogin = true
    private var enableSMSLogin = true

    /**
     * Null between detach and reattach; while it is null, startActivityForResult is skipped
     * through the safe call.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            SSOConstants.METHOD_CHANNEL_NAME
        )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Repeats the attach steps, so the result listener is registered on the new binding after
        // the activity is recreated.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == SSOConstants.INVOKE_METHOD_NAME_INIT) {
            // Each key must be present with the right type, because a missing or mistyped entry
            // makes its cast throw.
            val arguments = call.arguments as HashMap<*, *>
            appId = arguments[SSOConstants.APP_ID] as String
            clientIdentifier = arguments[SSOConstants.CLIENT_IDENTIFIER] as String
            enableQRLogin = arguments[SSOConstants.ENABLE_QR_LOGIN] as Boolean
            enableSMSLogin = arguments[SSOConstants.ENABLE_SMS_LOGIN] as Boolean
            val intent = Intent(activity, SSOFragment::class.java)
            val extras = Bundle()
            extras.putString(SSOConstants.APP_ID, appId)
            extras.putString(SSOConstants.CLIENT_IDENTIFIER, clientIdentifier)
            extras.putBoolean(SSOConstants.ENABLE_QR_LOGIN, enableQRLogin)
            extras.putBoolean(SSOConstants.ENABLE_SMS_LOGIN, enableSMSLogin)
            intent.putExtras(extras)
            activity?.startActivityForResult(intent, SINGLE_SIGN_ON_REQUEST)
            // Replies at once, and the login outcome arrives separately through onActivityResult.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only results for this request code reach Dart, and result codes other than OK and
        // CANCELED send nothing.
        if (requestCode == SINGLE_SIGN_ON_REQUEST) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val token = data?.getStringExtra("token")
                    val username = data?.getStringExtra("username")
                    val map = HashMap<String, String>()
                    // A missing extra becomes the text "null" here, because toString is called on
                    // a nullable value.
                    map["token"] = token.toString()
                    map["username"] = username.toString()
                    channel.invokeMethod(SSOConstants.SUCCESS, map)
                }
                Activity.RESULT_CANCELED -> {
                    // The message is null when the screen closes without a result intent, for
                    // example after a back press.
                    val error = data?.getStringExtra("error")
                    channel.invokeMethod(SSOConstants.ERROR, error)
                }
            }
        }
        return true
    }

    companion object {
        /**
         * Ties the launch in onMethodCall to the matching check in onActivityResult.
         */
        private const val SINGLE_SIGN_ON_REQUEST = 202
    }
}
