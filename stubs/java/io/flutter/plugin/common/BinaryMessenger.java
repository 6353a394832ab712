// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
// It carries method calls as objects, without a codec: the Android side's calls to Dart go to
// send, and the Dart side's calls reach the handler set for their channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call from the Android side to the Dart side on this channel. */
    void send(String channel, MethodCall call);

    /** The handler for the Dart side's calls on this channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
