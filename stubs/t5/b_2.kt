// Stand-in for a Firebase Flutter plugin's API: the work it runs and the result sink that replies on its channel.
package t5

import channel.Reply
import com.google.android.gms.tasks.TaskCompletionSource
import pigeon.ListReply

class b_2(private val work: () -> Any?) {
    fun a() = work()
    companion object {
        @JvmStatic fun d(tcs: TaskCompletionSource<Any?>, reply: c_2.b_2.b) {
            tcs.task.addOnCompleteListener(s5.c_2(reply, 3))
        }
    }
}

class c_2 {
    class b_2 {
        class b(wrapped: ArrayList<Any?>, reply: n5.a_2) : ListReply(wrapped, Reply { reply.j(it) }) {
            fun b(error: Throwable) = fail(error)
        }
    }
}
