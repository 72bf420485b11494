// Stand-in for the crash reporter's analytics listener that it registers with the connector.
package F3

class b_2 {
    var b: C3.t_2? = null
    var a: B2.k_2? = null
}
