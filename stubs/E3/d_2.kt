// Stand-in for a Flutter plugin's background call: runs the API's work and completes the Task with its outcome.
package E3

import com.google.android.gms.tasks.TaskCompletionSource

class d_2(tag: Int, private val api: t5.b_2, private val tcs: TaskCompletionSource<Any?>) : Runnable {
    override fun run() {
        try {
            tcs.setResult(api.a())
        } catch (e: Exception) {
            tcs.setException(e)
        }
    }
}
