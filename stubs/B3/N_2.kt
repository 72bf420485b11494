// Stand-in for the Firebase options builder and the handle of a started operation.
package B3

import com.google.android.gms.tasks.Task

class N_2(val applicationId: String?, val apiKey: String?, val projectId: String?)

class y_2(private val task: Task<Any?>) {
    fun c() = task
}
