package app.plugin.dispatch

import pigeon.PluginMessages

/**
 * The path host API that Dart calls; [Handler] serves it, and [wrapError] builds the error reply list
 * `[code, message, details]`.
 */
object PathHostApi {
    interface Handler

    @JvmStatic
    fun wrapError(exception: Throwable): ArrayList<Any?> = PluginMessages.wrapError(exception)
}
