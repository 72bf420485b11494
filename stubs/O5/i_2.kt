// Stand-in for the reactive library's Maybe under its other name, and the observer callback that gets an emitter.
package O5

typealias i_2<T> = io.reactivex.Maybe<T>

interface g_2 { fun c(p0: Z5.c_2.a_2?) }
