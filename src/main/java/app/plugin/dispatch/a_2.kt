package app.plugin.dispatch

import pigeon.PluginMessages

/**
 * Messages helper of the platform channels: [a] builds the error reply list `[code, message, details]`.
 */
object a_2 {
    interface b_2

    @JvmStatic
    fun a(exception: Throwable): ArrayList<Any?> = PluginMessages.wrapError(exception)
}
