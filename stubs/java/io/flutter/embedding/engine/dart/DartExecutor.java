// Stand-in for the Flutter engine's DartExecutor (the engine is not served by any registry). It is
// the messenger between the Android side and the Dart side; whoever plays the Dart side (a test,
// the start) sends calls with callFromDart and reads the Android side's calls with nextCallToDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Queue<MethodCall>> callsToDart = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call) {
        callsToDart.computeIfAbsent(channel, c -> new ConcurrentLinkedQueue<>()).add(call);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side calls a method; with no handler on the channel the call is not implemented. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The oldest call the Android side sent to Dart on this channel not read yet, or null. */
    public MethodCall nextCallToDart(String channel) {
        Queue<MethodCall> calls = callsToDart.get(channel);
        return calls == null ? null : calls.poll();
    }

    /** What the Dart side receives for its call: outcome stays null until the Android side answers. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String outcome;
        public volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            outcome = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode + ": " + errorMessage;
            outcome = "error";
        }

        @Override
        public void notImplemented() {
            outcome = "notImplemented";
        }
    }
}
