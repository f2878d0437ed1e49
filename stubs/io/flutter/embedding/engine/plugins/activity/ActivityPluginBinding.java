/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: the Flutter
 * engine is the host that loads these plug-ins, so only the members the project calls and the
 * host's part are here, routing method calls in-process.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also offers lifecycle and result listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
