package np.com.geniussytem.expresswifi

import android.content.Context
import android.net.wifi.WifiManager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MainActivity under Robolectric through the FlutterActivity stand-in, with a
 * short example playing the Dart side. It asks for a WiFi suggestion for the SSID given as
 * -Dssid and prints the reply and the SSIDs the WifiManager then holds.
 *
 *     mvn -q test -Dtest=AppStart -Dssid=HomeNet
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ssid = System.getProperty("ssid", "")
        val reply = main.flutterEngine.dartExecutor
            .callFromDart("WiFi_Suggestion", "enableWiFiSuggestion", mapOf("ssid_list" to ssid))
        println("enableWiFiSuggestion(ssid_list: \"$ssid\") -> ${reply.outcome}: ${reply.value}")
        val wifiManager = main.getSystemService(Context.WIFI_SERVICE) as WifiManager
        println("WifiManager suggestions: ${wifiManager.networkSuggestions.map { it.ssid }}")
    }
}
