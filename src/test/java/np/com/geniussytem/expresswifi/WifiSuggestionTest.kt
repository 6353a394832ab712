/*
 * Plays the Dart side of the WiFi_Suggestion channel through AppRun, and checks both each reply
 * and the suggestions the WifiManager holds afterwards.
 */
package np.com.geniussytem.expresswifi

import android.content.Context
import android.net.wifi.WifiManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiSuggestionTest {
    @Test
    fun suggestsTheSsidFromDartAndAnswersWhetherOneWasAdded() {
        val app = AppRun()
        val wifiManager = app.main.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // An empty ssid_list is still answered with success, but the value is false and no
        // suggestion is added.
        val empty = app.call("WiFi_Suggestion", "enableWiFiSuggestion", mapOf("ssid_list" to ""))
        assertEquals("success", empty.outcome)
        assertEquals(false, empty.value)
        assertEquals(0, wifiManager.networkSuggestions.size)

        val reply = app.call("WiFi_Suggestion", "enableWiFiSuggestion", mapOf("ssid_list" to "HomeNet"))
        assertEquals(true, reply.value)
        assertEquals(listOf("HomeNet"), wifiManager.networkSuggestions.map { it.ssid })

        // A method the channel does not handle gets a notImplemented reply, even with null
        // arguments.
        assertEquals("notImplemented", app.call("WiFi_Suggestion", "disableWiFiSuggestion", null).outcome)
    }
}
