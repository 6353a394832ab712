// Stand-in for Flutter's PlatformView (the engine is not served by any registry).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
