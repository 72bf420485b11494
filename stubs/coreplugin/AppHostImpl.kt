// Stand-in for the core plugin's app host: replies to Dart when an app task completes.
package coreplugin

import channel.Reply
import com.google.android.gms.tasks.TaskCompletionSource
import pigeon.ListReply
import pigeon.ReplyCompletion

class AppHostImpl {
    companion object {
        fun completeWith(source: TaskCompletionSource<Any?>, adapter: CoreMessages.AppHostApi.ReplyAdapter) {
            source.task.addOnCompleteListener(ReplyCompletion(adapter))
        }
    }
}

class CoreMessages {
    interface AppHostApi {
        class ReplyAdapter(list: ArrayList<Any?>, reply: Reply<Any?>?) : ListReply(list, reply)
    }
}
