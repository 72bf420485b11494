// Stand-in for the crash reporter's lazy evaluator: computes its value once, on first read.
package io.sentry.util

class d_2<T>(evaluator: a_2<T>) {
    fun interface a_2<T> {
        fun g(): T
    }

    val value by lazy { evaluator.g() }
}
