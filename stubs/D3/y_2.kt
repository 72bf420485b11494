// Stand-in for the Firebase component runtime: qualified keys and a container of the instances registered under them.
package D3

interface d_2 { fun h(p0: y_2): Any? }

data class x_2<T>(val qualifier: Class<*>?, val type: Class<T>) {
    companion object {
        @JvmStatic fun <T> a(type: Class<T>) = x_2(null, type)
    }
}

@Suppress("UNCHECKED_CAST")
class y_2(private vararg val entries: Pair<x_2<*>, Any>) {
    fun <T> h(key: x_2<T>): Set<T> = entries.filter { it.first == key }.map { it.second as T }.toSet()
    fun <T> e(key: x_2<T>): T = h(key).single()
    fun <T> a(type: Class<T>): T = e(x_2.a(type))
    fun d(type: Class<*>) = deferred.ValueProvider<Any?> { a(type) }
}
