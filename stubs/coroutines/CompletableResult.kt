// Stand-in for kotlinx.coroutines' CompletableDeferred: a one-shot result, completed at most once.
package coroutines

class CompletableResult<T>(val active: Boolean) {
    var isCompleted = false
        private set
    var value: T? = null
        private set

    @Synchronized
    fun complete(value: T): Boolean {
        if (isCompleted) return false
        this.value = value
        isCompleted = true
        return true
    }
}
