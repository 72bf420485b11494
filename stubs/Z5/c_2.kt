// Stand-in for the reactive library's flowable emitter: takes each item emitted.
package Z5

class c_2 {
    fun interface a_2 { fun onNext(item: Any?) }
}
