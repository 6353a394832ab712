// Stand-in for the Flutter engine (not served by any registry): it runs no Dart code. It holds the
// messenger that the Dart side uses (DartExecutor), the platform view registry and the plugins,
// attaches the ActivityAware ones to the activity and hands activity results to their listeners.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.platform.PlatformViewRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry;
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        platformViewRegistry = new PlatformViewRegistry(context);
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(dartExecutor, platformViewRegistry);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public PluginRegistry getPlugins() {
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
            }
        };
    }

    /** Attaches every ActivityAware plugin to the activity that shows this engine. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
            }
        }
    }

    /** Hands an activity result to the plugins' listeners; true when one of them handled it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    private ActivityPluginBinding activityBinding() {
        Activity attached = activity;
        return new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return attached;
            }

            @Override
            public void addActivityResultListener(ActivityResultListener listener) {
                activityResultListeners.add(listener);
            }

            @Override
            public void removeActivityResultListener(ActivityResultListener listener) {
                activityResultListeners.remove(listener);
            }
        };
    }
}
