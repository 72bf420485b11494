// Stand-in for the billing plugin's Pigeon messages: its coded error and the result of a call to Dart.
package billing

import pigeon.PluginMessages

class BillingMessages {
    open class BillingError(code: String?, message: String?, details: String?) : PluginMessages.PluginError(code, message, details)

    interface VoidResult {
        fun success()

        fun error(error: Throwable)
    }

    companion object {
        fun channelError(channelName: String) =
            BillingError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
    }
}
