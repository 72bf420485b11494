// Stand-in for the reactive library's Maybe and the observer callback that gets an emitter.
package O5

open class i_2<T>

interface g_2 { fun c(p0: Z5.c_2.a_2?) }
