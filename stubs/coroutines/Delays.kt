// Stand-in for kotlinx.coroutines' Delay: runs a block after a time, on the context's interceptor if it can, else on a timer thread.
package coroutines

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

fun interface DisposableHandle {
    fun dispose()
}

interface Delay {
    fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle
}

object Delays {
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "timeout").apply { isDaemon = true } }

    private val default = object : Delay {
        override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
            val future = timer.schedule(block, timeMillis, TimeUnit.MILLISECONDS)
            return DisposableHandle { future.cancel(false) }
        }
    }

    @JvmStatic
    fun delayOf(context: CoroutineContext): Delay = context[ContinuationInterceptor] as? Delay ?: default
}
