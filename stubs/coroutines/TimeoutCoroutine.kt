// Stand-in for kotlinx.coroutines' timeout internals: the coroutine a timer cancels, its exception and final states.
package coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

open class CompletedExceptionally(val cause: Throwable, val handled: Boolean)

class TimeoutCancellationException(message: String, val coroutine: Any?) : CancellationException(message)

object JobStates {
    @JvmField
    val COMPLETING_WAITING_CHILDREN = Any()

    @JvmStatic
    fun unboxState(state: Any?): Any? = state
}

class DisposeOnCompletion(private val handle: DisposableHandle) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = handle.dispose()
}

class TimeoutCoroutine(val timeMillis: Long, val continuation: Continuation<Any?>) : Continuation<Any?>, Runnable {
    private var state: Any? = ACTIVE
    private var cancelCause: Throwable? = null
    private val handlers = ArrayList<(Throwable?) -> Unit>()

    override val context: CoroutineContext get() = continuation.context

    override fun run() {
        // The timer only records the cause and nothing cancels or wakes the running block, whereas
        // kotlinx.coroutines cancels the coroutine at once, so its suspension points throw.
        synchronized(this) { if (state === ACTIVE) cancelCause = TimeoutCancellationException("Timed out waiting for $timeMillis ms", this) }
    }

    fun invokeOnCompletion(handler: (Throwable?) -> Unit) {
        val final = synchronized(this) {
            if (state === ACTIVE) {
                handlers.add(handler)
                return
            }
            state
        }
        handler((final as? CompletedExceptionally)?.cause)
    }

    fun makeCompletingOnce(proposedUpdate: Any?): Any? {
        val final = synchronized(this) {
            if (state !== ACTIVE) return state
            state = cancelCause?.let { CompletedExceptionally(it, false) } ?: proposedUpdate
            state
        }
        handlers.forEach { it((final as? CompletedExceptionally)?.cause) }
        return final
    }

    override fun resumeWith(result: Result<Any?>) {
        val final = makeCompletingOnce(result.fold({ it }, { CompletedExceptionally(it, false) }))
        continuation.resumeWith(if (final is CompletedExceptionally) Result.failure(final.cause) else Result.success(JobStates.unboxState(final)))
    }

    private companion object {
        val ACTIVE = Any()
    }
}
