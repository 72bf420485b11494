// Stand-in for RxJava's Maybe from a Callable: runs the call when subscribed and maps its result.
package reactivemaybe

import io.reactivex.Maybe
import io.reactivex.functions.Function
import java.util.concurrent.Callable

class CallableMaybe<T>(private val callable: Callable<out T>) {
    fun <R> chain(step: Function<in T, out R>): Maybe<R> = Maybe.fromCallable(callable).map(step)
}
