// Stand-in for Flutter's message channel: its incoming-message handler and the reply callback.
package n5

typealias a_2 = b_2.c_2

class b_2 {
    fun interface c_2 { fun j(p0: Any?) }
    interface d_2 { fun f(p0: Any?, p1: a_2) }
}
