/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: the Flutter
 * engine is the host that loads these plug-ins, so only the members the project calls and the
 * host's part are here, routing method calls in-process.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), binaryMessenger));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The messenger that the Flutter side sends its calls through. */
    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /**
     * Only detaches the plug-ins here; Flutter's destroy also releases the Dart executor and
     * native resources.
     */
    public void destroy() {
        plugins.removeAll();
    }
}
