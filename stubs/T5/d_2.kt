// Stand-in for the reactive library's consumer and predicate callbacks.
package T5

interface d_2 { fun accept(p0: Any?) }

interface b_2 { fun test(p0: Any?): Boolean }
