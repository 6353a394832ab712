package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine. Flutter's tool generates this file for each app;
 * this one names the three plugins the app uses.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new flutter.lib.adserver.flutter_adserver.FlutterAdserverPlugin());
        flutterEngine.getPlugins().add(new np.com.geniussystems.flutter.plugin.flutter_mywlink_login.FlutterMywlinkLoginPlugin());
        flutterEngine.getPlugins().add(new np.com.geniussystems.flutter_gerp_plugin.FlutterGerpPlugin());
    }
}
