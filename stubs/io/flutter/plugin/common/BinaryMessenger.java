/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: the Flutter
 * engine is the host that loads these plug-ins, so only the members the project calls and the
 * host's part are here, routing method calls in-process.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Routes calls between the Flutter side and the handlers set on each channel. */
public class BinaryMessenger {
    /** The Flutter side's end: hears each call the native side makes. */
    public interface FlutterListener {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile FlutterListener flutterListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call from the Flutter side; reply gets the handler's answer, or notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        // Delivers the call object directly and synchronously; Flutter's messenger encodes calls
        // to bytes and runs handlers on the platform thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    public void setFlutterListener(FlutterListener listener) {
        flutterListener = listener;
    }

    void toFlutter(String channel, MethodCall call) {
        FlutterListener listener = flutterListener;
        if (listener != null) {
            listener.onCall(channel, call);
        }
    }
}
