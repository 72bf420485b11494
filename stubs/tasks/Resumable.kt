// Stand-in for a suspended continuation that resumes with a value on a dispatcher.
package tasks

import core.Done
import dispatch.TaskDispatcher

class Resumable(private val continuation: (Done) -> Unit) {
    fun resumeOn(dispatcher: TaskDispatcher, value: Done) = dispatcher.execute { continuation(value) }
}
