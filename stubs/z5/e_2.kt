// Stand-in for the in-app purchase plugin's Pigeon callback API: its error type, channel error and callback.
package z5

class e_2 {
    class a_2(val code: String?, message: String?, val details: String?) : RuntimeException(message)
    fun interface y_2 { fun a(error: a_2) }
    companion object {
        @JvmStatic fun a(channelName: String) = a_2("channel-error", "Unable to establish connection on channel: \"$channelName\".", "")
    }
}
