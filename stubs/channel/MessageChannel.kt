// Stand-in for the Flutter message channel's callbacks: a message from Dart, Dart's reply, and the answer sent back.
package channel

class MessageChannel {
    interface MessageHandler<T> {
        fun onMessage(message: T, reply: Reply<T>?)
    }

    interface ReplyCallback<T> {
        fun onReply(reply: T)
    }
}

fun interface Reply<T> {
    fun reply(value: T)
}
