/*
 * Plays ads inside a Flutter platform view. The view is inflated once, and each "setAdsUrl" call
 * on the "flutter.lib.adserver/player" channel builds a fresh ExoPlayer that plays the ads from
 * the given URL around a short silent clip. One ImaAdsLoader, created in init, is shared by every
 * player and reports each ad event name back to Dart as "ad_callback". initializePlayer links
 * player, view and loader. releasePlayer unlinks them and runs before each new player, when an ad
 * completes and on dispose.
 */
package flutter.lib.adserver.flutter_adserver

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSource

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.platform.PlatformView

import com.google.ads.interactivemedia.v3.api.AdEvent

class AdsPlayer(val context: Context?, binaryMessenger: BinaryMessenger?) : PlatformView, MethodCallHandler {

    private var view: View?
    private var playerView: StyledPlayerView?
    private var player: ExoPlayer? = null
    private var methodChannel: MethodChannel? = null
    private var methodResult: MethodChannel.Result? = null
    private var adsLoader: ImaAdsLoader? = null
    /**
     * Made visible once an ad completes, while the progress bar is hidden as soon as an ad starts.
     */
    private var tvAdStatus: TextView? = null
    private var progressBar: ProgressBar? = null


    override fun getView(): View? {
        return view;
    }

    init {
        // A context is required here, and a null context throws before any view exists.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
        view = inflater.inflate(R.layout.player_layout, null);

        playerView = view?.findViewById(R.id.player_view);
        progressBar = view?.findViewById(R.id.progressBar);
        tvAdStatus = view?.findViewById(R.id.tvAdStatus);
        // Controls stay off, so the user cannot seek or pause, and fixed-width resizing adjusts
        // the height to the video's aspect ratio.
        playerView?.apply {
            controllerAutoShow = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            setControllerHideDuringAds(true)
            useController = false
        }

        // Without a messenger there is no channel, so no calls arrive and ad events are not
        // forwarded.
        methodChannel = binaryMessenger?.let { MethodChannel(it, "flutter.lib.adserver/player") }

        methodChannel?.setMethodCallHandler(this)
        // Built once and reused by every player that initializePlayer creates, so its listener
        // sees events for whichever player is currently attached.
        adsLoader = ImaAdsLoader.Builder(context)
            .setAdEventListener { adEvent ->
                methodChannel?.invokeMethod("ad_callback", adEvent.type.name)
                if (adEvent.type == AdEvent.AdEventType.STARTED) {
                    progressBar?.visibility = View.GONE
                }
                // On completion the player is torn down but the loader stays alive for the next
                // setAdsUrl call, and the status text takes the ad's place.
                if (adEvent.type == AdEvent.AdEventType.COMPLETED) {
                    releasePlayer()
                    tvAdStatus?.visibility = View.VISIBLE
                }
            }
            .build()
    }

    override fun dispose() {
        // The view is gone: its player, loader and channel handler are released with it.
        releasePlayer()
        adsLoader?.release()
        methodChannel?.setMethodCallHandler(null)
    }

    private fun releasePlayer() {
        // The loader and the view drop their player reference before the release, so neither holds
        // a released player; clearing the field turns a second call into a no-op.
        adsLoader?.setPlayer(null)
        playerView?.player = null
        player?.release()
        player = null
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        methodResult = result
        // Only setAdsUrl is handled, and its argument must be a String or the cast throws; success
        // is sent once playback is set up, not when the ads finish.
        if (methodCall.method == "setAdsUrl") {
            initializePlayer(methodCall.arguments as String)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun initializePlayer(adsUrl: String) {
        // A player still playing an earlier ad is released before the new one replaces it.
        releasePlayer()
        val dataSourceFactory = DefaultDataSource.Factory(context!!)
        // The provider hands back the one shared loader, and ad overlays are drawn into
        // playerView.
        val mediaSourceFactory =
            DefaultMediaSourceFactory(dataSourceFactory).setAdsLoaderProvider { adsLoader }
                .setAdViewProvider(playerView)

        player = context?.let { ExoPlayer.Builder(it).setMediaSourceFactory(mediaSourceFactory).build() }

        playerView?.player = player
        // The loader gets the player before prepare(), which the IMA extension needs before it can
        // insert ads.
        adsLoader?.setPlayer(player)

        // SilenceMediaSource takes its duration in microseconds, so the content that the ads wrap
        // is one second of silence.
        val clipSource: MediaSource = SilenceMediaSource(1000000)
        val dataSpec = DataSpec(Uri.parse(adsUrl))
        // Wraps the silent clip so that the loader fetches the ad tag at adsUrl and plays its ads
        // around that clip.
        val adsMediaSource =
            AdsMediaSource(clipSource, dataSpec, "ID", mediaSourceFactory, adsLoader!!, playerView!!)

        player?.setMediaSource(adsMediaSource)
        player?.prepare()
        // Playback starts by itself once the source is prepared.
        player?.playWhenReady = true
    }

}
