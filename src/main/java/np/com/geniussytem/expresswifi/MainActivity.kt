/*
 * Registers the Flutter plugins and answers one call, enableWiFiSuggestion, on the WiFi_Suggestion
 * method channel by suggesting a network to the Wi-Fi manager. Dart passes a single SSID string
 * under the key ssid_list, which becomes at most one suggestion marked as needing app interaction.
 * Any other method name is answered as not implemented.
 */
package np.com.geniussytem.expresswifi

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {
    private val CHANNEL = "WiFi_Suggestion"
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Each branch answers the call once, through either success or notImplemented, so Dart
        // always gets a reply.
        MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler { methodCall, result ->
            if (methodCall.method.equals("enableWiFiSuggestion")) {
                val ssid = methodCall.argument<String>("ssid_list")
                val suggestionsList: MutableList<WifiNetworkSuggestion> = ArrayList<WifiNetworkSuggestion>()
                // A null or empty SSID leaves the list empty; it is still passed on, and false is
                // returned.
                if (ssid != null && ssid.length > 0) {

                    // No passphrase is set, so the suggestion describes an open network with this
                    // SSID.
                    val suggestion = WifiNetworkSuggestion.Builder()
                            .setSsid(ssid)
                            .setIsAppInteractionRequired(true)
                            .build()
                    suggestionsList.add(suggestion)
                }
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Dart receives true only when a suggestion was given and the system accepted it.
                val status = wifiManager.addNetworkSuggestions(suggestionsList)
                result.success(suggestionsList.isNotEmpty() && status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
            } else {
                result.notImplemented()
            }
        }
    }
}
