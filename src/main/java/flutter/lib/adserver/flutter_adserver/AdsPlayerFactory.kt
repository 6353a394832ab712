/*
 * Builds a new AdsPlayer for each platform view Flutter requests, passing the shared messenger so
 * each view opens its own channel; viewId and creation args go unused.
 */
package flutter.lib.adserver.flutter_adserver

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class AdsPlayerFactory(val binaryMessenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return AdsPlayer(context, binaryMessenger)
    }
}
