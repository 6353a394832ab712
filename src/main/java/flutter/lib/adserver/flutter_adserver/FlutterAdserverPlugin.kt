package flutter.lib.adserver.flutter_adserver

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Registers the ads player platform view, so the Dart side can create it by VIEW_TYPE.
 */
class FlutterAdserverPlugin : FlutterPlugin {

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            VIEW_TYPE, AdsPlayerFactory(flutterPluginBinding.binaryMessenger)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    companion object {
        const val VIEW_TYPE = "flutter_adserver"
    }
}
