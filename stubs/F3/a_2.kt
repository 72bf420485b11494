// Stand-in for the crash reporter's deferred analytics proxy and the listener it registers with the connector.
package F3

class a_2 {
    val d = ArrayList<I3.a_2>()
    var c: C3.t_2? = null
    var b: B2.k_2? = null
}

class b_2 {
    var b: C3.t_2? = null
    var a: B2.k_2? = null
}
