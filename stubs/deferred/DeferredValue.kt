// Stand-in for the component runtime's deferred value: hands the provider to its handlers once it is available.
package deferred

class DeferredValue<T> {
    fun interface Handler<T> {
        fun handle(provider: ValueProvider<T>)
    }

    private val handlers = mutableListOf<Handler<T>>()
    private var provider: ValueProvider<T>? = null

    fun whenAvailable(handler: Handler<T>) {
        val available = synchronized(this) { provider.also { if (it == null) handlers.add(handler) } }
        available?.let { handler.handle(it) }
    }

    fun provide(value: ValueProvider<T>) {
        synchronized(this) { provider = value }
        handlers.forEach { it.handle(value) }
    }
}

fun interface ValueProvider<T> {
    fun get(): T
}
