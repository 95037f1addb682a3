/*
 * Stand-in for the Flutter engine's platform channels (part of the Flutter host, not rebuilt here).
 * No codec: values pass as they are, and the messenger routes each channel name to the handler
 * that the app set on it. The Dart side of this process (the start, the tests) calls
 * [MethodChannel.invokeMethod] and [EventChannel.listen] / [EventChannel.cancel] on the same names.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

open class BinaryMessenger {
    internal val handlers = ConcurrentHashMap<String, Any>()

    internal fun setHandler(name: String, handler: Any?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    /** The Dart side's call: handled by the handler set on this name, else not implemented. */
    fun invokeMethod(method: String, arguments: Any?, result: Result) {
        (messenger.handlers[name] as? MethodCallHandler)?.onMethodCall(MethodCall(method, arguments), result)
            ?: result.notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setHandler(name, handler)

    /** The Dart side starts listening: events reach [events] until [cancel]. */
    fun listen(arguments: Any?, events: EventSink) = (messenger.handlers[name] as? StreamHandler)?.onListen(arguments, events)

    fun cancel(arguments: Any?) = (messenger.handlers[name] as? StreamHandler)?.onCancel(arguments)
}
