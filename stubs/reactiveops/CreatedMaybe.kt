// Stand-in for RxJava's Maybe.create: hands each subscriber an emitter that signals it once.
package reactiveops

import io.reactivex.Maybe
import io.reactivex.MaybeObserver
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference

class CreatedMaybe<T>(private val source: (Emitter<T>) -> Unit) : Maybe<T>() {
    override fun subscribeActual(observer: MaybeObserver<in T>) {
        val emitter = Emitter(observer)
        observer.onSubscribe(emitter)
        // RxJava's Maybe.create catches a throw from the source and signals it as onError, but
        // here the throw propagates out of subscribeActual.
        source(emitter)
    }

    class Emitter<T>(val downstream: MaybeObserver<in T>) : AtomicReference<Disposable?>(), Disposable {
        fun onComplete() {
            if (get() !== DisposableHelper.DISPOSED) {
                val previous = getAndSet(DisposableHelper.DISPOSED)
                if (previous !== DisposableHelper.DISPOSED) {
                    try {
                        downstream.onComplete()
                    } finally {
                        previous?.dispose()
                    }
                }
            }
        }

        override fun dispose() {
            getAndSet(DisposableHelper.DISPOSED)?.dispose()
        }

        override fun isDisposed() = get() === DisposableHelper.DISPOSED
    }
}
