// Stand-in for the Firebase deferred provider: a provider and the handler called once it is available.
package s4

typealias b_2 = deferred.ValueProvider<Any?>

class a_2 {
    interface a_3 { fun e(p0: b_2) }
}
