/*
 * Drives the ads platform view through its Dart channel under Robolectric. A setAdsUrl call puts a
 * player in the view, and the test then steps the main looper to check each ad event sent to Dart
 * and the view's state at that moment. The second test covers the player lifecycle: a new
 * setAdsUrl releases the previous player, and disposing the view releases the current one and
 * stops the channel from answering.
 */
package np.com.geniussytem.expresswifi

import android.os.Looper
import android.view.View

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

import flutter.lib.adserver.flutter_adserver.FlutterAdserverPlugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsPlayerTest {
    @Test
    fun sendsEachAdEventToDartHidesProgressOnStartAndReleasesOnComplete() {
        val app = AppRun()
        val channel = "flutter.lib.adserver/player"
        // createView goes through the registry the plugin filled in onAttachedToEngine, so this
        // also checks that VIEW_TYPE is wired up.
        val view = app.main.flutterEngine.platformViewRegistry
            .createView(FlutterAdserverPlugin.VIEW_TYPE, 0, null).view!!
        val progressBar = view.findViewById<View>(R.id.progressBar)
        val playerView = view.findViewById<StyledPlayerView>(R.id.player_view)

        assertEquals("success", app.call(channel, "setAdsUrl", "https://ads.example/tag.xml").outcome)
        assertNotNull(playerView.player)
        // One main-looper task at a time, so the view is checked right after each event.
        val looper = shadowOf(Looper.getMainLooper())
        val dart = app.main.flutterEngine.dartExecutor
        val events = mutableListOf<String>()
        val end = System.currentTimeMillis() + 10_000
        // Seven events are expected. Each pass reads Dart's inbox first; when it is empty, the
        // loop runs one looper task, or sleeps if the looper is idle. It fails after 10 seconds.
        while (events.size < 7) {
            check(System.currentTimeMillis() < end) { "timed out after $events" }
            val call = dart.nextCallToDart(channel)
            if (call == null) {
                if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
                continue
            }
            assertEquals("ad_callback", call.method)
            events += call.arguments as String
            // The progress bar stays visible until STARTED arrives and is gone from then on. The
            // player is detached exactly when COMPLETED has been seen.
            assertEquals(if ("STARTED" in events) View.GONE else View.VISIBLE, progressBar.visibility)
            assertEquals("COMPLETED" in events, playerView.player == null)
        }
        assertEquals(
            listOf("LOADED", "STARTED", "FIRST_QUARTILE", "MIDPOINT", "THIRD_QUARTILE", "COMPLETED", "ALL_ADS_COMPLETED"),
            events
        )

        // A method the channel does not handle comes back as notImplemented.
        assertEquals("notImplemented", app.call(channel, "pause", null).outcome)
    }

    @Test
    fun aReplacedPlayerAndADisposedViewAreReleased() {
        val app = AppRun()
        val channel = "flutter.lib.adserver/player"
        val adsView = app.main.flutterEngine.platformViewRegistry.createView(FlutterAdserverPlugin.VIEW_TYPE, 0, null)
        val playerView = adsView.view!!.findViewById<StyledPlayerView>(R.id.player_view)

        app.call(channel, "setAdsUrl", "https://ads.example/tag.xml")
        val first = playerView.player!!
        app.call(channel, "setAdsUrl", "https://ads.example/other.xml")
        // STATE_IDLE on the first player shows it was stopped when the second URL replaced it.
        assertEquals(Player.STATE_IDLE, first.playbackState)
        val second = playerView.player!!
        assertNotSame(first, second)

        adsView.dispose()
        assertEquals(Player.STATE_IDLE, second.playbackState)
        assertNull(playerView.player)
        // Once the view is disposed, the channel no longer handles setAdsUrl.
        assertEquals("notImplemented", app.call(channel, "setAdsUrl", "https://ads.example/tag.xml").outcome)
    }
}
