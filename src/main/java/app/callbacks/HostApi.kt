package app.callbacks

import pigeon.PluginMessages

/** The host API that Dart calls; [Handler] serves it. */
class HostApi {
    interface Handler

    companion object {
        /** The error reply for [th]: `[code, message, details]`. */
        @JvmStatic
        fun wrapError(th: Throwable): ArrayList<Any?> = PluginMessages.wrapError(th)
    }
}
