// Stand-in for the Pigeon channel runtime: coded errors, their reply lists, and list replies to Dart.
package pigeon

import android.util.Log
import channel.Reply
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class PluginMessages {
    open class PluginError(val code: String?, message: String?, val details: Any? = null) : RuntimeException(message)

    interface VoidResult {
        fun success(value: Void?)

        fun error(error: Throwable)
    }

    companion object {
        fun wrapError(th: Throwable): ArrayList<Any?> =
            if (th is PluginError) arrayListOf(th.code, th.message, th.details)
            else arrayListOf(th.javaClass.simpleName, th.toString(), "Cause: ${th.cause}, Stacktrace: ${Log.getStackTraceString(th)}")
    }
}

class ApiChannel {
    interface Callback
}

open class ListReply(private val list: ArrayList<Any?>, private val reply: Reply<Any?>?) {
    fun success(value: Any?) {
        list.add(0, value)
        reply?.reply(list)
    }

    fun fail(e: Throwable) {
        reply?.reply(PluginMessages.wrapError(e))
    }
}

open class ReplyCompletion<T>(private val reply: ListReply) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        if (task.isSuccessful) reply.success(task.result) else reply.fail(task.exception!!)
    }
}
