// Stand-in for kotlinx.coroutines' DispatchedContinuation: a continuation resumed through an executor, with its context's thread elements counted in advance.
package dispatch

import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class DispatchedContinuation<T>(val dispatcher: Executor, val continuation: Continuation<T>) : Continuation<T> {
    override val context: CoroutineContext get() = continuation.context
    val countOrElement: Any? = ThreadContexts.threadContextElements(context)

    override fun resumeWith(result: Result<T>) = dispatcher.execute { continuation.resumeWith(result) }
}
