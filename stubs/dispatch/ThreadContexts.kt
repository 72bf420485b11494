// Stand-in for kotlinx.coroutines' thread context: installs a context's thread elements on the current thread and restores them.
package dispatch

import kotlin.coroutines.CoroutineContext

interface ThreadContextElement<S> : CoroutineContext.Element {
    fun updateThreadContext(context: CoroutineContext): S

    fun restoreThreadContext(context: CoroutineContext, oldState: S)
}

object ThreadContexts {
    @JvmField
    val NO_THREAD_ELEMENTS = Any()

    @JvmStatic
    fun threadContextElements(context: CoroutineContext): Int = context.fold(0) { n, e -> if (e is ThreadContextElement<*>) n + 1 else n }

    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        if ((countOrElement ?: threadContextElements(context)) == 0) return NO_THREAD_ELEMENTS
        return context.fold(ArrayList<Any?>()) { old, e -> old.apply { if (e is ThreadContextElement<*>) add(e.updateThreadContext(context)) } }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return
        val old = (oldState as List<Any?>).iterator()
        // Restores the elements in the order they were installed, where kotlinx.coroutines
        // restores them in reverse.
        context.fold(Unit) { _, e -> if (e is ThreadContextElement<*>) (e as ThreadContextElement<Any?>).restoreThreadContext(context, old.next()) }
    }
}
