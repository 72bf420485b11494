// Stand-in for kotlinx.coroutines' dispatch internals: a pending resumption's state, and the undispatched coroutine that restores its own thread context.
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

open class DispatchedTask<T>(private var state: Any?) {
    @Synchronized
    fun takeState(): Any? = state.also { state = null }

    fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    @Suppress("UNCHECKED_CAST")
    fun getSuccessfulResult(state: Any?): T = state as T
}

interface UndispatchedCompletion {
    fun saveThreadContext(context: CoroutineContext, oldValue: Any?)

    fun clearThreadContext(): Boolean
}

object CoroutineContexts {
    @JvmStatic
    fun updateUndispatchedCompletion(continuation: Continuation<Any?>, context: CoroutineContext, oldValue: Any?): UndispatchedCompletion? {
        // Walks the caller frames without first checking the context for the undispatched marker,
        // which kotlinx.coroutines checks before walking.
        var frame: CoroutineStackFrame? = continuation as? CoroutineStackFrame
        while (frame != null && frame !is UndispatchedCompletion) frame = frame.callerFrame
        return (frame as UndispatchedCompletion?)?.apply { saveThreadContext(context, oldValue) }
    }
}
