// Stand-in for Flutter's MessageCodec (the engine is not served by any registry). Messages travel
// as objects here, so a codec only names itself.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
