// Stand-in for the in-app purchase plugin's Pigeon callback API: its error type, channel error and callback.
package z5

import billing.BillingMessages

class e_2 {
    class a_2(code: String?, message: String?, details: String?) : BillingMessages.BillingError(code, message, details)
    interface y_2 { fun a(error: BillingMessages.BillingError); fun success() }
    companion object {
        @JvmStatic fun a(channelName: String) = BillingMessages.channelError(channelName)
    }
}
